/*
 * Small replacement for org.apktool:brut.j.util (OS), which apktool-lib needs but Maven Central
 * does not serve: runs aapt and removes/copies folders. It also keeps the running processes, so
 * that a cancelled task can end them (lib.task.DirectoryUtils.abort).
 */
package brut.util;

import brut.common.BrutException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import lib.core.FileOperationException;
import lib.io.DirectoryUtils;

public class OS {

    private static final Logger LOGGER = Logger.getLogger(OS.class.getName());

    private static final Set<Process> running = new HashSet<>();

    public static void rmdir(File dir) throws BrutException {
        DirectoryUtils.deleteRecursively(dir);
    }

    public static void cpdir(File src, File dest) throws BrutException {
        try {
            DirectoryUtils.copyDirectory(src, dest);
        } catch (FileOperationException ex) {
            throw new BrutException(ex.getMessage(), ex);
        }
    }

    /** Runs cmd; its output lines go to the log (stdout as info, stderr as warnings). */
    public static void exec(String[] cmd) throws BrutException {
        Process ps = null;
        try {
            ps = new ProcessBuilder(cmd).start();
            synchronized (running) {
                running.add(ps);
            }
            Thread err = forward(ps.getErrorStream(), true);
            Thread out = forward(ps.getInputStream(), false);
            int exitValue = ps.waitFor();
            // Unlike apktool's OS.exec, which starts its output forwarders and does not wait for
            // them, both threads are joined here. Every output line is therefore logged before
            // exec returns or throws on a non-zero exit code.
            err.join();
            out.join();
            if (exitValue != 0) {
                throw new BrutException("could not exec (exit code = " + exitValue + "): " + Arrays.toString(cmd));
            }
        } catch (IOException | InterruptedException ex) {
            throw new BrutException("could not exec: " + Arrays.toString(cmd), ex);
        } finally {
            if (ps != null) {
                synchronized (running) {
                    running.remove(ps);
                }
                ps.destroy();
            }
        }
    }

    /** Ends every process that exec is still waiting for. */
    public static void destroyAll() {
        List<Process> list;
        synchronized (running) {
            list = new ArrayList<>(running);
        }
        for (Process ps : list) {
            ps.destroy();
        }
    }

    private static Thread forward(final InputStream stream, final boolean error) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (error) {
                            LOGGER.warning(line);
                        } else {
                            LOGGER.info(line);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        };
        t.start();
        return t;
    }
}
