/*
 * Checks at run time whether the running package is signed by one of two allowed certificates. A
 * static initializer builds an allowlist of two SHA-256 fingerprints, written as uppercase hex
 * with no separators. verify reads the package's signing certificates, hashes each one, and
 * succeeds if any hash is in the allowlist. verifyOrExit wraps verify and ends the process when it
 * fails. Every failure path, such as a null context, a lookup error or a hash error, leads to
 * empty or missing digests and so to false.
 */
package com.zenbevio.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SignatureVerifier {
    private static final String TAG = "SignatureVerifier";

    /**
     * 白名单中存放“允许运行的签名 SHA-256 指纹”。
     */
    private static final Set<String> VALID_SIGNATURE_SHA256S = new HashSet<>();
    static {
        VALID_SIGNATURE_SHA256S.add(buildReleaseSignatureSha256());
        VALID_SIGNATURE_SHA256S.add(buildAlternateSignatureSha256());

    }

    private SignatureVerifier() {
    }

    /**
     * Returns true as soon as one certificate matches. With several signers, a single match is
     * enough.
     */
    public static boolean verify(Context context) {
        if (context == null) {
            Log.e(TAG, "verify failed: context is null");
            return false;
        }

        List<String> currentDigests = getCurrentSignatureSha256Digests(context);
        if (currentDigests.isEmpty()) {
            Log.e(TAG, "verify failed: no signature digest found");
            return false;
        }

        for (String digest : currentDigests) {
            if (VALID_SIGNATURE_SHA256S.contains(normalizeDigest(digest))) {
                Log.i(TAG, "signature verify success");
                return true;
            }
        }

        Log.e(TAG, "signature verify failed: " + currentDigests);
        return false;
    }

    /**
     * With an activity, a failure calls finish and then System.exit(0), so no code after this call
     * runs. With a null activity, verify returns false and the process keeps running.
     */
    public static boolean verifyOrExit(Activity activity) {
        boolean success = verify(activity);
        if (!success && activity != null) {
            activity.finish();
            System.exit(0);
        }
        return success;
    }

    /**
     * Never throws. An exception is logged, and the digests collected up to that point are
     * returned, which may be an empty list. A certificate whose hash fails is skipped.
     */
    public static List<String> getCurrentSignatureSha256Digests(Context context) {
        List<String> digests = new ArrayList<>();
        if (context == null) {
            return digests;
        }

        try {
            Signature[] signatures = getSignatures(context);
            if (signatures == null) {
                return digests;
            }

            for (Signature signature : signatures) {
                String digest = sha256(signature.toByteArray());
                if (digest != null) {
                    digests.add(digest);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getCurrentSignatureSha256Digests failed", e);
        }

        return digests;
    }

    private static Signature[] getSignatures(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // From API 28, signingInfo is used. With several signers it returns the current APK
        // signers. With one signer it returns the full certificate history, so an app whose key
        // was rotated still matches an older allowed certificate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            // A null result here becomes an empty digest list in the caller.
            if (packageInfo.signingInfo == null) {
                return null;
            }

            return packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory();
        }

        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return packageInfo.signatures;
    }

    /**
     * Each byte becomes two uppercase hex digits, so a 32-byte hash gives 64 characters. A
     * negative byte is formatted as unsigned, so -1 becomes "FF". Returns null if hashing fails.
     */
    private static String sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(data);
            StringBuilder builder = new StringBuilder(hashBytes.length * 2);
            for (byte hashByte : hashBytes) {
                builder.append(String.format(Locale.US, "%02X", hashByte));
            }
            return builder.toString();
        } catch (Exception e) {
            Log.e(TAG, "sha256 failed", e);
            return null;
        }
    }

    /**
     * Removes colons and spaces and converts to uppercase, so "ab:cd" becomes "ABCD". A null
     * digest becomes an empty string.
     */
    private static String normalizeDigest(String digest) {
        if (digest == null) {
            return "";
        }
        return digest.replace(":", "").replace(" ", "").trim().toUpperCase(Locale.US);
    }

    /**
     * Adds parts in the order of index (i*7)%32, so i=0 gives 0, i=1 gives 7 and i=5 gives 3.
     * Because 7 and 32 share no factor, every index is used exactly once. The result is then
     * normalized.
     */
    private static String buildReleaseSignatureSha256() {
        String[] parts = {"69","E6","50","EC","E4","61","A6","2E","3C","99","A0","8D","B7","05","BF","9D","72","56","17","E7","08","14","9D","DB","A6","8D","6A","F2","01","4F","A0","6F"};
        int slots = 32;
        int step = 7; // 关键：质数步长避免相邻字符对连续下标。
        StringBuilder sha256 = new StringBuilder(slots * 2);
        for (int i = 0; i < slots; i++) {
            sha256.append(parts[(i * step) % slots]);
        }
        return normalizeDigest(sha256.toString());
    }

    /**
     * Built the same way as the release fingerprint, from a different table.
     */
    private static String buildAlternateSignatureSha256() {
        String[] parts = {"60","A0","C2","15","97","0E","94","31","15","76","47","7C","74","F9","B7","52","43","DC","14","AF","A3","5E","4C","53","53","18","68","25","85","8B","ED","10"};
        int slots = 32;
        int step = 7; // 关键：质数步长避免相邻字符对连续下标。
        StringBuilder sha256 = new StringBuilder(slots * 2);
        for (int i = 0; i < slots; i++) {
            sha256.append(parts[(i * step) % slots]);
        }
        return normalizeDigest(sha256.toString());
    }
}
