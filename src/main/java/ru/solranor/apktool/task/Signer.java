/*
 * Loads a signing key pair from files named in preferences and signs APK files with it. loadKeys
 * reads one of two sources, chosen by the key_type preference: a PEM key/certificate pair, or a
 * JKS, PKCS12 or BKS keystore. When the custom key is not loaded, it uses the default paths in
 * Prefs instead, and it passes each loaded Signer to the SignerCallback. loadKeys or exportKeys
 * sets the static fields appContext, errorResId, errorArg and quiet. The signing methods read them
 * later, so loadKeys must run before signApk. signApk picks a signing path by device API level,
 * and exportKeys writes a keystore entry out as a .pk8 key plus a PEM certificate.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import androidx.appcompat.app.AlertDialog;
import core.util.TaskLogger;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.res.ResourceUtils;
import ru.solranor.apktoom.R;

public class Signer {

    /**
     * Indexed directly by the key_type preference in loadKeyStore: 0 gives JKS, 1 PKCS12, 2 BKS.
     * Value 3 never reaches this array because loadKeys sends it to loadPemKeys.
     */
    private static final String[] KEY_STORE_TYPES = { "JKS", "PKCS12", "BKS" };
    /**
     * The key pair of this instance is filled by loadPemKeys or loadFromKeyStore right after
     * construction, before the Signer is handed to the callback.
     */
    private PrivateKey privateKey;
    private X509Certificate certificate;
    /**
     * The context last passed to loadKeys or exportKeys. Every preference read in this class uses
     * it, including the instance signing methods, so it must be set before signing.
     */
    private static Context appContext;
    /**
     * A deferred warning for the next signing call: a string resource id plus its format argument
     * in errorArg. Zero means no warning. loadKeys resets it; a missing key file or an empty store
     * password sets it.
     */
    private static int errorResId = 0;
    private static Object errorArg;
    /**
     * True when loadKeys ran with signMode 0; it is forwarded unchanged to onKeysLoaded.
     */
    private static boolean quiet;

    Signer() {}

    /**
     * Writes two files: the key's encoded bytes to a .pk8 file and the certificate as Base64 PEM
     * to a .x509.pem file. Both names are built from the keystore base name plus the alias and
     * made unique by getUniqueFileName. It returns the directory holding them. The store is always
     * opened as JKS, and load or getKey failures propagate to the caller.
     */
    public static File exportKeys(Context context, File keyStoreFile, String alias, String keyStorePass, String keyPass) throws Exception {
        appContext = context;
        String[] splitName = FileActions.splitFileName(keyStoreFile.getName());
        File outFile = createOutputFile(keyStoreFile, splitName[0] + "." + alias, ".pk8");
        File outFile1 = createOutputFile(keyStoreFile, splitName[0] + "." + alias, ".x509.pem");
        // Either file is null when the output directory is unset, cannot be created or is not a
        // directory.
        if (outFile == null || outFile1 == null) {
            throw new Exception("Failed to create files!");
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        FileInputStream storeStream = new FileInputStream(keyStoreFile);
        // Closing in finally releases the file even when a wrong password makes load throw.
        try {
            keyStore.load(storeStream, keyStorePass.toCharArray());
        } finally {
            storeStream.close();
        }
        Key key = keyStore.getKey(alias, keyPass.toCharArray());
        byte[] keyData = key.getEncoded();
        FileOutputStream outputStream = new FileOutputStream(outFile);
        outputStream.write(keyData);
        outputStream.flush();
        outputStream.close();
        java.security.cert.Certificate certificate = keyStore.getCertificate(alias);
        byte[] crtData = certificate.getEncoded();
        // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its own
        // line.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(crtData, Base64.DEFAULT) + "-----END CERTIFICATE-----";
        ResourceUtils.writeFileUtf8(outFile1, pem);
        // Both files went through createOutputFile with the same input, so they share this
        // directory.
        return outFile.getParentFile();
    }

    /**
     * Uses the input's own folder unless the input cannot be modified there or all_to_out_dir is
     * set. In those cases it uses Prefs.outputDirectory, creating it if needed. It returns null
     * when that directory is unset, cannot be created or is not a directory, and callers treat
     * null as failure. The extension is passed separately to getUniqueFileName, so uniqueness is
     * checked on the full name.
     */
    private static File createOutputFile(File inFile, String outName, String ext) {
        String outDir = inFile.getParent();
        boolean no_write = !FileActions.canModifyFile(appContext, inFile);
        if (no_write || Prefs.getBoolean(appContext, "all_to_out_dir", false)) {
            outDir = Prefs.outputDirectory;
            if (outDir == null) {
                return null;
            }
            File out = new File(outDir);
            if (!out.exists() && !out.mkdirs()) {
                return null;
            } else if (!out.isDirectory()) {
                return null;
            }
        }
        if (outName == null) outName = inFile.getName();
        String filename = FileActions.getUniqueFileName(appContext, outDir, outName, ext, 0);
        return new File(outDir, filename);
    }

    /**
     * Posts the message to the UI thread of the current MainActivity; with no activity instance
     * the message is dropped.
     */
    private static void showToast(final int toastResId, final Object arg) {
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new ToastRunnable(activity, toastResId, arg));
        }
    }

    /**
     * Formats messageId with arg when it runs on the UI thread, so the resource text decides
     * whether and where arg appears.
     */
    static class ToastRunnable implements Runnable {
        private final MainActivity activity;
        private final int messageId;
        private final Object arg;

        ToastRunnable(MainActivity activity, int messageId, Object arg) {
            this.activity = activity;
            this.messageId = messageId;
            this.arg = arg;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.getString(messageId, arg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * signMode 2 tries the custom key from preferences. Any other mode, or a custom load that
     * returns false, loads the default PEM pair from Prefs.defaultKeyPath and
     * Prefs.defaultCertPath. Nothing is returned: keys arrive through callback.onKeysLoaded, and
     * failures become an error dialog when an activity exists. Example: signMode 2, key_type 1,
     * missing key file. checkFileExists records signature_file_missing and loadKeyStore returns
     * false. The default pair then loads, and the warning appears at signing time.
     */
    public static void loadKeys(Context context, int signMode, SignerCallback callback) {
        // Clearing the deferred warning first keeps a message from an earlier load from reaching
        // the next signing call.
        errorResId = 0;
        errorArg = null;
        quiet = signMode == 0;
        appContext = context;
        // stays true when loading the custom key throws, so the default key is not used then
        boolean successful = signMode == 2;
        if (signMode == 2) {
            // key_type 3 means a separate PEM key and certificate, with cert_or_alias read as the
            // certificate path. Other values index KEY_STORE_TYPES, and cert_or_alias is the
            // alias.
            int keyType = Prefs.getInt(context, "key_type", 0);
            String keyPath = Prefs.getString(context, "key_path", "");
            String certOrAlias = Prefs.getString(context, "cert_or_alias", "");
            String storePass = Prefs.getString(context, "store_pass", "");
            String keyPass = Prefs.getString(context, "key_pass", "");
            try {
                successful = (keyType == 3)
                    ? loadPemKeys(callback, keyPath, certOrAlias)
                    : loadKeyStore(context, callback, keyPath, keyType, certOrAlias, storePass, keyPass);
            } catch (Exception e) {
                showLoadError(context, keyPath);
            }
        }
        try {
            // A false result here means a default file is missing. Throwing turns it into the same
            // error dialog as any other load failure.
            if (!successful && !loadPemKeys(callback, Prefs.defaultKeyPath, Prefs.defaultCertPath)) {
                throw new FileNotFoundException(Prefs.defaultKeyPath + " not found!");
            }
        } catch (Exception e) {
            showLoadError(context, Prefs.defaultKeyPath);
        }
    }

    /**
     * The path is shown inside the load_signature_file_fail message; the dialog is built on the UI
     * thread.
     */
    private static void showLoadError(Context context, String path) {
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new SignatureErrorRunnable(context, path));
        }
    }

    /**
     * Holds the context used to build the dialog and the failing file path, which fills the
     * load_signature_file_fail text.
     */
    static class SignatureErrorRunnable implements Runnable {
        private final Context context;
        private final String message;

        SignatureErrorRunnable(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            String title = context.getString(R.string.load_signature_file_fail, message);
            new AlertDialog.Builder(context)
                .a(context.getString(R.string.error))
                .b(title)
                .a(R.string.ok, null)
                .b()
                .show();
        }
    }

    /**
     * An empty or unknown alias falls back to the first alias the store lists. An empty store
     * makes nextElement throw. The entry is cast to PrivateKey and X509Certificate, so other entry
     * or certificate types throw ClassCastException. loadKeys catches both and reports them as a
     * load error.
     */
    private static void loadFromKeyStore(SignerCallback callback, KeyStore keyStore, String keyPath, String alias, char[] keyStorePass, char[] keyPass)
        throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        InputStream storeStream = new FileInputStream(keyPath);
        try {
            keyStore.load(storeStream, keyStorePass);
        } finally {
            storeStream.close();
        }
        if (alias.isEmpty() || !keyStore.containsAlias(alias)) {
            alias = keyStore.aliases().nextElement();
        }
        PrivateKey pk = (PrivateKey) keyStore.getKey(alias, keyPass);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        Signer signer = new Signer();
        signer.privateKey = pk;
        signer.certificate = cert;
        callback.onKeysLoaded(signer, quiet);
    }

    /**
     * Returns false only when the keystore file is missing, which makes loadKeys fall back to the
     * default key. With an empty store password it never opens the store. Instead it records
     * signature_pass_not_set as the warning and loads the default PEM pair itself. It still
     * returns true so loadKeys does not load the default pair a second time.
     */
    private static boolean loadKeyStore(Context context, SignerCallback callback, String keyPath, int keyType, String alias, String keyStorePass, String keyPass)
        throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        if (!checkFileExists(keyPath)) {
            return false;
        }
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPES[keyType]);
        if (keyStorePass.isEmpty()) {
            errorResId = R.string.text;
            errorArg = context.getString(R.string.signature_pass_not_set);
            if (!loadPemKeys(callback, Prefs.defaultKeyPath, Prefs.defaultCertPath)) {
                throw new FileNotFoundException(Prefs.defaultKeyPath + " not found!");
            }
        } else {
            char[] storePass = keyStorePass.toCharArray();
            // An empty key password reuses the store password to unlock the entry.
            char[] keyPassArray = keyPass.isEmpty() ? storePass : keyPass.toCharArray();
            loadFromKeyStore(callback, keyStore, keyPath, alias, storePass, keyPassArray);
        }
        return true;
    }

    /**
     * Records the missing path as the deferred warning, so the next signing call can report which
     * file was absent.
     */
    private static boolean checkFileExists(String path) {
        File file = new File(path);
        if (!file.exists()) {
            errorResId = R.string.signature_file_missing;
            errorArg = path;
            return false;
        }
        return true;
    }

    /**
     * The key algorithm comes from the certificate's public key, so an RSA certificate makes the
     * key bytes parse as an RSA PKCS#8 spec. A key of another algorithm then fails with
     * InvalidKeySpecException. CertificateFactory for X.509 accepts the certificate in DER or PEM
     * form. Returns false without reading anything when either file is missing.
     */
    private static boolean loadPemKeys(SignerCallback callback, String keyPath, String certPath)
        throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {
        // Short-circuit order means a missing key file is recorded and the certificate is not
        // checked, so the warning names the first missing file.
        if (!checkFileExists(keyPath) || !checkFileExists(certPath)) {
            return false;
        }
        InputStream keyStream = new FileInputStream(keyPath);
        byte[] keyBytes;
        try {
            keyBytes = org.b.a.a.f.b(keyStream);
        } finally {
            keyStream.close();
        }
        InputStream certStream = new FileInputStream(certPath);
        X509Certificate certificate;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) certFactory.generateCertificate(certStream);
        } finally {
            certStream.close();
        }
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        String keyAlgorithm = certificate.getPublicKey().getAlgorithm();
        KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        Signer signer = new Signer();
        signer.privateKey = privateKey;
        signer.certificate = certificate;
        callback.onKeysLoaded(signer, quiet);
        return true;
    }

    /**
     * API 21 and above use the path with V3 and V4 options; older devices use the V1/V2-only path.
     * Both return false when the final signing call throws.
     */
    public boolean signApk(File inFile, File outFile, int minSdk) {
        if (Build.VERSION.SDK_INT >= 21) {
            return signWithAllSchemes(inFile, outFile, minSdk);
        } else {
            return signWithV1V2(inFile, outFile, minSdk);
        }
    }

    /**
     * Same API-level choice, but the deferred warning and progress go to logger instead of a
     * toast.
     */
    public boolean signApk(File inFile, File outFile, int minSdk, TaskLogger logger) {
        if (Build.VERSION.SDK_INT >= 21) {
            return signWithAllSchemes(inFile, outFile, minSdk, logger);
        } else {
            return signWithV1V2(inFile, outFile, minSdk, logger);
        }
    }

    /**
     * Shows any deferred load warning as a toast. It then builds the signer configuration from the
     * v1_cert_name preference, the private key and the certificate. It sets the input, output,
     * created_cert_name value, SDK value and scheme flags, then runs signing.
     */
    public boolean signWithAllSchemes(File inFile, File outFile, int minSdk) {
        if (errorResId > 0) {
            showToast(errorResId, errorArg);
        }
        boolean useV1 = Prefs.getBoolean(appContext, "use_v1_sign", true);
        boolean useV2 = Prefs.getBoolean(appContext, "use_v2_sign", true);
        boolean useV3 = Prefs.getBoolean(appContext, "use_v3_sign", false);
        boolean useV4 = Prefs.getBoolean(appContext, "use_v4_sign", false);
        // When V1, V2 and V3 are all off, V1 and V2 are switched back on and saved, so later runs
        // start from that state too. V4 alone does not count.
        if (!useV1 && !useV2 && !useV3) {
            Prefs.putBoolean(appContext, "use_v1_sign", true);
            Prefs.putBoolean(appContext, "use_v2_sign", true);
            useV1 = true;
            useV2 = true;
        }
        com.b.a.a_2.c_2 signerConfig = new com.b.a.a_2.c_2.a_3(
                Prefs.getString(appContext, "v1_cert_name", "CERT"), privateKey, com.e.a.c.w.a(certificate)
        ).a();
        com.b.a.a_2.a_3 signerBuilder =
                new com.b.a.a_2.a_3(com.e.a.c.w.a(signerConfig));
        signerBuilder.a(inFile);
        signerBuilder.b(outFile);
        signerBuilder.a(Prefs.getString(appContext, "created_cert_name", "Apktool M"));
        // With V1 enabled the value is capped at 14: minSdk 21 becomes 14, while minSdk 9 stays 9.
        // Without V1, minSdk is passed unchanged.
        int toolApiVersion = useV1 ? Math.min(14, minSdk) : minSdk;
        signerBuilder.a(toolApiVersion);
        signerBuilder.a(useV1);
        signerBuilder.b(useV2);
        signerBuilder.c(useV3);
        signerBuilder.d(useV4);
        // Any existing .idsig file next to the output is deleted first; for out.apk the path is
        // out.apk.idsig.
        if (useV4) {
            File v4File = new File(outFile.getAbsolutePath() + ".idsig");
            if (v4File.isFile()) {
                v4File.delete();
            }
            signerBuilder.c(v4File);
        }
        com.b.a.a_2 signer = signerBuilder.a();
        // Only an exception from the final signing call sets false, and its details are discarded.
        // Errors while building the configuration still propagate.
        boolean success = true;
        try {
            signer.a();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Unlike the toast variant, every builder step is inside the try. Any failure is logged as a
     * warning naming the schemes, and false is returned.
     */
    public boolean signWithAllSchemes(File inFile, File outFile, int minSdk, TaskLogger logger) {
        if (errorResId > 0) {
            logger.logWarning(errorResId, errorArg);
        }
        boolean useV1 = Prefs.getBoolean(appContext, "use_v1_sign", true);
        boolean useV2 = Prefs.getBoolean(appContext, "use_v2_sign", true);
        boolean useV3 = Prefs.getBoolean(appContext, "use_v3_sign", false);
        boolean useV4 = Prefs.getBoolean(appContext, "use_v4_sign", false);
        List<String> schemes = new ArrayList();
        if (!useV1 && !useV2 && !useV3) {
            Prefs.putBoolean(appContext, "use_v1_sign", true);
            Prefs.putBoolean(appContext, "use_v2_sign", true);
            useV1 = true;
            useV2 = true;
        }
        if (useV1) schemes.add("V1");
        if (useV2) schemes.add("V2");
        if (useV3) schemes.add("V3");
        if (useV4) schemes.add("V4");
        // Lists the enabled schemes, in V1 to V4 order, for the start and failure messages.
        String schemesText = "(" + ApkUtils.joinList(schemes, " + ") + ")";
        try {
            com.b.a.a_2.c_2 signerConfig = new com.b.a.a_2.c_2.a_3(
                    Prefs.getString(appContext, "v1_cert_name", "CERT"), privateKey, com.e.a.c.w.a(certificate)
            ).a();
            com.b.a.a_2.a_3 signerBuilder =
                    new com.b.a.a_2.a_3(com.e.a.c.w.a(signerConfig));
            signerBuilder.a(inFile);
            signerBuilder.b(outFile);
            signerBuilder.a(Prefs.getString(appContext, "created_cert_name", "Apktool M"));
            int toolApiVersion = useV1 ? Math.min(14, minSdk) : minSdk;
            signerBuilder.a(toolApiVersion);
            signerBuilder.a(useV1);
            signerBuilder.b(useV2);
            signerBuilder.c(useV3);
            signerBuilder.d(useV4);
            if (useV4) {
                File v4File = new File(outFile.getAbsolutePath() + ".idsig");
                if (v4File.isFile()) {
                    v4File.delete();
                }
                signerBuilder.c(v4File);
            }
            com.b.a.a_2 signer = signerBuilder.a();
            logger.logInfo(R.string.text, String.format("Sign File " + schemesText + ": %s", inFile));
            signer.a();
            logger.logInfo(R.string.sign_done, outFile);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Signature " + schemesText + " failed! ", e);
            return false;
        }
    }

    /**
     * Path for devices below API 21. Only the V1 and V2 preferences are read, and V3/V4 settings
     * are ignored. The reset when both are off and the cap of 14 with V1 match signWithAllSchemes.
     */
    public boolean signWithV1V2(File inFile, File outFile, int minSdk) {
        if (errorResId > 0) {
            showToast(errorResId, errorArg);
        }
        boolean useV1 = Prefs.getBoolean(appContext, "use_v1_sign", true);
        boolean useV2 = Prefs.getBoolean(appContext, "use_v2_sign", true);
        if (!useV1 && !useV2) {
            Prefs.putBoolean(appContext, "use_v1_sign", true);
            Prefs.putBoolean(appContext, "use_v2_sign", true);
            useV1 = true;
            useV2 = true;
        }
        com.b.c.a_2.b_2 signerConfig = new com.b.c.a_2.c_2(
                Prefs.getString(appContext, "v1_cert_name", "CERT"), privateKey, com.e.a.c.w.a(certificate)
        ).a();
        com.b.c.a_2.a_3 signerBuilder =
                new com.b.c.a_2.a_3(com.e.a.c.w.a(signerConfig));
        signerBuilder.a(inFile);
        signerBuilder.b(outFile);
        signerBuilder.a(Prefs.getString(appContext, "created_cert_name", "Apktool M"));
        int toolApiVersion = useV1 ? Math.min(14, minSdk) : minSdk;
        signerBuilder.a(toolApiVersion);
        signerBuilder.a(useV1);
        signerBuilder.b(useV2);
        com.b.c.a_2 signer = signerBuilder.a();
        boolean success = true;
        try {
            signer.b();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Logger variant of the V1/V2 path. All steps sit in the try, so failures are logged with the
     * scheme list and return false.
     */
    public boolean signWithV1V2(File inFile, File outFile, int minSdk, TaskLogger logger) {
        if (errorResId > 0) {
            logger.logWarning(errorResId, errorArg);
        }
        boolean useV1 = Prefs.getBoolean(appContext, "use_v1_sign", true);
        boolean useV2 = Prefs.getBoolean(appContext, "use_v2_sign", true);
        List<String> schemes = new ArrayList();
        if (!useV1 && !useV2) {
            Prefs.putBoolean(appContext, "use_v1_sign", true);
            Prefs.putBoolean(appContext, "use_v2_sign", true);
            useV1 = true;
            useV2 = true;
        }
        if (useV1) schemes.add("V1");
        if (useV2) schemes.add("V2");
        String schemesText = "(" + ApkUtils.joinList(schemes, " + ") + ")";
        try {
            com.b.c.a_2.b_2 signerConfig = new com.b.c.a_2.c_2(
                    Prefs.getString(appContext, "v1_cert_name", "CERT"), privateKey, com.e.a.c.w.a(certificate)
            ).a();
            com.b.c.a_2.a_3 signerBuilder =
                    new com.b.c.a_2.a_3(com.e.a.c.w.a(signerConfig));
            signerBuilder.a(inFile);
            signerBuilder.b(outFile);
            signerBuilder.a(Prefs.getString(appContext, "created_cert_name", "Apktool M"));
            int toolApiVersion = useV1 ? Math.min(14, minSdk) : minSdk;
            signerBuilder.a(toolApiVersion);
            signerBuilder.a(useV1);
            signerBuilder.b(useV2);
            com.b.c.a_2 signer = signerBuilder.a();
            logger.logInfo(R.string.text, String.format("Sign File " + schemesText + ": %s", inFile));
            signer.b();
            logger.logInfo(R.string.sign_done, outFile);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Signature " + schemesText + " failed! ", e);
            return false;
        }
    }

    /**
     * Receives each Signer the loaders build, with the quiet flag from loadKeys, which is true
     * when signMode was 0.
     */
    public interface SignerCallback {
        void onKeysLoaded(Signer signer, boolean quiet);
    }

}
