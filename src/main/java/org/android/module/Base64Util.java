/*
 * Encodes and decodes Base64 with NO_WRAP, so encoded output has no line breaks.
 */
package org.android.module;

import android.util.Base64;

public class Base64Util {

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
