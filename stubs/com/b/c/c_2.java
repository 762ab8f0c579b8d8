package com.b.c;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Stands in for the older apksig's ApkVerifier, V1/V2 copy (the obfuscated com.b.c.c_2); hands on
 * to com.android.tools.build:apksig. a() = verify(). c_2.a_2 is the Builder, c_2.e_2 the Result.
 */
public class c_2 {

    private final ApkVerifier verifier;

    private c_2(ApkVerifier verifier) {
        this.verifier = verifier;
    }

    public e_2 a() throws IOException, NoSuchAlgorithmException, com.b.c.a.a_2 {
        try {
            // verify() runs the current apksig, which also checks V3 and later signature blocks
            // that the V1/V2 copy does not know about.
            return new e_2(verifier.verify());
        } catch (ApkFormatException e) {
            throw new com.b.c.a.a_2(e);
        }
    }

    /** ApkVerifier.Builder. */
    public static class a_2 {

        private final ApkVerifier.Builder builder;

        public a_2(File apk) {
            builder = new ApkVerifier.Builder(apk);
        }

        /** setMaxCheckedPlatformVersion */
        public a_2 a(int maxSdk) {
            builder.setMaxCheckedPlatformVersion(maxSdk);
            return this;
        }

        /** setMinCheckedPlatformVersion */
        public a_2 b(int minSdk) {
            builder.setMinCheckedPlatformVersion(minSdk);
            return this;
        }

        public c_2 a() {
            return new c_2(builder.build());
        }
    }

    /** ApkVerifier.Result. */
    public static class e_2 {

        private final ApkVerifier.Result result;

        e_2(ApkVerifier.Result result) {
            this.result = result;
        }

        /** getSignerCertificates */
        public List<X509Certificate> b() {
            return result.getSignerCertificates();
        }

        /** isVerifiedUsingV1Scheme */
        public boolean e() {
            return result.isVerifiedUsingV1Scheme();
        }

        /** isVerifiedUsingV2Scheme */
        public boolean f() {
            return result.isVerifiedUsingV2Scheme();
        }
    }
}
