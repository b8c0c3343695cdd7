/*
 * Answers two in-app web request paths by fetching from fixed remote hosts: /music/cover proxies a
 * JPEG cover from an allowed content host, and /music/search builds a track search, a genre
 * metrics query or a popular listing. Every input is checked before any network call, and any
 * rejection or failure is thrown as IOException. The body is read fully into memory under a size
 * cap and returned as a no-store WebResourceResponse with the expected MIME type.
 */
package com.zalrolio.online;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class SpcMusicCatalog {
   /**
    * Redirects are turned off, so a response cannot move the request off the checked host; connect
    * times out after 5 s and reads after 8 s.
    */
   private static final OkHttpClient publicClient = new OkHttpClient.Builder()
           .followRedirects(false).followSslRedirects(false)
           .connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build();
   // Content node hosts allowed to serve cover images
   private static final Pattern node = Pattern.compile("audius-(?:content-[0-9]+|figment-[0-9]+-validator-[0-9]+)[.]figment[.]io|audius-[0-9]+[.]staked[.]cloud|audius-discovery-[0-9]+[.]altego[.]net|creatornode[.]audius[.]co|audius-creator-[0-9]+[.]theblueprint[.]xyz|v[.]monophonic[.]digital|val[0-9]+[.]open-audio-validator[.]com|cn[0-9]+[.]mainnet[.]audiusindex[.]org");

   static WebResourceResponse request(Uri spcUri) throws IOException {
      Request request;
      boolean cover = "/music/cover".equals(spcUri.getPath());
      if (cover) {
         String query = spcUri.getQueryParameter("q");
         // The cover URL must be 2 to 400 characters long.
         if (query == null || query.length() < 2 || query.length() > 400) throw new IOException();
         HttpUrl imageUrl = HttpUrl.parse(query);
         // The cover URL must be HTTPS on port 443 with an allowed host, no credentials, no query
         // and no fragment, and a path of /content/, an id of 12 to 96 characters, then a size
         // whose two sides are each 150 or 480, and .jpg.
         if (imageUrl == null || !imageUrl.isHttps() || imageUrl.port() != 443
                 || !node.matcher(imageUrl.host()).matches()
                 || !imageUrl.username().isEmpty() || !imageUrl.password().isEmpty()
                 || imageUrl.query() != null || imageUrl.fragment() != null
                 || !imageUrl.encodedPath().matches("/content/[A-Za-z0-9_-]{12,96}/(150|480)x(150|480)[.]jpg"))
            throw new IOException();
         request = new Request.Builder().url(imageUrl)
                 .header("Cache-Control", "no-store").build();
      } else {
         if (!"/music/search".equals(spcUri.getPath())) throw new IOException();
         HttpUrl.Builder builder = new HttpUrl.Builder()
                 .scheme("https").host("api.audius.co");
         String q = spcUri.getQueryParameter("q");
         String genre = spcUri.getQueryParameter("genre");
         String browse = spcUri.getQueryParameter("browse");
         String offset = spcUri.getQueryParameter("offset");
         // offset defaults to 0 and must be 1 to 9 digits, so it always fits in an int.
         if (offset == null) offset = "0";
         // Exactly one of q, genre and browse must be given
         if (!offset.matches("[0-9]{1,9}")
                 || (q == null ? 0 : 1) + (genre == null ? 0 : 1) + (browse == null ? 0 : 1) != 1)
            throw new IOException();
         // browse=genres asks for genre metrics with limit 100; the offset is still added.
         if ("genres".equals(browse)) builder.addPathSegments("v1/metrics/genres")
                 .addQueryParameter("limit", "100");
         else {
            builder.addPathSegments("v1/tracks/search").addQueryParameter("limit", "40");
            if (q != null) {
               // The raw query may be at most 100 characters and must have at least 2 after
               // trimming, so " a " is rejected.
               if (q.trim().length() < 2 || q.length() > 100) throw new IOException();
               builder.addQueryParameter("query", q.trim());
            } else {
               if (genre != null) {
                  if (genre.trim().isEmpty() || genre.length() > 100) throw new IOException();
                  // Control characters anywhere in the genre are rejected.
                  for (int i = 0; i < genre.length(); i++)
                     if (Character.isISOControl(genre.charAt(i))) throw new IOException();
                  builder.addQueryParameter("genre", genre);
               } else if (!"popular".equals(browse)) throw new IOException();
               builder.addQueryParameter("sort_method", "popular");
            }
         }
         request = new Request.Builder().url(builder.addQueryParameter("offset", offset)
                 .addQueryParameter("app_name", "YOUR_APP_NAME").build())
                 .header("Cache-Control", "no-store").build();
      }
      try (Response response = publicClient.newCall(request).execute()) {
         String mime = cover ? "image/jpeg" : "application/json";
         // The Content-Type only has to start with the MIME type, so "application/json;
         // charset=utf-8" passes.
         if (!response.isSuccessful() || response.body() == null
                 || !response.header("Content-Type", "").startsWith(mime)) throw new IOException();
         // Covers may be at most 512 KiB and JSON at most 1.5 MiB; a larger body throws partway
         // through the read.
         int limit = cover ? 512 * 1024 : 1536 * 1024;
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         try (InputStream input = response.body().byteStream()) {
            byte[] data = new byte[8192];
            for (int n; (n = input.read(data)) != -1; ) {
               if (out.size() + n > limit) throw new IOException();
               out.write(data, 0, n);
            }
         }
         // Covers carry no text encoding, and JSON is declared as UTF-8.
         return new WebResourceResponse(mime, cover ? null : "UTF-8", 200, "OK",
                 Collections.singletonMap("Cache-Control", "no-store"),
                 new ByteArrayInputStream(out.toByteArray()));
      }
   }
}
