/*
 * Decodes Base64 text to a UTF-8 string; invalid input makes Base64.decode throw
 * IllegalArgumentException.
 */
package com.teltaro.vpnproxy.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptoUtils {

    public static String Base64Decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
