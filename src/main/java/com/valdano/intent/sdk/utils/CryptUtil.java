/*
 * Computes a SHA-256 digest over a string's UTF-8 bytes.
 */
package com.valdano.intent.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtil {

    public byte[] SHA256(String inputString) throws NoSuchAlgorithmException {

        // A fresh digest per call shares no state; null input throws NullPointerException.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(inputString.getBytes(StandardCharsets.UTF_8));
        return messageDigest.digest();
    }

}
