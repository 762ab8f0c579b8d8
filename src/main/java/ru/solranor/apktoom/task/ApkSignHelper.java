/*
 * Loads a signing key and certificate and hands them to a SignCallback inside a new ApkSignHelper.
 * The key comes either from a keystore or PEM-style pair chosen in settings, or from the default
 * pk8Path/keyPath pair. The callback then calls one of the signApk methods on that instance,
 * synchronously inside loadSigningKeys. Loading and signing share static state: loadSigningKeys
 * sets context, modeFlag and a pending warning (messageRes, messageArg), and the sign methods read
 * them, so loading must come before signing. exportKeyFiles separately writes a JKS entry's key
 * and certificate to a .pk8 and a .x509.pem file.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import lib.task.TaskLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.b.a.a.f;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.files.ResourceUtils;

public class ApkSignHelper {

    /**
     * Set from mode == 0 in loadSigningKeys and passed as the second argument of every onSigned
     * call.
     */
    private static boolean modeFlag;

    /**
     * Set only by loadFromKeyStore or loadPemKeys right after construction; the sign methods put
     * it into the signing configuration.
     */
    private PrivateKey privateKey;

    /**
     * Paired with privateKey and set in the same two places; it goes into the same signing
     * configuration.
     */
    private X509Certificate certificate;

    /**
     * Indexed by the key_type setting: 0 JKS, 1 PKCS12, 2 BKS; type 3 selects PEM loading and
     * never reaches this array.
     */
    private static final String[] keyStoreTypes = {"JKS", "PKCS12", "BKS"};

    /**
     * Shared by the static methods and the sign methods for settings lookups; set by
     * exportKeyFiles and loadSigningKeys, so one of them must run first.
     */
    private static Context context;

    /**
     * Pending warning resource, 0 meaning none, with messageArg as its argument. Reset by
     * loadSigningKeys, set when a key file is missing or the store password is empty, and shown or
     * logged by the sign methods before they sign.
     */
    private static int messageRes = 0;

    private static Object messageArg;

    ApkSignHelper() {
    }

    /**
     * Always opens the input as a JKS keystore, whatever its extension. For input my.jks and alias
     * key0 the base name is my.key0, giving my.key0.pk8 and my.key0.x509.pem unless getUniqueName
     * picks other names. Returns the folder holding both files; throws when either target cannot
     * be placed or when loading or key recovery fails.
     */
    public static File exportKeyFiles(Context ctx, File inputFile, String alias, String storePassword, String privatePassword) throws Exception {
        context = ctx;
        String name = FileUtils.splitNameAndExtension(inputFile.getName())[0];
        File pk8File = resolveOutputFile(inputFile, name + "." + alias, ".pk8");
        File pemFile = resolveOutputFile(inputFile, name + "." + alias, ".x509.pem");
        // Both targets are resolved before anything is read, so a missing output directory fails
        // before the keystore is opened.
        if (pk8File != null && pemFile != null) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            FileInputStream fis = new FileInputStream(inputFile);
            try {
                keyStore.load(fis, storePassword.toCharArray());
            } finally {
                fis.close();
            }
            Key key = keyStore.getKey(alias, privatePassword.toCharArray());
            // The key's encoded bytes go to the .pk8 file unchanged; loadPemKeys reads such a file
            // back as a PKCS#8 spec.
            byte[] encoded = key.getEncoded();
            FileOutputStream fos = new FileOutputStream(pk8File);
            try {
                fos.write(encoded);
                fos.flush();
            } finally {
                fos.close();
            }
            Certificate cert = keyStore.getCertificate(alias);
            // Base64.DEFAULT wraps lines and ends with a newline, so the END marker lands on its
            // own line.
            ResourceUtils.writeFileUtf8(pemFile, "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----");
            return pk8File.getParentFile();
        } else {
            throw new Exception("Failed to create files!");
        }
    }

    /**
     * Places the file beside the input unless the input cannot be modified or all_to_out_dir is
     * on; then it uses the configured output directory, creating it if needed. Returns null when
     * that directory is unset, cannot be created or is not a directory.
     */
    private static File resolveOutputFile(File input, String baseName, String ext) {
        String parent = input.getParent();
        boolean toOutputDir = !FileUtils.canModifyFile(context, input) || AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
        if (toOutputDir) {
            parent = AppSettings.outputDirectory;
            if (parent == null) {
                return null;
            }
            File outputDir = new File(parent);
            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    return null;
                }
            }
            if (!outputDir.isDirectory()) {
                return null;
            }
        }
        // A null baseName falls back to the input's full name.
        String fileName = FileUtils.getUniqueName(context, parent, baseName == null ? input.getName() : baseName, ext, 0);
        return new File(parent, fileName);
    }

    /**
     * Toasts must be shown on the UI thread. Nothing is shown when MainActivity.getInstance returns null.
     */
    private static void showMessage(int resId, Object arg) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new ToastRunnable(activity, resId, arg));
        }
    }

    /**
     * Mode 2 loads the custom key named in settings; any other mode goes straight to the default
     * pk8Path/keyPath pair. In mode 2 a missing custom file leaves loaded false, so the defaults
     * are tried and the missing-file warning stays pending. A custom key that exists but fails to
     * load shows an error dialog and the defaults are skipped. Exceptions thrown by the callback
     * land in these same handlers.
     */
    public static void loadSigningKeys(Context ctx, int mode, SignCallback callback) {
        // Clearing here keeps a warning from an earlier call from being shown for this one.
        messageRes = 0;
        messageArg = null;
        modeFlag = mode == 0;
        context = ctx;
        boolean loaded = false;
        if (mode != 2) {
            loaded = false;
        } else {
            boolean loadFailed = false;
            // key_type 3 takes the PEM path, where cert_or_alias is used as the certificate file
            // path rather than a keystore alias.
            int keyType = AppSettings.getPrefInt(ctx, "key_type", 0);
            String keyPath = AppSettings.getPrefString(ctx, "key_path", "");
            String alias = AppSettings.getPrefString(ctx, "cert_or_alias", "");
            String storePassword = AppSettings.getPrefString(ctx, "store_pass", "");
            String privatePassword = AppSettings.getPrefString(ctx, "key_pass", "");
            if (keyType != 3) {
                try {
                    loaded = loadKeyStoreSigner(ctx, callback, keyPath, keyType, alias, storePassword, privatePassword);
                } catch (Exception e) {
                    loadFailed = true;
                }
            } else {
                try {
                    loaded = loadPemKeys(callback, keyPath, alias);
                } catch (Exception e2) {
                    loadFailed = true;
                }
            }
            if (loadFailed) {
                showLoadError(ctx, keyPath);
                // Set true only to skip the default-key fallback below, as the error is already
                // reported.
                loaded = true;
            }
        }
        // Reached with loaded false in every mode but 2, and in mode 2 when the custom files were
        // missing. A missing default key or certificate becomes an exception, so the same dialog
        // names pk8Path.
        try {
            if (!loaded && !loadPemKeys(callback, AppSettings.pk8Path, AppSettings.keyPath)) {
                throw new FileNotFoundException(AppSettings.pk8Path + " not found!");
            }
        } catch (Exception e3) {
            showLoadError(ctx, AppSettings.pk8Path);
        }
    }

    /**
     * Posts the error dialog to the activity's UI thread; without a MainActivity instance the
     * failure goes unreported.
     */
    private static void showLoadError(Context ctx, String keyPath) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new ErrorDialogRunnable(ctx, keyPath));
        }
    }

    /**
     * An empty or unknown alias falls back to the first alias in the store; an empty store makes
     * nextElement throw, which loadSigningKeys reports as a load failure. The casts mean an entry
     * of another kind throws ClassCastException, handled the same way.
     */
    private static void loadFromKeyStore(SignCallback callback, KeyStore keyStore, String path, String alias, char[] storePassChars, char[] privatePassChars) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        FileInputStream fis = new FileInputStream(path);
        try {
            keyStore.load(fis, storePassChars);
        } finally {
            fis.close();
        }
        if (alias.isEmpty() || !keyStore.containsAlias(alias)) {
            alias = keyStore.aliases().nextElement();
        }
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, privatePassChars);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        ApkSignHelper helper = new ApkSignHelper();
        helper.privateKey = privateKey;
        helper.certificate = certificate;
        callback.onSigned(helper, modeFlag);
    }

    /**
     * Returns false only when the keystore file is missing, leaving the missing-file warning set.
     * With an empty store password it never opens the keystore: it queues signature_pass_not_set
     * and loads the default keys instead, throwing if they are missing. An empty key password
     * reuses the store password.
     */
    private static boolean loadKeyStoreSigner(Context ctx, SignCallback callback, String path, int keyType, String alias, String storePassStr, String privatePassStr) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        if (!fileExists(path)) {
            return false;
        }
        String keystore = keyStoreTypes[keyType];
        KeyStore keyStore = KeyStore.getInstance(keystore);
        if (storePassStr.isEmpty()) {
            messageRes = R.string.text;
            messageArg = ctx.getString(R.string.signature_pass_not_set);
            if (!loadPemKeys(callback, AppSettings.pk8Path, AppSettings.keyPath)) {
                throw new FileNotFoundException(AppSettings.pk8Path + " not found!");
            }
        } else {
            char[] storePassChars = storePassStr.toCharArray();
            char[] privatePassChars = privatePassStr.isEmpty() ? storePassChars : privatePassStr.toCharArray();
            loadFromKeyStore(callback, keyStore, path, alias, storePassChars, privatePassChars);
        }
        return true;
    }

    /**
     * Besides testing, records the missing path as the pending warning; a later successful check
     * does not clear it.
     */
    private static boolean fileExists(String path) {
        if (!new File(path).exists()) {
            messageRes = R.string.signature_file_missing;
            messageArg = path;
            return false;
        }
        return true;
    }

    /**
     * path holds the private key bytes and cert an X.509 certificate. The key factory's algorithm
     * comes from the certificate's public key, so an RSA certificate makes the key parse as RSA.
     * When a file is missing it returns false without calling back; the check stops at the first
     * missing file, which becomes the warning.
     */
    private static boolean loadPemKeys(SignCallback callback, String path, String cert) throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {
        boolean result = false;
        if (fileExists(path) && fileExists(cert)) {
            FileInputStream isKey = new FileInputStream(path);
            byte[] privateBytes = f.b(isKey);
            isKey.close();
            FileInputStream isCert = new FileInputStream(cert);
            X509Certificate certificate;
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                certificate = (X509Certificate) certFactory.generateCertificate(isCert);
            } finally {
                isCert.close();
            }
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateBytes);
            PublicKey pubKey = certificate.getPublicKey();
            KeyFactory keyFactory = KeyFactory.getInstance(pubKey.getAlgorithm());
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
            ApkSignHelper helper = new ApkSignHelper();
            helper.privateKey = privateKey;
            helper.certificate = certificate;
            callback.onSigned(helper, modeFlag);
            result = true;
        }
        return result;
    }

    /**
     * API 21 and newer take the path that can also add v3 and v4 signatures; older devices take
     * the legacy path limited to v1 and v2.
     */
    public boolean signApk(File inputApk, File outputApk, int minSdk) {
        if (Build.VERSION.SDK_INT >= 21) {
            return signApkV2Plus(inputApk, outputApk, minSdk);
        }
        return signApkLegacy(inputApk, outputApk, minSdk);
    }

    public boolean signApkWithLog(File inputApk, File outputApk, int minSdk, TaskLogger logger) {
        if (Build.VERSION.SDK_INT >= 21) {
            return signApkV2PlusWithLog(inputApk, outputApk, minSdk, logger);
        }
        return signApkLegacyWithLog(inputApk, outputApk, minSdk, logger);
    }

    /**
     * Shows any pending warning as a toast, then signs inputApk into outputApk with the scheme
     * switches from settings. Failures while the signer runs give false, but exceptions while
     * building the configuration reach the caller.
     */
    public boolean signApkV2Plus(File inputApk, File outputApk, int minSdk) {
        if (messageRes > 0) {
            showMessage(messageRes, messageArg);
        }
        boolean v1 = AppSettings.getPrefBoolean(context, "use_v1_sign", true);
        boolean v2 = AppSettings.getPrefBoolean(context, "use_v2_sign", true);
        boolean v3 = AppSettings.getPrefBoolean(context, "use_v3_sign", false);
        boolean v4 = AppSettings.getPrefBoolean(context, "use_v4_sign", false);
        // v4 is not counted: with only v4 enabled, v1 and v2 are switched back on and saved, and
        // v4 stays on alongside them.
        if (!v1 && !v2 && !v3) {
            AppSettings.setPrefBoolean(context, "use_v1_sign", true);
            AppSettings.setPrefBoolean(context, "use_v2_sign", true);
            v1 = true;
            v2 = true;
        }
        com.b.a.a_2.c_2 config = new com.b.a.a_2.c_2.a_3(AppSettings.getPrefString(context, "v1_cert_name", "CERT"), privateKey, com.e.a.c.w.a(certificate)).a();
        com.b.a.a_2.a_3 builder = new com.b.a.a_2.a_3(com.e.a.c.w.a(config));
        builder.a(inputApk);
        builder.b(outputApk);
        builder.a(AppSettings.getPrefString(context, "created_cert_name", "Apktool M"));
        int minSdkVer = minSdk;
        if (v1) {
            // With v1 on, the value passed on is capped at 14: a minSdk of 21 becomes 14, while 9
            // stays 9.
            minSdkVer = Math.min(14, minSdkVer);
        }
        builder.a(minSdkVer);
        builder.a(v1);
        builder.b(v2);
        builder.c(v3);
        builder.d(v4);
        if (v4) {
            // For output app.apk this is app.apk.idsig; an existing file of that name is deleted
            // first.
            File idsig = new File(outputApk.getAbsolutePath() + ".idsig");
            if (idsig.isFile()) {
                idsig.delete();
            }
            builder.c(idsig);
        }
        com.b.a.a_2 signer = builder.a();
        try {
            signer.a();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same flow as signApkV2Plus, but the pending warning and the outcome go to the logger. The
     * whole configuration step sits inside the try, so any failure is logged and returns false.
     */
    public boolean signApkV2PlusWithLog(File inputApk, File outputApk, int minSdk, TaskLogger logger) {
        boolean result;
        if (messageRes > 0) {
            logger.warning(messageRes, messageArg);
        }
        boolean v1 = AppSettings.getPrefBoolean(context, "use_v1_sign", true);
        boolean v2 = AppSettings.getPrefBoolean(context, "use_v2_sign", true);
        boolean v3 = AppSettings.getPrefBoolean(context, "use_v3_sign", false);
        boolean v4 = AppSettings.getPrefBoolean(context, "use_v4_sign", false);
        List<String> versions = new ArrayList<>();
        if (!v1 && !v2 && !v3) {
            AppSettings.setPrefBoolean(context, "use_v1_sign", true);
            AppSettings.setPrefBoolean(context, "use_v2_sign", true);
            v1 = true;
            v2 = true;
        }
        if (v1) {
            versions.add("V1");
        }
        if (v2) {
            versions.add("V2");
        }
        if (v3) {
            versions.add("V3");
        }
        if (v4) {
            versions.add("V4");
        }
        // Names the enabled schemes for the log lines, e.g. "V1 + V2 + V4".
        String versionStr = AppUtils.join(versions, " + ");
        try {
            com.b.a.a_2.c_2 config = new com.b.a.a_2.c_2.a_3(AppSettings.getPrefString(context, "v1_cert_name", "CERT"), privateKey, com.e.a.c.w.a(certificate)).a();
            com.b.a.a_2.a_3 builder = new com.b.a.a_2.a_3(com.e.a.c.w.a(config));
            builder.a(inputApk);
            builder.b(outputApk);
            builder.a(AppSettings.getPrefString(context, "created_cert_name", "Apktool M"));
            int minSdkVer = minSdk;
            if (v1) {
                minSdkVer = Math.min(14, minSdkVer);
            }
            builder.a(minSdkVer);
            builder.a(v1);
            builder.b(v2);
            builder.c(v3);
            builder.d(v4);
            if (v4) {
                File idsig = new File(outputApk.getAbsolutePath() + ".idsig");
                if (idsig.isFile()) {
                    idsig.delete();
                }
                builder.c(idsig);
            }
            com.b.a.a_2 signer = builder.a();
            logger.info(R.string.text, String.format("Sign File (" + versionStr + "): %s", inputApk));
            signer.a();
            logger.info(R.string.sign_done, outputApk);
            result = true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Signature (" + versionStr + ") failed! ", e);
            result = false;
        }
        return result;
    }

    /**
     * Pre-21 counterpart of signApkV2Plus, limited to v1 and v2, using the same settings keys and
     * the same cap of 14 on the minimum SDK when v1 is on.
     */
    public boolean signApkLegacy(File inputApk, File outputApk, int minSdk) {
        if (messageRes > 0) {
            showMessage(messageRes, messageArg);
        }
        boolean v1 = AppSettings.getPrefBoolean(context, "use_v1_sign", true);
        boolean v2 = AppSettings.getPrefBoolean(context, "use_v2_sign", true);
        // Both off is reset to both on and written back to settings.
        if (!v1 && !v2) {
            AppSettings.setPrefBoolean(context, "use_v1_sign", true);
            AppSettings.setPrefBoolean(context, "use_v2_sign", true);
            v1 = true;
            v2 = true;
        }
        com.b.c.a_2.b_2 config = new com.b.c.a_2.c_2(AppSettings.getPrefString(context, "v1_cert_name", "CERT"), privateKey, com.e.a.c.w.a(certificate)).a();
        com.b.c.a_2.a_3 builder = new com.b.c.a_2.a_3(com.e.a.c.w.a(config));
        builder.a(inputApk);
        builder.b(outputApk);
        builder.a(AppSettings.getPrefString(context, "created_cert_name", "Apktool M"));
        int minSdkVer = minSdk;
        if (v1) {
            minSdkVer = Math.min(14, minSdkVer);
        }
        builder.a(minSdkVer);
        builder.a(v1);
        builder.b(v2);
        com.b.c.a_2 signer = builder.a();
        try {
            signer.b();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Logging counterpart of signApkLegacy; a failure anywhere in configuration or signing is
     * logged with the scheme list and gives false.
     */
    public boolean signApkLegacyWithLog(File inputApk, File outputApk, int minSdk, TaskLogger logger) {
        boolean v1;
        boolean v2;
        boolean result;
        if (messageRes > 0) {
            logger.warning(messageRes, messageArg);
        }
        boolean v12 = AppSettings.getPrefBoolean(context, "use_v1_sign", true);
        boolean v22 = AppSettings.getPrefBoolean(context, "use_v2_sign", true);
        List<String> versions = new ArrayList<>();
        if (v12 || v22) {
            v1 = v12;
            v2 = v22;
        } else {
            AppSettings.setPrefBoolean(context, "use_v1_sign", true);
            AppSettings.setPrefBoolean(context, "use_v2_sign", true);
            v1 = true;
            v2 = true;
        }
        if (v1) {
            versions.add("V1");
        }
        if (v2) {
            versions.add("V2");
        }
        String versionStr = AppUtils.join(versions, " + ");
        try {
            com.b.c.a_2.b_2 config = new com.b.c.a_2.c_2(AppSettings.getPrefString(context, "v1_cert_name", "CERT"), privateKey, com.e.a.c.w.a(certificate)).a();
            com.b.c.a_2.a_3 builder = new com.b.c.a_2.a_3(com.e.a.c.w.a(config));
            builder.a(inputApk);
            builder.b(outputApk);
            builder.a(AppSettings.getPrefString(context, "created_cert_name", "Apktool M"));
            int minSdkVer = minSdk;
            if (v1) {
                minSdkVer = Math.min(14, minSdkVer);
            }
            builder.a(minSdkVer);
            builder.a(v1);
            builder.b(v2);
            com.b.c.a_2 signer = builder.a();
            logger.info(R.string.text, String.format("Sign File (" + versionStr + "): %s", inputApk));
            signer.b();
            logger.info(R.string.sign_done, outputApk);
            result = true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Signature (" + versionStr + ") failed! ", e);
            result = false;
        }
        return result;
    }

    /**
     * Receives a helper already holding a key and certificate. The boolean is modeFlag, true when
     * loadSigningKeys got mode 0, not a report of whether loading worked.
     */
    public interface SignCallback {
        void onSigned(ApkSignHelper helper, boolean success);
    }

    /**
     * Shows load_signature_file_fail with the failing path; showLoadError arranges for it to run
     * on the UI thread.
     */
    static class ErrorDialogRunnable implements Runnable {

        private final Context context;

        private final String message;

        ErrorDialogRunnable(Context ctx, String msg) {
            context = ctx;
            message = msg;
        }

        @Override
        public void run() {
            String body = context.getString(R.string.load_signature_file_fail, message);
            new AlertDialog.Builder(context).setTitle(context.getString(R.string.error)).setMessage(body).setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null).create().show();
        }
    }

    /**
     * Shows the resource formatted with its single argument as a long toast.
     */
    static class ToastRunnable implements Runnable {

        private final MainActivity activity;

        private final int messageRes;

        private final Object messageArg;

        ToastRunnable(MainActivity activity, int messageRes, Object messageArg) {
            this.activity = activity;
            this.messageRes = messageRes;
            this.messageArg = messageArg;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.getString(messageRes, messageArg), Toast.LENGTH_LONG).show();
        }
    }
}
