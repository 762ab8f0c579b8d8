package com.b.c;

import com.android.apksig.ApkSigner;
import com.android.apksig.apk.ApkFormatException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the older apksig's ApkSigner, V1/V2 copy (the obfuscated com.b.c.a_2); hands on
 * to com.android.tools.build:apksig with V3 and V4 off. b() = sign(). a_2.a_3 is the Builder,
 * a_2.b_2 a SignerConfig and a_2.c_2 the SignerConfig.Builder.
 */
public class a_2 {

    private final ApkSigner signer;

    private a_2(ApkSigner signer) {
        this.signer = signer;
    }

    public void b() throws IOException, GeneralSecurityException, com.b.c.a.a_2 {
        try {
            signer.sign();
        } catch (ApkFormatException e) {
            throw new com.b.c.a.a_2(e);
        }
    }

    /** ApkSigner.Builder. */
    public static class a_3 {

        private final ApkSigner.Builder builder;

        public a_3(List<b_2> configs) {
            List<ApkSigner.SignerConfig> list = new ArrayList<>();
            for (b_2 config : configs) {
                list.add(config.config);
            }
            // The current library's builder also supports V3 and V4 signing. Both are switched off
            // here, and this builder has no setters to turn them back on, so only the V1 and V2
            // schemes of the older copy can be applied.
            builder = new ApkSigner.Builder(list).setV3SigningEnabled(false).setV4SigningEnabled(false);
        }

        /** setInputApk */
        public a_3 a(File in) {
            builder.setInputApk(in);
            return this;
        }

        /** setOutputApk */
        public a_3 b(File out) {
            builder.setOutputApk(out);
            return this;
        }

        /** setCreatedBy */
        public a_3 a(String createdBy) {
            builder.setCreatedBy(createdBy);
            return this;
        }

        /** setMinSdkVersion */
        public a_3 a(int minSdk) {
            builder.setMinSdkVersion(minSdk);
            return this;
        }

        /** setV1SigningEnabled */
        public a_3 a(boolean enabled) {
            builder.setV1SigningEnabled(enabled);
            return this;
        }

        /** setV2SigningEnabled */
        public a_3 b(boolean enabled) {
            builder.setV2SigningEnabled(enabled);
            return this;
        }

        public a_2 a() {
            return new a_2(builder.build());
        }
    }

    /** ApkSigner.SignerConfig. */
    public static class b_2 {

        final ApkSigner.SignerConfig config;

        b_2(ApkSigner.SignerConfig config) {
            this.config = config;
        }
    }

    /** SignerConfig.Builder(name, privateKey, certificates). */
    public static class c_2 {

        private final ApkSigner.SignerConfig.Builder builder;

        public c_2(String name, PrivateKey privateKey, List<X509Certificate> certificates) {
            builder = new ApkSigner.SignerConfig.Builder(name, privateKey, certificates);
        }

        public b_2 a() {
            return new b_2(builder.build());
        }
    }
}
