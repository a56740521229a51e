/*
 * Encrypts and decrypts byte arrays with AES, taking the key from a string's default-charset
 * bytes, and computes an MD5 hex digest of a string. The cipher methods return null on any failure
 * instead of throwing. DataPacker uses toMD5 for its pack signature.
 */
package org.android.module;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {
    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * The key bytes must be 16, 24 or 32 long for AES. Any other length, a wrong key or bad
     * padding ends in the catch and returns null.
     */
    public static byte[] decrypt(byte[] srcBuf, String key) {
        byte[] dstBuf = null;
        try {
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, sksSpec);
            dstBuf = cipher.doFinal(srcBuf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dstBuf;
    }

    public static byte[] encrypt(byte[] srcBuf, String key) {
        byte[] dstBuf = null;
        try {
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            final SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
            dstBuf = cipher.doFinal(srcBuf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dstBuf;
    }


    /**
     * Each digest byte is masked to 0..255 and written as two lowercase hex digits, with a leading
     * 0 below 16. For example, 0x0A becomes 0a, so the result has 32 characters.
     */
    public static String toMD5(String str) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] digest = md.digest(str.getBytes());

            StringBuffer sb = new StringBuffer();

            for (byte b : digest) {
                int digestValue = b & 0xff;
                String hex = Integer.toString(digestValue, 16);
                if (hex.length() == 1) {
                    sb.append("0");
                }

                sb.append(hex);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
