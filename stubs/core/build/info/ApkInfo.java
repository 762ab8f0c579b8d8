/*
 * The build result of the resource decoder/builder library the app bundles (BuildTask), written
 * from its callers; core.build.TaskAnalyzer fills it from the project's apktool.yml. Not the app's
 * own ru.solranor.apktoom.util.ApkInfo.
 */
package core.build.info;

import java.util.Map;

public class ApkInfo {

    /** The original APK's file name, e.g. "app.apk". */
    public String name;

    /** The manifest's SDK values: minSdkVersion, targetSdkVersion, maxSdkVersion. */
    public Map<String, String> manifestInfo;
}
