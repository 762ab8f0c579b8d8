/*
 * Reports the signing certificates of an APK file through a FileTask log and collects their
 * fingerprint strings. printCertificates runs one of two verification objects, chosen by the
 * device API level, and takes its certificate list. When that list is empty it falls back to the
 * package manager, then to reading every signed jar entry. For each certificate it logs the X.509
 * fields plus CRC32, hashCode and MD5 through SHA-512 fingerprints, labels known CRC values and
 * appends the fingerprints to a list read via getHashes. Hex casing and colon separators come from
 * two preferences read once in the constructor.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import ru.solranor.apktool.task.FileTask;
import ru.solranor.apktoom.R;

public class SignatureInfo {

    /**
     * Holds one reusable read buffer. drainStream takes it out with getAndSet(null), so two
     * overlapping calls never read into the same array, and puts it back when done.
     */
    private AtomicReference<byte[]> buffer = new AtomicReference<byte[]>();

    /**
     * Grows by nine strings per printed certificate and is never cleared here, so repeated
     * printCertificates calls on one instance accumulate entries.
     */
    private List<String> hashes;

    /**
     * Read from the "checksum_upper" preference; it picks upper-case hex for the digests, the
     * hashCode and the CRC32.
     */
    private boolean upperCase;

    /**
     * Read from "checksum_separate"; when set, digest hex gets a colon between byte pairs.
     */
    private boolean separate;

    private Context context;

    /**
     * Parallel to keyHashes: keyNames[i] is the label printed when a certificate's decimal CRC32
     * equals keyHashes[i].
     */
    private String[] keyNames;

    private String[] keyHashes;

    public SignatureInfo(Context context) {
        this.context = context;
        keyNames = context.getResources().getStringArray(R.array.keys);
        keyHashes = context.getResources().getStringArray(R.array.keys_hash);
        hashes = new ArrayList<String>();
        // Missing arrays or arrays of different length would break the index pairing, so both are
        // emptied and the resource lookup in printCertificates finds nothing.
        if (keyNames == null || keyHashes == null || keyNames.length != keyHashes.length) {
            keyNames = new String[0];
            keyHashes = new String[0];
        }
        upperCase = Prefs.getBoolean(context, "checksum_upper", false);
        separate = Prefs.getBoolean(context, "checksum_separate", false);
    }

    // Reads the stream to its end; the shared buffer is reused between calls.
    private long drainStream(InputStream in) throws IOException {
        // If read throws, the buffer is not put back and the next call allocates a fresh one of
        // FileSignatures.getBufferSize() bytes. Callers here only need the side effect of reading
        // to the end, not the count.
        int n = 0;
        int count;
        byte[] b = buffer.getAndSet(null);
        if (b == null)
            b = new byte[FileSignatures.getBufferSize()];
        while ((count = in.read(b, 0, b.length)) != -1) {
            n += count;
        }
        buffer.set(b);
        return n;
    }

    /**
     * Produces lower-case hex, two chars per byte: 0..9 map to x+48 ('0'..'9') and 10..15 to x+87
     * ('a'..'f'). For (byte)0xA5, -91 >> 4 is -6, masked to 10 it gives 'a', and -91 & 0xF is 5,
     * giving "a5". The masks keep the sign extension of negative bytes out.
     */
    private char[] toHexChars(byte[] in) {
        int len = in.length;
        char[] out = new char[len * 2];
        for (int i = 0; i < len; i++) {
            int x = (in[i] >> 4) & 0xF;
            out[i * 2] = (char) ((x >= 10) ? x + 87 : x + 48);
            x = in[i] & 0xF;
            out[i * 2 + 1] = (char) ((x >= 10) ? x + 87 : x + 48);
        }
        return out;
    }

    /**
     * Builds a label such as "V1 + V2 + V3" from five flags on the result, checked in the order
     * V1, V2, V3, V3.1, V4. When none is set or an accessor throws, the lower-cased verify_fail
     * text is returned instead, so the result is never null.
     */
    private String getSignatureSchemes(com.b.a.d_2.f sigInfo) {
        try {
            List<String> v = new ArrayList<String>();
            if (sigInfo.i())
                v.add("V1");
            if (sigInfo.j())
                v.add("V2");
            if (sigInfo.l())
                v.add("V3");
            if (sigInfo.k())
                v.add("V3.1");
            if (sigInfo.m())
                v.add("V4");
            if (!v.isEmpty()) {
                return ApkUtils.joinList(v, " + ");
            }
        } catch (Exception e) {
        }
        return context.getString(R.string.verify_fail).toLowerCase();
    }

    /**
     * Works like getSignatureSchemes for the pre-API-21 result, but with only the V1 and V2 flags.
     */
    private String getLegacySchemes(com.b.c.c_2.e_2 v1Info) {
        try {
            List<String> v = new ArrayList<String>();
            if (v1Info.e())
                v.add("V1");
            if (v1Info.f())
                v.add("V2");
            if (!v.isEmpty()) {
                return ApkUtils.joinList(v, " + ");
            }
        } catch (Exception e) {
        }
        return context.getString(R.string.verify_fail).toLowerCase();
    }

    /**
     * Second source of certificates: parses each Signature the package manager reports for the
     * archive as X.509. A signature that fails to parse is skipped. Any other failure, such as a
     * null PackageInfo for an archive that cannot be parsed, ends the loop early. In every case an
     * array, possibly empty, is returned.
     */
    private Certificate[] getArchiveCertificates(String archive) {
        List<Certificate> certificates = new ArrayList<Certificate>();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(archive, PackageManager.GET_SIGNATURES);
            Signature[] sigs = packageInfo.signatures;
            for (int i = 0; i < sigs.length; i++) {
                byte[] signature = sigs[i].toByteArray();
                ByteArrayInputStream bais = new ByteArrayInputStream(signature);
                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bais);
                    certificates.add(cert);
                } catch (CertificateException e) {
                }
            }
        } catch (Exception e) {
        }
        return certificates.toArray(new Certificate[certificates.size()]);
    }

    /**
     * Returns null after logging err_failed_read when reading fails. JarEntry.getCertificates also
     * yields null for an unsigned entry, so the caller sees both cases as null.
     */
    private Certificate[] getEntryCertificates(JarFile dex, JarEntry entry, FileTask task) {
        try {
            // The entry must be read completely before its certificates become available
            InputStream is = dex.getInputStream(entry);
            drainStream(is);
            is.close();
            Certificate[] certs = entry.getCertificates();
            return certs;
        } catch (Exception e) {
            task.logError(R.string.err_failed_read, entry.getName(), dex.getName());
        }
        return null;
    }

    /**
     * Returns null when the algorithm is unavailable or hashing fails. The regex "..(?!$)" appends
     * a colon after every pair except the last, so "ab12cd" becomes "ab:12:cd". The case
     * conversion runs after that.
     */
    private String digestHex(byte[] input, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(input);
            byte[] hash = digest.digest();
            String str = (new String(toHexChars(hash)));
            if (separate)
                str = str.replaceAll("..(?!$)", "$0:");
            return (upperCase ? str.toUpperCase() : str.toLowerCase());
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * CRC32 is an unsigned 32-bit value held in a long (0 to 4294967295), which is why constants
     * above Integer.MAX_VALUE in printCertificates need the l suffix. Returns 0 if the update
     * throws.
     */
    private long crc32(byte[] input) {
        long r = 0;
        try {
            Checksum checksum = new CRC32();
            checksum.update(input, 0, input.length);
            r = checksum.getValue();
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * Returns the live list itself. Each certificate adds, in order, the 0x-prefixed hashCode hex,
     * the decimal hashCode, the CRC32 hex, then the MD5, SHA-1, SHA-224, SHA-256, SHA-384 and
     * SHA-512 strings, with nothing marking where one certificate ends.
     */
    public List<String> getHashes() {
        return hashes;
    }

    /**
     * Returns false after logging a reason in these cases: the file is missing or unreadable, no
     * manifest is found, jar entries disagree on certificates, or an exception occurs in the
     * reporting stage. Exceptions from the verification step above the try propagate to the
     * caller.
     */
    public boolean printCertificates(File apk, FileTask task) throws com.b.c.a.a_2, IOException, NoSuchAlgorithmException {
        if (!apk.exists() || !apk.canRead()) {
            task.logMessage(R.string.err_not_exists, apk.getAbsolutePath());
            return false;
        }
        ManifestReader mr = new ManifestReader(apk);
        // A min SDK of 0 or less from the manifest is replaced by 1, so the verifier gets a
        // positive lower bound.
        int minSdk = (mr.getMinSdkVersion() > 0 ? mr.getMinSdkVersion() : 1);
        List<X509Certificate> certList;
        String sigSchemes;
        if (Build.VERSION.SDK_INT >= 21) {
            int maxSdk = Integer.MAX_VALUE;
            com.b.a.d_2.b_2 sigVerifier = new com.b.a.d_2.b_2(apk);
            sigVerifier.b(minSdk);
            sigVerifier.a(maxSdk);
            // A file named like the APK plus ".idsig", e.g. app.apk.idsig, is handed to the
            // verifier only when it exists as a regular file.
            File idsig = new File(apk.getAbsolutePath() + ".idsig");
            if (idsig.isFile()) {
                sigVerifier.a(idsig);
            }
            com.b.a.d_2.f result = sigVerifier.a().a();
            // When result.a() is true, every message in the five per-scheme groups is logged as a
            // warning prefixed with its scheme label. The V3 and V3.1 groups share one element
            // type.
            if (result.a()) {
                task.logMessage(R.string.text, "");
                for (Iterator<?> it = result.d().iterator(); it.hasNext(); ) {
                    com.b.a.d_2.f.b_2 info = (com.b.a.d_2.f.b_2) it.next();
                    for (com.b.a.d_2.e_2 e : info.c()) {
                        task.logWarning(R.string.text, "V1 - " + e.toString());
                    }
                }
                for (Iterator<?> it = result.e().iterator(); it.hasNext(); ) {
                    com.b.a.d_2.f.c_2 info = (com.b.a.d_2.f.c_2) it.next();
                    for (com.b.a.d_2.e_2 e : info.d()) {
                        task.logWarning(R.string.text, "V2 - " + e.toString());
                    }
                }
                for (Iterator<?> it = result.g().iterator(); it.hasNext(); ) {
                    com.b.a.d_2.f.d_3 info = (com.b.a.d_2.f.d_3) it.next();
                    for (com.b.a.d_2.e_2 e : info.d()) {
                        task.logWarning(R.string.text, "V3 - " + e.toString());
                    }
                }
                for (Iterator<?> it = result.f().iterator(); it.hasNext(); ) {
                    com.b.a.d_2.f.d_3 info = (com.b.a.d_2.f.d_3) it.next();
                    for (com.b.a.d_2.e_2 e : info.d()) {
                        task.logWarning(R.string.text, "V3.1 - " + e.toString());
                    }
                }
                for (Iterator<?> it = result.h().iterator(); it.hasNext(); ) {
                    com.b.a.d_2.f.e_2 info = (com.b.a.d_2.f.e_2) it.next();
                    for (com.b.a.d_2.e_2 e : info.b()) {
                        task.logWarning(R.string.text, "V4 - " + e.toString());
                    }
                }
            }
            sigSchemes = getSignatureSchemes(result);
            certList = result.b();
        } else {
            // Below API 21 a second verifier type is used. It reports only the V1 and V2 flags and
            // is given no .idsig file.
            int maxSdk = Integer.MAX_VALUE;
            com.b.c.c_2.a_2 sigVerifier = new com.b.c.c_2.a_2(apk);
            sigVerifier.b(minSdk);
            sigVerifier.a(maxSdk);
            com.b.c.c_2.e_2 legacy = sigVerifier.a().a();
            sigSchemes = getLegacySchemes(legacy);
            certList = legacy.b();
        }
        String absolutePath = apk.getAbsolutePath();
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            // Certificates come from the first source that yields any: the verifier's list, then
            // the package manager, then a manual scan of the jar entries.
            Certificate[] certs = certList.toArray(new X509Certificate[certList.size()]);
            if (certs == null || certs.length == 0) {
                certs = getArchiveCertificates(absolutePath);
            }
            if (certs == null || certs.length == 0) {
                // Fall back to collecting the certificates of every signed jar entry
                JarFile dex = new JarFile(absolutePath);
                // AndroidManifest.xml goes first in the list and is skipped again in the scan
                // below, so it is checked exactly once. Directories and META-INF/ entries, where
                // jar signature files are stored, are left out.
                JarEntry manifestEntry = dex.getJarEntry("AndroidManifest.xml");
                if (manifestEntry == null) {
                    task.logError(R.string.err_no_manifest, absolutePath);
                    dex.close();
                    return false;
                }
                List<JarEntry> files = new ArrayList<JarEntry>();
                files.add(manifestEntry);
                final Enumeration<JarEntry> dexEntries = dex.entries();
                while (dexEntries.hasMoreElements()) {
                    final JarEntry dexEntry = dexEntries.nextElement();
                    if (dexEntry.isDirectory()) {
                        continue;
                    }
                    if (dexEntry.getName().startsWith("META-INF/")) {
                        continue;
                    }
                    if (dexEntry.getName().equals("AndroidManifest.xml")) {
                        continue;
                    }
                    files.add(dexEntry);
                }
                for (JarEntry entry: files) {
                    Certificate[] certs2 = getEntryCertificates(dex, entry, task);
                    if (certs2 == null) {
                        task.logError(R.string.err_collect_failed, absolutePath);
                        dex.close();
                        return false;
                    }
                    if (certs2.length == 0) {
                        task.logError(R.string.err_no_certs, absolutePath, entry.getName());
                        dex.close();
                        return false;
                    }
                    // The first entry's certificates become the reference set that every later
                    // entry is compared with.
                    if (certs == null || certs.length == 0) {
                        certs = certs2;
                        continue;
                    }
                    // Each reference certificate must appear in the entry's set and the sizes must
                    // match, so order does not matter. For example, {A,B} against {B,A} passes,
                    // while {A,B} against {A} fails on length.
                    for (int i = 0; i < certs.length; i++) {
                        boolean found = false;
                        for (int j = 0; j < certs2.length; j++) {
                            if (certs[i] != null && certs[i].equals(certs2[j])) {
                                found = true;
                                break;
                            }
                        }
                        if (!found || certs.length != certs2.length) {
                            task.logError(R.string.err_mismatched_certs, entry.getName());
                            dex.close();
                            return false;
                        }
                    }
                }
                dex.close();
            }
            if (certs == null || !(certs.length > 0)) {
                task.logError(R.string.err_no_certs2, (Object) null);
                return false;
            }
            if (sigSchemes != null) {
                task.logMessage(R.string.text, "");
                task.logMessage(R.string.signature_scheme, sigSchemes);
            }
            // Medium date style in the device locale, used for the validity range.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // DataOutputStream.write(int) writes one byte, so only the low 8 bits of the count are
            // stored. Each certificate then follows as a 4-byte big-endian length and its encoded
            // bytes.
            dos.write(certs.length);
            for (int i = 0; i < certs.length; i++) {
                Certificate o = certs[i];
                byte[] ocf = o.getEncoded();
                dos.writeInt(ocf.length);
                dos.write(ocf);
                long crc = crc32(ocf);
                int n = i + 1;
                String t = o.getType();
                String texts = "";
                // keyHashes holds decimal strings, so the CRC is compared through String.valueOf.
                // The first match wins, and the fixed table below is consulted only when nothing
                // matched.
                for (int crcIdx = 0; crcIdx < keyHashes.length; crcIdx++) {
                    if (String.valueOf(crc).equals(keyHashes[crcIdx])) {
                        texts += (((" (") + keyNames[crcIdx]) + ")");
                        break;
                    }
                }
                // Fallback table of fixed CRC32 values and the labels shown for them.
                if (texts.isEmpty()) {
                    if (crc == 1102846014) {
                        texts += " (Oakridge)";
                    } else if (crc == 2991616040l) {
                        texts += " (Pinecrest)";
                    } else if (crc == 1771785738) {
                        texts += " (Silverfin)";
                    } else if (crc == 1500617967) {
                        texts += " (Tidewater)";
                    } else if (crc == 1497745553) {
                        texts += " (Brambleton)";
                    } else if (crc == 2183944091l) {
                        texts += " (Marlowick)";
                    } else if (crc == 820088916) {
                        texts += " (Juniper.Vale)";
                    } else if (crc == 1786796535) {
                        texts += " (qxzt)";
                    }
                }
                // A divider is printed before every certificate block from the second one on.
                if (i > 0) {
                    task.logMessage(R.string.text, "");
                    task.logMessage(R.string.text, "------------------------------");
                }
                task.logMessage(R.string.text, "");
                task.logMessage(R.string.cert_no, n, texts);
                task.logMessage(R.string.cert_type, t);
                if (t.equals("X.509")) {
                    X509Certificate cert = (X509Certificate) o;
                    task.logMessage(R.string.cert_version, cert.getVersion());
                    task.logMessage(R.string.cert_sn, String.valueOf(cert.getSerialNumber()));
                    String owner = cert.getSubjectDN().getName();
                    String itmp = cert.getIssuerDN().getName();
                    task.logMessage(R.string.cert_owner, owner);
                    // When the issuer and subject names are identical, the issuer line shows the
                    // cert_by_owner text instead of repeating the name.
                    if (itmp.equals(owner)) {
                        itmp = task.getContext().getString(R.string.cert_by_owner);
                    }
                    task.logMessage(R.string.cert_issuer, itmp);
                    task.logMessage(R.string.cert_validity, dateFormat.format(cert.getNotBefore()), dateFormat.format(cert.getNotAfter()));
                    task.logMessage(R.string.sign_algorithm, cert.getSigAlgName());
                    task.logMessage(R.string.text, "");
                }
                // Integer.toHexString treats the hash as unsigned, so a hashCode of -1 is shown as
                // "ffffffff (-1)".
                String hash_hex = Integer.toHexString(o.hashCode());
                if (upperCase) {
                    hash_hex = hash_hex.toUpperCase();
                } else {
                    hash_hex = hash_hex.toLowerCase();
                }
                String hash_int = String.valueOf(o.hashCode());
                task.logMessage(R.string.hash_code, hash_hex + " (" + hash_int + ")");
                hashes.add("0x" + hash_hex);
                hashes.add(hash_int);
                String crc_hex = Long.toHexString(crc);
                if (upperCase) {
                    crc_hex = crc_hex.toUpperCase();
                } else {
                    crc_hex = crc_hex.toLowerCase();
                }
                String md5_dex = Toaster.safeString(digestHex(ocf, "MD5"));
                String sha1_dex = Toaster.safeString(digestHex(ocf, "SHA-1"));
                String sha224_dex = Toaster.safeString(digestHex(ocf, "SHA-224"));
                String sha256_dex = Toaster.safeString(digestHex(ocf, "SHA-256"));
                String sha384_dex = Toaster.safeString(digestHex(ocf, "SHA-384"));
                String sha512_dex = Toaster.safeString(digestHex(ocf, "SHA-512"));
                hashes.add(crc_hex);
                hashes.add(md5_dex);
                hashes.add(sha1_dex);
                hashes.add(sha224_dex);
                hashes.add(sha256_dex);
                hashes.add(sha384_dex);
                hashes.add(sha512_dex);
                // Full hex dump of the encoded certificate, always lower case, because toHexChars
                // ignores the upperCase setting.
                String binary_data = new String(toHexChars(ocf));
                task.logMessage(R.string.sign_crc32, crc_hex + " (" + crc + ")");
                if (!md5_dex.isEmpty()) {
                    task.logMessage(R.string.sign_md5, md5_dex);
                }
                if (!sha1_dex.isEmpty()) {
                    task.logMessage(R.string.sign_sha1, sha1_dex);
                }
                if (!sha224_dex.isEmpty()) {
                    task.logMessage(R.string.sign_sha224, sha224_dex);
                }
                if (!sha256_dex.isEmpty()) {
                    task.logMessage(R.string.sign_sha256, sha256_dex);
                }
                if (!sha384_dex.isEmpty()) {
                    task.logMessage(R.string.sign_sha384, sha384_dex);
                }
                if (!sha512_dex.isEmpty()) {
                    task.logMessage(R.string.sign_sha512, sha512_dex);
                }
                task.logMessage(R.string.text, "");
                task.logMessage(R.string.base64, Base64.encodeToString(ocf, Base64.NO_WRAP));
                task.logMessage(R.string.text, "");
                // baos is cumulative, so this Base64 covers the count byte and every certificate
                // written so far. With two certificates, the first block shows the count plus
                // certificate 1 and the second shows the count plus both.
                task.logMessage(R.string.base64_sign, Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
                task.logMessage(R.string.text, "");
                task.logMessage(R.string.sign_bits, binary_data);
                task.logMessage(R.string.text, "");
                task.logMessage(R.string.public_key, o.getPublicKey().toString());
            }
        } catch (Exception e) {
            // Any exception while building the report, including one from encoding a certificate
            // or reading its fields, is logged with its message and turns into false.
            task.logError(R.string.err_encex, e.getMessage());
            return false;
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

}
