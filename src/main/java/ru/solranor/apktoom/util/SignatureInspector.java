/*
 * Prints the signing certificates of an APK file through an AbstractTask's message, warning and
 * error calls. printCertificates first runs a verifier chosen by SDK level to get a
 * signature-scheme summary and a list of signer certificates. If that list is empty, it falls back
 * to the package manager's archive info, and then to reading every JAR entry and requiring that
 * all entries carry the same certificates. For each certificate it prints X.509 details, a hash
 * code, a CRC32, MessageDigest fingerprints and Base64 forms, and it appends the fingerprint
 * strings to the list that getHashes returns. Digest text follows two boolean preferences that are
 * read once in the constructor.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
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

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.task.AbstractTask;

public class SignatureInspector {

    private Context context;

    /**
     * Loads the paired keys and keys_hash string arrays. If either is null or their lengths
     * differ, both are replaced by empty arrays, so any index j used in the lookup in
     * printCertificates is valid in both.
     */
    public SignatureInspector(Context context) {
        this.context = context;
        keys = context.getResources().getStringArray(R.array.keys);
        keysHash = context.getResources().getStringArray(R.array.keys_hash);
        hashes = new ArrayList<>();
        if ((keys == null) || (keysHash == null) || (keys.length != keysHash.length)) {
            keys = new String[0];
            keysHash = new String[0];
        }
        // The preferences are read only here, so changing them later does not affect an existing
        // instance.
        upperCase = AppSettings.getPrefBoolean(context, "checksum_upper", false);
        separate = AppSettings.getPrefBoolean(context, "checksum_separate", false);
    }

    /**
     * keys[j] is the label shown for a certificate whose CRC32, written as a decimal string,
     * equals keysHash[j].
     */
    private String[] keys, keysHash;
    private boolean upperCase, separate;
    /**
     * This holds a read buffer for reuse. drain takes it out with getAndSet(null) and puts it back
     * when done, so two overlapping drains never share one array: the second one allocates its
     * own.
     */
    private AtomicReference<byte[]> buffer = new AtomicReference<>();
    /**
     * Grows with every printCertificates call. Nothing in this class clears it, so a second call
     * adds its strings after those of the first.
     */
    private List<String> hashes;

    // Reads the stream to the end so that the JAR entry's certificates become available
    private long drain(InputStream in) throws IOException {
        // Takes the cached buffer if one is present; otherwise a new one of
        // Constants.getBufferSize() bytes is created.
        byte[] bytes = buffer.getAndSet(null);
        if (bytes == null) {
            bytes = new byte[Constants.getBufferSize()];
        }
        int count = 0;
        while (true) {
            int read = in.read(bytes, 0, bytes.length);
            if (read == -1) {
                break;
            }
            count += read;
        }
        // Returns the buffer for the next call. The return value is the total number of bytes
        // read.
        buffer.set(bytes);
        return (long) count;
    }

    /**
     * Joins scheme labels with " + " from five boolean calls on data, tested in the fixed order
     * V1, V2, V3, V3.1, V4. If only the first two return true, the result is "V1 + V2". If none is
     * true, or any call throws, the lowercased verify_fail string is returned instead.
     */
    private String describeSchemes(com.b.a.d_2.f data) {
        try {
            List<String> schemes = new ArrayList<>();
            if (data.i()) {
                schemes.add("V1");
            }
            if (data.j()) {
                schemes.add("V2");
            }
            if (data.l()) {
                schemes.add("V3");
            }
            if (data.k()) {
                schemes.add("V3.1");
            }
            if (data.m()) {
                schemes.add("V4");
            }
            if (!schemes.isEmpty()) {
                return AppUtils.join(schemes, " + ");
            }
        } catch (Exception e) {}
        return context.getString(R.string.verify_fail).toLowerCase();
    }

    /**
     * Works the same way as describeSchemes but with only two calls, giving "V1", "V2" or "V1 +
     * V2", and the lowercased verify_fail text otherwise.
     */
    private String describeLegacySchemes(com.b.c.c_2.e_2 data) {
        try {
            List<String> schemes = new ArrayList<>();
            if (data.e()) {
                schemes.add("V1");
            }
            if (data.f()) {
                schemes.add("V2");
            }
            if (!schemes.isEmpty()) {
                return AppUtils.join(schemes, " + ");
            }
        } catch (Exception e) {}
        return context.getString(R.string.verify_fail).toLowerCase();
    }

    /**
     * Hashes arr with the named MessageDigest algorithm and formats the digest as hex. Returns
     * null if the algorithm is unavailable or anything throws; printCertificates skips printing
     * results that are empty after Toaster.safeString.
     */
    private String digestHex(byte[] arr, String algorithm) {
        String hex = null;
        try {
            MessageDigest msgDigest = MessageDigest.getInstance(algorithm);
            msgDigest.update(arr);
            hex = new String(toHex(msgDigest.digest()));
            // The regex matches each two-character pair that is not at the end of the string and
            // appends a colon to it, so "a1b2c3" becomes "a1:b2:c3".
            if (separate) {
                // Separate every byte pair with a colon
                hex = hex.replaceAll("..(?!$)", "$0:");
            }
            // toHex always produces lowercase, so the case preference is applied only here, after
            // the colons are inserted.
            hex = (upperCase ? hex.toUpperCase() : hex.toLowerCase());
        } catch (Exception e) {
            hex = null;
        }
        return hex;
    }

    /**
     * Produces two characters per byte, high nibble first. A nibble from 0 to 9 maps to 48 plus n
     * ('0' to '9'), and from 10 to 15 to 97 plus n minus 10 ('a' to 'f'). For example, byte 0x3C
     * gives '3','c'. Masking with 0xF also handles negative bytes: (byte)-1 >> 4 is -1, and -1 &
     * 0xF is 15, which gives 'f'.
     */
    private char[] toHex(byte[] arr) {
        final int len2 = arr.length;
        int i;
        char[] arr2 = new char[(i = len2 * 2)];
        for (i = 0; i < len2; ++i) {
            arr2[i * 2] = (char)((arr[i] >> 4 & 0xF) + ((arr[i] >> 4 & 0xF) >= 10 ? 97 : 48) + ((arr[i] >> 4 & 0xF) >= 10 ? -10 : 0));
            arr2[i * 2 + 1] = (char)((arr[i] & 0xF) + ((arr[i] & 0xF) >= 10 ? 97 : 48) + ((arr[i] & 0xF) >= 10 ? -10 : 0));
        }
        return arr2;
    }

    /**
     * Parses each Signature's bytes from the package archive info as an X.509 certificate.
     * Signatures that fail to parse are skipped. Any other exception ends the loop and keeps what
     * was collected, so the result may be empty but is never null.
     */
    private Certificate[] loadArchiveCertificates(String apk) {
        List<Certificate> certificates = new ArrayList<>();
        try {
            Signature[] signatures = context.getPackageManager().getPackageArchiveInfo(apk, PackageManager.GET_SIGNATURES).signatures;
            for (int i = 0; i < signatures.length; i++) {
                byte[] signature = signatures[i].toByteArray();
                ByteArrayInputStream stream = new ByteArrayInputStream(signature);
                try {
                    certificates.add((X509Certificate)CertificateFactory.getInstance("X509").generateCertificate(stream));
                } catch (CertificateException e) {}
            }
        } catch (Exception e) {}
        return (Certificate[])certificates.toArray(new Certificate[certificates.size()]);
    }

    /**
     * JarFile exposes an entry's certificates only after its stream has been read to the end,
     * which is why drain runs before getCertificates. Returns null after reporting err_failed_read
     * if reading fails; getCertificates itself gives null for an unsigned entry.
     */
    private Certificate[] collectCertificates(JarFile jar, JarEntry entry, AbstractTask task) {
        Certificate[] certs = null;
        try {
            InputStream in = jar.getInputStream(entry);
            drain(in);
            in.close();
            certs = entry.getCertificates();
        } catch (Exception e) {
            task.error(R.string.err_failed_read, entry.getName(), jar.getName());
        }
        return certs;
    }

    /**
     * Returns the CRC32 of bytes as a value from 0 to 2^32-1 held in a long, or 0 if the update
     * throws.
     */
    private long crc32(byte[] bytes) {
        long crc = 0;
        try {
            Checksum checksum = new CRC32();
            checksum.update(bytes, 0, bytes.length);
            crc = checksum.getValue();
        } catch (Exception e) {}
        return crc;
    }

    public List<String> getHashes() {
        return hashes;
    }

    /**
     * Returns true once every certificate has been printed. Returns false for a missing or
     * unreadable file, a missing manifest, an entry that fails, differing certificates, no
     * certificates, or any exception inside the main try. Exceptions thrown by the verifier step
     * before that try reach the caller.
     */
    public boolean printCertificates(File file, AbstractTask task) throws com.b.c.a.a_2, IOException, NoSuchAlgorithmException {
        Certificate[] certificates = null;
        Certificate[] certs = null;
        if (file.exists() && file.canRead()) {
            ManifestParser manifest = new ManifestParser(file);
            // A minSdkVersion of 0 or less from the manifest is replaced by 1.
            int minSdk = manifest.getMinSdkVersion() > 0 ? manifest.getMinSdkVersion() : 1;
            com.b.a.d_2.f data;
            com.b.c.c_2.e_2 data2;
            String sigScheme;
            List signerCerts;
            // On SDK 21 and newer, the builder receives minSdk, Integer.MAX_VALUE and, if it
            // exists, a sibling file. Older devices take the second branch with the same two
            // numbers and no sibling file.
            if (Build.VERSION.SDK_INT >= 21) {
                com.b.a.d_2.b_2 builder = new com.b.a.d_2.b_2(file);
                builder.b(minSdk);
                builder.a(Integer.MAX_VALUE);
                // The sibling path is the APK path with ".idsig" appended, for example
                // /sdcard/app.apk.idsig. It is passed on only when it is an existing regular file.
                File sigSegment = new File(file.getAbsolutePath() + ".idsig");
                if (sigSegment.isFile()) {
                    builder.a(sigSegment);
                }
                data = builder.a().a();
                // Only when data.a() is true, each entry in the five signer lists is printed as a
                // warning, prefixed with the scheme label V1, V2, V3, V3.1 or V4.
                if (data.a()) {
                    task.message(R.string.text, "");
                    Iterator iterator;
                    for (iterator = data.d().iterator(); iterator.hasNext();) {
                        com.b.a.d_2.f.b_2 signer = (com.b.a.d_2.f.b_2)iterator.next();
                        for (Iterator iterator2 = signer.c().iterator(); iterator2.hasNext();) {
                            com.b.a.d_2.e_2 signature = (com.b.a.d_2.e_2)iterator2.next();
                            task.warning(R.string.text, "V1 - " + signature.toString());
                        }
                    }
                    for (iterator = data.e().iterator(); iterator.hasNext();) {
                        com.b.a.d_2.f.c_2 v2signer = (com.b.a.d_2.f.c_2)iterator.next();
                        for (Iterator iterator2 = v2signer.d().iterator(); iterator2.hasNext();) {
                            com.b.a.d_2.e_2 v2sign = (com.b.a.d_2.e_2)iterator2.next();
                            task.warning(R.string.text, "V2 - " + v2sign.toString());
                        }
                    }
                    for (iterator = data.g().iterator(); iterator.hasNext();) {
                        com.b.a.d_2.f.d_3 v3signer = (com.b.a.d_2.f.d_3)iterator.next();
                        for (Iterator iterator2 = v3signer.d().iterator(); iterator2.hasNext();) {
                            com.b.a.d_2.e_2 v3sign = (com.b.a.d_2.e_2)iterator2.next();
                            task.warning(R.string.text, "V3 - " + v3sign.toString());
                        }
                    }
                    for (iterator = data.f().iterator(); iterator.hasNext();) {
                        com.b.a.d_2.f.d_3 v2signer = (com.b.a.d_2.f.d_3)iterator.next();
                        for (Iterator iterator2 = v2signer.d().iterator(); iterator2.hasNext();) {
                            com.b.a.d_2.e_2 v31sign = (com.b.a.d_2.e_2)iterator2.next();
                            task.warning(R.string.text, "V3.1 - " + v31sign.toString());
                        }
                    }
                    for (iterator = data.h().iterator(); iterator.hasNext();) {
                        com.b.a.d_2.f.e_2 v4signer = (com.b.a.d_2.f.e_2)iterator.next();
                        for (Iterator iterator2 = v4signer.b().iterator(); iterator2.hasNext();) {
                            com.b.a.d_2.e_2 v4sign = (com.b.a.d_2.e_2)iterator2.next();
                            task.warning(R.string.text, "V4 - " + v4sign.toString());
                        }
                    }
                }
                // The scheme text and the signer certificate list are taken whether or not the
                // warnings above were printed.
                sigScheme = describeSchemes(data);
                signerCerts = data.b();
            } else {
                data2 = new com.b.c.c_2.a_2(file).b(minSdk).a(Integer.MAX_VALUE).a().a();
                sigScheme = describeLegacySchemes(data2);
                signerCerts = data2.b();
            }
            String apk = file.getAbsolutePath();
            ByteArrayOutputStream bos;
            DataOutputStream dos;
            JarFile jar = null;
            try {
                // Certificates are looked for in three ways, in order: the verifier's signer list,
                // then the package manager, then the JAR entries. Each later step runs only when
                // the previous one produced none.
                certificates = (X509Certificate[])signerCerts.toArray(new X509Certificate[signerCerts.size()]);
                if ((certificates == null) || (certificates.length == 0)) {
                    certificates = loadArchiveCertificates(apk);
                }
                if ((certificates == null) || (certificates.length == 0)) {
                    // Fall back to collecting the certificates of every JAR entry
                    jar = new JarFile(apk);
                    JarEntry minManifestEntry = jar.getJarEntry("AndroidManifest.xml");
                    if (minManifestEntry == null) {
                        task.error(R.string.err_no_manifest, apk);
                        jar.close();
                        return false;
                    }
                    List<JarEntry> toVerify = new ArrayList<>();
                    // The manifest goes first, so a missing manifest fails before any other entry
                    // is read. Directories and META-INF/ entries are skipped because a JAR's
                    // signature files are not themselves signed entries, and the manifest is
                    // skipped so it is not added twice.
                    toVerify.add(minManifestEntry);
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        JarEntry entry = e.nextElement();
                        if ((entry.isDirectory() || entry.getName().startsWith("META-INF/")) || entry.getName().equals("AndroidManifest.xml")) {
                            continue;
                        }
                        toVerify.add(entry);
                    }
                    for (JarEntry entry : toVerify) {
                        Certificate[] entryCerts = collectCertificates(jar, entry, task);
                        if (entryCerts == null) {
                            task.error(R.string.err_collect_failed, apk);
                            jar.close();
                            return false;
                        } else if (entryCerts.length == 0) {
                            task.error(R.string.err_no_certs, apk, entry.getName());
                            jar.close();
                            return false;
                        }
                        // The first entry's certificates become the reference. Every later entry
                        // must have the same count and contain each reference certificate, in any
                        // order. For example, with reference {A,B}, an entry with {B,A} passes,
                        // while an entry with {A} fails on the count.
                        if (certs == null) {
                            certs = entryCerts;
                        } else {
                            for (int i = 0; i < certs.length; i++) {
                                boolean found = false;
                                for (int j = 0; j < entryCerts.length; j++) {
                                    if ((certs[i] != null) && certs[i].equals(entryCerts[j])) {
                                        found = true;
                                        break;	
                                    }
                                }
                                if (!(found) || certs.length != entryCerts.length) {
                                    task.error(R.string.err_mismatched_certs, entry.getName());
                                    jar.close();
                                    return false;
                                }
                            }
                        }
                    }
                    jar.close();
                    certificates = certs;
                }
                // Reached with an empty or null set only when every source gave nothing; it is
                // reported without arguments.
                if ((certificates == null) || (certificates.length <= 0)) {
                    task.error(R.string.err_no_certs2, (Object[])null);
                    return false;
                }
                if (sigScheme != null) {
                    task.message(R.string.text, "");
                    task.message(R.string.signature_scheme, sigScheme);
                }
                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                // bos collects the certificate count as one byte (the low eight bits of the int),
                // then each certificate as an int length followed by its encoded bytes. Because
                // base64_sign is printed inside the loop, certificate 2's line also contains
                // certificate 1's bytes.
                dos.write(certificates.length);
                long _crc;
                String _crc32;
                for (int i = 0; i < certificates.length; i++) {
                    Certificate certificate = certificates[i];
                    byte[] bytes = certificate.getEncoded();
                    dos.writeInt(bytes.length);
                    dos.write(bytes);
                    _crc = crc32(bytes);
                    int num = i + 1;
                    String type = certificate.getType();
                    String keyname = "";
                    // The CRC in decimal is compared with each keysHash entry, and the first match
                    // supplies the label. For example, a CRC of 305419896 matches the entry
                    // "305419896".
                    for (int j = 0; j < keysHash.length; j++) {
                        if (String.valueOf(_crc).equals(keysHash[j])) {
                            keyname += (keyname + " (" + keys[j]) + ")";
                            break;
                        }
                    }
                    // Known signing keys, identified by the CRC32 of the encoded certificate
                    if (keyname.isEmpty()) {
                        if (_crc == 1102846014) {
                            keyname += " (Signer One)";
                        } else if (_crc == 2991616040L) {
                            keyname += " (Signer Two)";
                        } else if (_crc == 1771785738) {
                            keyname += " (Signer Three)";
                        } else if (_crc == 1500617967) {
                            keyname += " (Signer Four)";
                        } else if (_crc == 1497745553) {
                            keyname += " (Signer Five)";
                        } else if (_crc == 2183944091L) {
                            keyname += " (Signer Six)";
                        } else if (_crc == 820088916) {
                            keyname += " (Signer Seven)";
                        } else if (_crc == 1786796535) {
                            keyname += " (Signer Eight)";
                        }
                    }
                    // A blank line and a dashed line separate each certificate from the previous
                    // one.
                    if (i > 0) {
                        task.message(R.string.text, "");
                        task.message(R.string.text, "------------------------------");
                    }
                    task.message(R.string.text, "");
                    task.message(R.string.cert_no, num, keyname);
                    task.message(R.string.cert_type, type);
                    // The version, serial, owner, issuer, validity and algorithm lines appear only
                    // for the type "X.509". When the issuer equals the owner, the cert_by_owner
                    // text is shown in place of the issuer.
                    if (type.equals("X.509")) {
                        X509Certificate xcert = (X509Certificate)certificate;
                        task.message(R.string.cert_version, xcert.getVersion());
                        task.message(R.string.cert_sn, String.valueOf(xcert.getSerialNumber()));
                        String owner = xcert.getSubjectDN().getName();
                        String issuer = xcert.getIssuerDN().getName();
                        task.message(R.string.cert_owner, owner);
                        task.message(R.string.cert_issuer, (owner.equals(issuer) ? task.getContext().getString(R.string.cert_by_owner) : issuer));
                        task.message(R.string.cert_validity, df.format(xcert.getNotBefore()), df.format(xcert.getNotAfter()));
                        task.message(R.string.sign_algorithm, xcert.getSigAlgName());
                        task.message(R.string.text, "");
                    }
                    // Certificate.hashCode is computed from the encoded form. It is printed as hex
                    // and as signed decimal, so a hash of -1 is shown as ffffffff (-1).
                    String shash = Integer.toHexString(certificate.hashCode());
                    shash = (upperCase ? shash.toUpperCase() : shash.toLowerCase());
                    String ihash = String.valueOf(certificate.hashCode());
                    task.message(R.string.hash_code, shash + " (" + ihash + ")");
                    // Nine strings are appended per certificate, in this order: "0x" plus the hex
                    // hash, the decimal hash, the CRC hex, then MD5, SHA-1, SHA-224, SHA-256,
                    // SHA-384 and SHA-512.
                    hashes.add("0x" + shash);
                    hashes.add(ihash);
                    // Long.toHexString adds no leading zeros, so a CRC of 255 becomes "ff".
                    _crc32 = Long.toHexString(_crc);
                    _crc32 = (upperCase ? _crc32.toUpperCase() : _crc32.toLowerCase());
                    String _md5 = Toaster.safeString(digestHex(bytes, "MD5"));
                    String _sha1 = Toaster.safeString(digestHex(bytes, "SHA-1"));
                    String _sha224 = Toaster.safeString(digestHex(bytes, "SHA-224"));
                    String _sha256 = Toaster.safeString(digestHex(bytes, "SHA-256"));
                    String _sha384 = Toaster.safeString(digestHex(bytes, "SHA-384"));
                    String _sha512 = Toaster.safeString(digestHex(bytes, "SHA-512"));
                    hashes.add(_crc32);
                    hashes.add(_md5);
                    hashes.add(_sha1);
                    hashes.add(_sha224);
                    hashes.add(_sha256);
                    hashes.add(_sha384);
                    hashes.add(_sha512);
                    // The full encoded certificate as hex, always lowercase and never
                    // colon-separated, whatever the preferences say.
                    String bits = new String(toHex(bytes));
                    task.message(R.string.sign_crc32, _crc32 + " (" + _crc + ")");
                    if (!_md5.isEmpty()) {
                        task.message(R.string.sign_md5, _md5);
                    }
                    if (!_sha1.isEmpty()) {
                        task.message(R.string.sign_sha1, _sha1);
                    }
                    if (!_sha224.isEmpty()) {
                        task.message(R.string.sign_sha224, _sha224);
                    }
                    if (!_sha256.isEmpty()) {
                        task.message(R.string.sign_sha256, _sha256);
                    }
                    if (!_sha384.isEmpty()) {
                        task.message(R.string.sign_sha384, _sha384);
                    }
                    if (!_sha512.isEmpty()) {
                        task.message(R.string.sign_sha512, _sha512);
                    }
                    task.message(R.string.text, "");
                    task.message(R.string.base64, Base64.encodeToString(bytes, Base64.NO_WRAP));
                    task.message(R.string.text, "");
                    task.message(R.string.base64_sign, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
                    task.message(R.string.text, "");
                    task.message(R.string.sign_bits, bits);
                    task.message(R.string.text, "");
                    task.message(R.string.public_key, certificate.getPublicKey().toString());
                }
            } catch (Exception e) {
                task.error(R.string.err_encex, e.getMessage());
                // The JarFile is closed here as well, so an exception thrown during the entry
                // fallback does not leave it open.
                if (jar != null) {
                    try {
                        jar.close();
                    } catch (IOException ignored) {}
                }
                return false;
            }
            try {
                dos.close();
                bos.close();
            } catch (Exception e) {}
            return true;
        }
        // Reached when the file is missing or unreadable. It is reported through message rather
        // than error.
        task.message(R.string.err_not_exists, file.getAbsolutePath());
        return false;
    }

}
