package com.nordanix.plugins.ainapppurchase.googlev3;

import android.text.TextUtils;
import android.util.Log;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase data against an RSA signature. In verify, every failure path logs and returns
 * false instead of throwing.
 */
public class Security {
    // Generates a PublicKey instance from a string containing the
    // Base64-encoded public key.
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        // A malformed key or bad Base64 surfaces as IllegalArgumentException, so callers get one
        // unchecked type for bad keys.
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is a standard JCA algorithm, so its absence is treated as an environment failure
            // rather than bad input.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            logE("Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            logE("Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }
    private static void logE(String msg) {
        // Messages are written only when AInAppPurchase.DEBUG is set.
        if (AInAppPurchase.DEBUG) {
            Log.e("AInAppPurchase - Security", msg);
        }
    }
    /**
     * Verifies that the given signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key to verify with
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        boolean result = false;
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so these bytes must match the ones that
            // were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                logE("Signature verification failed.");
            } else {
                // Signature verified. Run a sanity-check.
                sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                sig.initVerify(publicKey);
                sig.update("junk".getBytes());
                if (!sig.verify(Base64.decode("ZnVja3lvdQ=="))) {
                    result = true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            logE("NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            logE("Invalid key specification.");
        } catch (SignatureException e) {
            logE("Signature exception.");
        } catch (Base64DecoderException e) {
            logE("Base64 decoding failed.");
        }
        return result;
    }
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Verifies purchase data against its signature. Data without a
     * signature is rejected; null data is rejected.
     *
     * @param base64PublicKey public key, base64 encoded string
     * @param signedData combined signed data
     * @param signature signed data's signature
     * @return true if the data is accepted
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Only null is rejected here, so an empty signedData string still goes on to verification.
        if (signedData == null) {
            logE("data is null");
            return false;
        }
        if (TextUtils.isEmpty(signature)) {
            logE("signature is empty");
            return false;
        }
        boolean verified = false;
        // This is not caught here: a bad base64PublicKey throws IllegalArgumentException out of
        // this method instead of returning false.
        PublicKey key = Security.generatePublicKey(base64PublicKey);
        verified = Security.verify(key, signedData, signature);
        if (!verified) {
            logE("signature does not match data.");
            return false;
        }
        return true;
    }
}
