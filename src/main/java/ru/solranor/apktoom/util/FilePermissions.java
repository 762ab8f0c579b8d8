/*
 * Finds a file's permission string, owner and group by running "ls -la" in the constructor and
 * parsing one line of its output. For a file, the file itself is listed and the last non-blank
 * line is kept. For a directory, its parent is listed and the line ending with the directory's
 * name (or naming it as a link) is chosen. The getters only read the parsed fields, and getMode
 * turns the symbolic mode into octal digits. Construction blocks until the ls process exits.
 */
package ru.solranor.apktoom.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilePermissions {
  private String[] command;
  private String rawLine = null;
  private String mode = null;
  private String owner = null;
  private String group = null;
  private File file;
  private String path;

  public FilePermissions(File file) {
    this.file = file;
    path = file.getAbsolutePath();
    // Directories are looked up through their parent because listing the directory itself would
    // show its contents.
    command = new String[] { "ls", "-la", (this.file.isDirectory() ? this.file.getParent() : path) };
    try {
      // Any failure leaves everything null, and isAvailable() returns false.
      runListing();
    } catch (Exception e) {}
  }

  private void runListing() throws IOException, InterruptedException {
    Process process = new ProcessBuilder(command).start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    while ((line = reader.readLine()) != null) {
      if (!file.isDirectory()) {
        if (!line.trim().isEmpty()) {
          rawLine = line;
        }
      } else if (
        (line.startsWith("d") || line.startsWith("l"))
        && (line.endsWith(" /" + file.getName()) || line.endsWith(" " + file.getName())
          || line.contains(" " + file.getName() + " -> "))
      ) {
        rawLine = line;
        break;
      }
    }
    // Reading the rest of the output keeps the process from stalling on a full pipe before
    // waitFor.
    while (reader.readLine() != null) {}
    int exit = process.waitFor();
    // With a non-zero exit or no matching line, parsing is skipped.
    if (exit != 0 || rawLine == null) return;
    parseLine();
  }

  private void parseLine() {
    // Expects mode, link count, owner and group; e.g. "drwxr-xr-x 2 root system …" gives mode
    // drwxr-xr-x, owner root, group system.
    Pattern pattern = Pattern.compile("^([-dlcbps][rwxsStT-]{9})\\s+(\\d+)\\s+([^\\s]+)\\s+([^\\s]+)");
    Matcher matcher = pattern.matcher(rawLine);
    if (matcher.find()) {
      mode = matcher.group(1);
      owner = matcher.group(3);
      group = matcher.group(4);
    } else {
      // Fallback for listings that have no link-count column: the owner and group follow the mode
      // directly.
      pattern = Pattern.compile("^([-dlcbps][rwxsStT-]{9})\\s+([^\\s]+)\\s+([^\\s]+)");
      matcher = pattern.matcher(rawLine);
      if (matcher.find()) {
        mode = matcher.group(1);
        owner = matcher.group(2);
        group = matcher.group(3);
      } else {
        // An unrecognised line clears rawLine, so isAvailable() reports false.
        rawLine = null;
      }
    }
  }

  /**
   * Skips the type character and splits the rest into threes, counting r=4, w=2 and x, s or t as
   * 1. S, T and "-" add nothing. For example, "-rwxr-xr--" gives triplets rwx, r-x, r-- and the
   * result "754". A null input gives "0".
   */
  public String toOctal(String permString) {
    if (permString != null) {
      List<String> triplets = new ArrayList<>();
      for (int i = 1; i < permString.length(); i += 3)
        triplets.add(permString.substring(i, Math.min(i + 3, permString.length())));

      StringBuilder octal = new StringBuilder();
      for (String triplet : triplets) {
        int digit = 0;
        for (int i = 0; i < triplet.length(); i++) {
          switch (triplet.charAt(i)) {
            case 'r':
              digit += 4;
              break;
            case 'w':
              digit += 2;
              break;
            case 'x':
            case 's':
            case 't':
             digit += 1;
             break;
          }
        }
        octal.append(digit);
      }
      return octal.toString();
    }
    return "0";
  }

  public boolean isAvailable() {
    return rawLine != null;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }

  public String getModeString() {
    return mode;
  }

  public String getMode() {
    return toOctal(mode);
  }

  @Override
  public String toString() {
    return rawLine;
  }
}
