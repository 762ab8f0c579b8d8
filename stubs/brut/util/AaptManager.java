/*
 * Small replacement for org.apktool:brut.j.util (AaptManager), not served by Maven Central.
 * apktool-lib asks it for the aapt binary. The app always names its own binary
 * (BuildOptions binaryPath, a.a.d_2.r), so no bundled binary is unpacked here: without a path
 * the binary is looked up on PATH.
 */
package brut.util;

import brut.common.BrutException;

import java.io.File;

public class AaptManager {

    public static File getAapt1() throws BrutException {
        return getAapt(1);
    }

    public static File getAapt2() throws BrutException {
        return getAapt(2);
    }

    private static File getAapt(int version) {
        String name = getAaptBinaryName(version);
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File file = new File(dir, name);
                if (file.isFile() && file.canExecute()) {
                    return file;
                }
            }
        }
        return new File(name);
    }

    public static String getAaptBinaryName(Integer version) {
        return version == 2 ? "aapt2" : "aapt";
    }

    public static String getAaptExecutionCommand(String aaptPath, File aapt) throws BrutException {
        if (!aaptPath.isEmpty()) {
            File aaptFile = new File(aaptPath);
            if (aaptFile.canRead() && aaptFile.exists()) {
                aaptFile.setExecutable(true);
                return aaptFile.getPath();
            }
            throw new BrutException("binary could not be read: " + aaptFile.getAbsolutePath());
        }
        return aapt.getPath();
    }
}
