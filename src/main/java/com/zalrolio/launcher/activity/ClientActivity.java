/*
 * Shows a lock notice fetched from a remote JSON endpoint. onCreate starts a background thread
 * that downloads the body and parses it. The message field is posted back to the main thread
 * through a Handler, and any network or parse failure shows a fixed default text instead. Back
 * only moves the task behind others, so the screen cannot be left by going back.
 */
package com.zalrolio.launcher.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolio.online.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

public class ClientActivity extends AppCompatActivity {

    private static final String LOCK_URL = "https://client-lock.example";
    private TextView lockMessageText;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);

        lockMessageText = findViewById(R.id.lock_message);
        // Created on the main thread in onCreate, so it posts to the main looper, where the worker
        // thread's UI updates must run.
        handler = new Handler();

        loadLockData();
    }

    private void loadLockData() {
        // The network request runs off the main thread, and its result reaches the view only
        // through handler.
        new Thread(() -> {
            try {
                String lockData = downloadLockData();
                if (lockData != null) {
                    JSONObject jsonResponse = new JSONObject(lockData);
                    // Throws when the field is missing, which falls back to the default message
                    jsonResponse.getBoolean("locked");
                    // The shown text comes from message; the value of locked, true or false, is
                    // never checked.
                    String message = jsonResponse.getString("message");

                    handler.post(() -> updateLockUI(message));
                } else {
                    handler.post(this::showDefaultLockMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(this::showDefaultLockMessage);
            }
        }).start();
    }

    private String downloadLockData() {
        try {
            URL url = new URL(LOCK_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            InputStream inputStream = connection.getInputStream();
            Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name());
            // The \\A delimiter makes the whole stream one token, and an empty body yields an
            // empty string, which JSONObject rejects, leading to the default message.
            scanner.useDelimiter("\\A");
            String result = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Null for any connection failure, and getInputStream throws for HTTP error statuses,
            // so those land here too.
            return null;
        }
    }

    private void updateLockUI(String message) {
        try {
            lockMessageText.setText(message);
        } catch (Exception e) {
            e.printStackTrace();
            showDefaultLockMessage();
        }
    }

    private void showDefaultLockMessage() {
        lockMessageText.setText("Cliente temporariamente desativado. Tente novamente mais tarde.");
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the lock screen stays in
        // place.
        moveTaskToBack(true);
    }
}
