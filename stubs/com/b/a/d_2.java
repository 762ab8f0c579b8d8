package com.b.a;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for apksig's ApkVerifier, V1 to V4 copy (the obfuscated com.b.a.d_2); hands on to
 * com.android.tools.build:apksig. a() = verify(). d_2.b_2 is the Builder, d_2.f the Result (with
 * its per-scheme signer infos) and d_2.e_2 an IssueWithParams.
 */
public class d_2 {

    private final ApkVerifier verifier;

    private d_2(ApkVerifier verifier) {
        this.verifier = verifier;
    }

    public f a() throws IOException, NoSuchAlgorithmException, com.b.c.a.a_2 {
        try {
            return new f(verifier.verify());
        } catch (ApkFormatException e) {
            // A malformed APK is wrapped the same way: the apksig ApkFormatException becomes the
            // cause of com.b.c.a.a_2, where apksig would throw it directly.
            throw new com.b.c.a.a_2(e);
        }
    }

    private static List<e_2> issues(List<ApkVerifier.IssueWithParams> list) {
        List<e_2> result = new ArrayList<>();
        for (ApkVerifier.IssueWithParams issue : list) {
            result.add(new e_2(issue));
        }
        return result;
    }

    /** ApkVerifier.Builder. */
    public static class b_2 {

        private final ApkVerifier.Builder builder;

        public b_2(File apk) {
            builder = new ApkVerifier.Builder(apk);
        }

        /** setMaxCheckedPlatformVersion */
        public b_2 a(int maxSdk) {
            builder.setMaxCheckedPlatformVersion(maxSdk);
            return this;
        }

        /** setMinCheckedPlatformVersion */
        public b_2 b(int minSdk) {
            builder.setMinCheckedPlatformVersion(minSdk);
            return this;
        }

        /** setV4SignatureFile */
        public b_2 a(File idsig) {
            builder.setV4SignatureFile(idsig);
            return this;
        }

        public d_2 a() {
            return new d_2(builder.build());
        }
    }

    /** ApkVerifier.IssueWithParams: toString() gives the readable issue. */
    public static class e_2 {

        private final ApkVerifier.IssueWithParams issue;

        e_2(ApkVerifier.IssueWithParams issue) {
            this.issue = issue;
        }

        @Override
        public String toString() {
            return issue.toString();
        }
    }

    /** ApkVerifier.Result. */
    public static class f {

        private final ApkVerifier.Result result;

        f(ApkVerifier.Result result) {
            this.result = result;
        }

        /** containsErrors */
        public boolean a() {
            return result.containsErrors();
        }

        /** getSignerCertificates */
        public List<X509Certificate> b() {
            return result.getSignerCertificates();
        }

        /** getV1SchemeSigners */
        public List<b_2> d() {
            List<b_2> list = new ArrayList<>();
            for (ApkVerifier.Result.V1SchemeSignerInfo signer : result.getV1SchemeSigners()) {
                list.add(new b_2(signer));
            }
            return list;
        }

        /** getV2SchemeSigners */
        public List<c_2> e() {
            List<c_2> list = new ArrayList<>();
            for (ApkVerifier.Result.V2SchemeSignerInfo signer : result.getV2SchemeSigners()) {
                list.add(new c_2(signer));
            }
            return list;
        }

        /** getV31SchemeSigners */
        public List<d_3> f() {
            return v3(result.getV31SchemeSigners());
        }

        /** getV3SchemeSigners */
        public List<d_3> g() {
            return v3(result.getV3SchemeSigners());
        }

        private static List<d_3> v3(List<ApkVerifier.Result.V3SchemeSignerInfo> signers) {
            List<d_3> list = new ArrayList<>();
            for (ApkVerifier.Result.V3SchemeSignerInfo signer : signers) {
                list.add(new d_3(signer));
            }
            return list;
        }

        /** getV4SchemeSigners */
        public List<e_2> h() {
            List<e_2> list = new ArrayList<>();
            for (ApkVerifier.Result.V4SchemeSignerInfo signer : result.getV4SchemeSigners()) {
                list.add(new e_2(signer));
            }
            return list;
        }

        /** isVerifiedUsingV1Scheme */
        public boolean i() {
            return result.isVerifiedUsingV1Scheme();
        }

        /** isVerifiedUsingV2Scheme */
        public boolean j() {
            return result.isVerifiedUsingV2Scheme();
        }

        /** isVerifiedUsingV31Scheme */
        public boolean k() {
            return result.isVerifiedUsingV31Scheme();
        }

        /** isVerifiedUsingV3Scheme */
        public boolean l() {
            return result.isVerifiedUsingV3Scheme();
        }

        /** isVerifiedUsingV4Scheme */
        public boolean m() {
            return result.isVerifiedUsingV4Scheme();
        }

        /** Result.V1SchemeSignerInfo; c() = getErrors. */
        public static class b_2 {

            private final ApkVerifier.Result.V1SchemeSignerInfo signer;

            b_2(ApkVerifier.Result.V1SchemeSignerInfo signer) {
                this.signer = signer;
            }

            public List<d_2.e_2> c() {
                return issues(signer.getErrors());
            }
        }

        /** Result.V2SchemeSignerInfo; d() = getErrors. */
        public static class c_2 {

            private final ApkVerifier.Result.V2SchemeSignerInfo signer;

            c_2(ApkVerifier.Result.V2SchemeSignerInfo signer) {
                this.signer = signer;
            }

            public List<d_2.e_2> d() {
                return issues(signer.getErrors());
            }
        }

        /** Result.V3SchemeSignerInfo (V3 and V3.1); d() = getErrors. */
        public static class d_3 {

            private final ApkVerifier.Result.V3SchemeSignerInfo signer;

            d_3(ApkVerifier.Result.V3SchemeSignerInfo signer) {
                this.signer = signer;
            }

            public List<d_2.e_2> d() {
                return issues(signer.getErrors());
            }
        }

        /** Result.V4SchemeSignerInfo; b() = getErrors. */
        public static class e_2 {

            private final ApkVerifier.Result.V4SchemeSignerInfo signer;

            e_2(ApkVerifier.Result.V4SchemeSignerInfo signer) {
                this.signer = signer;
            }

            public List<d_2.e_2> b() {
                return issues(signer.getErrors());
            }
        }
    }
}
