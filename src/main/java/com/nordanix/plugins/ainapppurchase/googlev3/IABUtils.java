package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading the billing service's answers (API version 3).
 */
public class IABUtils {

    private static final String[] RESPONSE_DESCRIPTIONS = {
        "0:OK",
        "1:User Canceled",
        "2:Service Unavailable",
        "3:Billing Unavailable",
        "4:Item unavailable",
        "5:Developer Error",
        "6:Error",
        "7:Item Already Owned",
        "8:Item not owned"
    };

    public static String getResponseDesc(long code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[(int) code];
        }
        return code + ":Unknown";
    }

    /**
     * RESPONSE_CODE of a bundle, Integer or Long; a missing code means OK (0).
     */
    public static long getResponseCodeFromBundle(Bundle b) {
        Object o = b.get("RESPONSE_CODE");
        return o == null ? 0 : ((Number) o).longValue();
    }

    public static int getResponseCodeFromIntent(Intent i) {
        Bundle extras = i.getExtras();
        return extras == null ? 0 : (int) getResponseCodeFromBundle(extras);
    }

    /**
     * The value under key, or "" when the JSON has none or does not parse.
     */
    public static String getValueFromJSON(String key, String json) {
        try {
            return new JSONObject(json).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    public static String getString(JSONObject json, String key, String def) {
        return json.optString(key, def);
    }

    public static int getInt(JSONObject json, String key, int def) {
        return json.optInt(key, def);
    }
}
