/*
 * Holds the AES key that SpcAssets uses for the two data assets, data_download.json and
 * secure_download.json.
 */
package com.zalrolio.online;

import android.content.Context;

import javax.crypto.spec.SecretKeySpec;

public final class SpcDataKey {
    // Placeholder for the 256-bit data key.
    static final byte[] VALUE = new byte[32];

    private SpcDataKey() {}

    public static SecretKeySpec key(Context context) {
        return new SecretKeySpec(VALUE, "AES");
    }
}
