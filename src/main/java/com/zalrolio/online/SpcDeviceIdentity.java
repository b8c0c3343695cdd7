/*
 * The device identity sent with the Google account at login: the SHA-256 of the Android id and
 * the package name, in 64 lowercase hex digits. Without an Android id, a random id kept in the
 * app's private preferences takes its place.
 */
package com.zalrolio.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class SpcDeviceIdentity {
    private SpcDeviceIdentity() {}

    static String get(Context context) throws Exception {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            SharedPreferences preferences = context.getSharedPreferences("spc_device", Context.MODE_PRIVATE);
            id = preferences.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("id", id).apply();
            }
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((id + "|" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(64);
        for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
