/*
 * Checks a pass phrase by hashing it and comparing the lowercase hex result with a fixed digest.
 * The phrase is Base64-encoded, the UTF-8 bytes of that encoded text go through SHA-1, and each
 * digest byte becomes two hex characters.
 */
package com.jalridor.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtil {

    /**
     * Expected SHA1 hex digest of the Base64-encoded pass phrase.
     */
    private static final String KEY = "bf798c289c7b1838eed45176210a2b6d921325d4";

    /**
     * A null argument throws NullPointerException from getBytes, since only encoding and algorithm
     * errors are caught.
     */
    public static boolean isSecretPass(String string) {
        return KEY.equals(getSha1Hash(string));
    }

    private static String getSha1Hash(String string) {
        try {
            String encodedBase64 = Base64.encodeToString(string.getBytes("UTF-8"), Base64.DEFAULT);
            MessageDigest mSha1Digest = MessageDigest.getInstance("SHA1");
            mSha1Digest.reset();
            byte[] bytes = encodedBase64.getBytes("UTF-8");
            mSha1Digest.update(bytes);
            byte[] digest = mSha1Digest.digest();
            String hex;
            String digestStr = "";
            for (byte aDigest : digest) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // which zero-pads each byte: 0x0a gives 266, then "10a", then "0a".
                hex = Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1);
                digestStr += hex;
            }
            return digestStr;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }
        return "";
    }
}
