/*
 * Produces lowercase hex digests for login secrets. The public hash methods put an MD5 of some
 * inputs inside a SHA-1 of the secret, that MD5 and bindingId. Every digest goes through compute,
 * which joins its arguments with no separator, hashes the bytes and renders them as hex.
 */
package com.TalraNo.Common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash util for cryptography
 */
public class Hasher {

    private static final String TAG = LogUtils.makeLogTag(Hasher.class);

    public static final String SHA_1 = "SHA-1";
    public static final String MD_5 = "MD5";

    public static String hashPassword(String password, String phone, String bindingId) {
        LogUtils.LOGD(TAG, String.format("hashPassword: phone(%s), salt(%s)", phone, bindingId));
        // The inner MD5 takes bindingId then password; the outer SHA-1 takes password, that hex
        // string, then bindingId. Argument order is part of the result, so any reordering yields a
        // different hash.
        return computeSHA1(password, computeMD5(bindingId, password), bindingId);
    }

    public static String hashSMSCode(String smsCode, String phone, String bindingId) {
        LogUtils.LOGD(TAG, String.format("hashSMSCode: phone(%s), salt(%s)", phone, bindingId));
        // Here the inner MD5 takes smsCode before bindingId, the reverse of the order in
        // hashPassword.
        return computeSHA1(smsCode, computeMD5(smsCode, bindingId), bindingId);
    }

    private static String compute(String[] arguments, String algorithm) {
        String args = concat(arguments);
        // Returns null if the platform lacks the algorithm. getBytes uses the platform default
        // charset, so the digest of non-ASCII input depends on that charset.
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            result = representAsHex(md.digest(args.getBytes()));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String computeMD5(String... arguments) {
        return compute(arguments, MD_5);
    }

    public static String computeSHA1(String... arguments) {
        return compute(arguments, SHA_1);
    }

    private static String representAsHex(byte[] input) {
        StringBuilder sb = new StringBuilder();
        // %02x on a Byte treats negative values as unsigned, so each byte becomes exactly two
        // digits: the 16 bytes of MD5 give 32 characters and the 20 bytes of SHA-1 give 40.
        for (byte b : input)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String concat(String... arguments) {
        StringBuilder sb = new StringBuilder();
        // A null argument is appended as the text null rather than skipped.
        for (String str : arguments)
            sb.append(str);
        String result = sb.toString();
        return result;
    }
}
