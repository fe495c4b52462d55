package com.bravevex.tasker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** FCM token: kept in prefs, registered at the platform. */
public final class Fcm {
  private Fcm() {}

  /**
   * The test server in PlatformStub listens on this same path.
   */
  static final String REGISTER = "/api/fcm/register";

  static SharedPreferences prefs(Context c) { return c.getSharedPreferences("fcm", Context.MODE_PRIVATE); }

  // tasker.base points it elsewhere
  static String base() { return System.getProperty("tasker.base", TaskerApp.BASE); }

  // each start sends the cached token again
  static void initFromCache(Context c) { register(c); }

  static void register(Context c) {
    String token = prefs(c).getString("token", null);
    // Nothing is cached before the first token arrives, so nothing is sent.
    if (token == null) return;
    new Thread(() -> send(token)).start(); // off the main thread
  }

  // A failure is dropped: the token stays cached and is sent again at the next start.
  private static void send(String token) {
    try {
      HttpURLConnection h = (HttpURLConnection) new URL(base() + REGISTER).openConnection();
      h.setDoOutput(true); // POST
      h.getOutputStream().write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes());
      // Reading the response code completes the request; writing the body alone doesn't send it.
      h.getResponseCode(); h.disconnect();
    } catch (IOException ignored) {}
  }
}
