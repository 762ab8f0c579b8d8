/*
 * Small replacement for org.apktool:brut.j.util (OSDetection), not served by Maven Central.
 */
package brut.util;

public class OSDetection {
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isMacOSX() {
        return OS.contains("mac");
    }
}
