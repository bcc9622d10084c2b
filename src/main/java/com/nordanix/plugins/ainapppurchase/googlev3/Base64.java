package com.nordanix.plugins.ainapppurchase.googlev3;

/**
 * Base64 (standard alphabet, '=' padding) decoding of keys and signatures.
 */
public class Base64 {

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
