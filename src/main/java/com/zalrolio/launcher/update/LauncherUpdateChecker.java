/*
 * Fetches a remote JSON config on a background thread, decides whether a newer APK is offered, and
 * reports exactly one outcome to the listener. The worker reads the body up to 64 KiB, parses the
 * client_config object and compares its version_code with this build's. It then calls
 * onNoUpdateAvailable, builds an UpdateInfo from validated metadata for onUpdateAvailable, or
 * turns any failure into onError. The callbacks run on the worker thread, not the caller's.
 */
package com.zalrolio.launcher.update;

import android.content.Context;

import com.zalrolio.online.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LauncherUpdateChecker {
    public static void checkForUpdate(Context context, UpdateCheckListener listener) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://config.example/client_config.json");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setUseCaches(false);
                // Redirects are not followed, so a 3xx response fails the status check below and
                // ends in onError.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The size is checked before writing, so a body over 65536 bytes fails
                        // instead of being truncated: with 63000 bytes buffered, a 4096-byte read
                        // gives 67096, which throws.
                        if (output.size() + read > 64 * 1024) {
                            throw new IOException("Config muito grande");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                JSONObject json = new JSONObject(output.toString("UTF-8"));

                JSONObject clientConfig = json.getJSONObject("client_config");
                // A missing version_code becomes 0, which is never above this build's, so it
                // reports no update.
                int versionCode = clientConfig.optInt("version_code", 0);
                if (!clientConfig.optBoolean("apk_update_enabled", false)
                        || versionCode <= BuildConfig.VERSION_CODE) {
                    listener.onNoUpdateAvailable();
                    return;
                }

                // getString throws JSONException when a key is absent, which the outer catch turns
                // into onError.
                String apkUrl = clientConfig.getString("apk_url");
                String expectedSha256 = clientConfig.getString("apk_sha256");
                String versionName = clientConfig.getString("version_name");
                // new URL throws MalformedURLException for an unparsable apk_url; the hash must be
                // exactly 64 hex digits in any case, and the version name must not be blank.
                if (!"https".equalsIgnoreCase(new URL(apkUrl).getProtocol())
                        || !expectedSha256.matches("(?i)[0-9a-f]{64}")
                        || versionName.trim().isEmpty()) {
                    throw new IOException("Metadados do APK invalidos");
                }

                UpdateInfo updateInfo = new UpdateInfo();
                updateInfo.setUpdate(true);
                updateInfo.setVersion(versionName);
                updateInfo.setVersionCode(versionCode);
                updateInfo.setUpdateUrl(apkUrl);
                updateInfo.setSha256(expectedSha256);

                listener.onUpdateAvailable(updateInfo);
            } catch (Exception e) {
                listener.onError(e.toString());
            } finally {
                // Runs on every path, including the early return for no update.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "SpcApkCheck").start();
    }

    public interface UpdateCheckListener {
        void onUpdateAvailable(UpdateInfo updateInfo);
        void onNoUpdateAvailable();
        void onError(String error);
    }
}
