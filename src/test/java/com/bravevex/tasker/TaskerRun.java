/*
 * Plays the README's run of the app from system properties and prints each step. "messages" names
 * a file of JSON lines, "token" is an optional token to deliver first, and "open" chooses whether
 * the page is open while messages arrive. After the messages, it taps every posted notification in
 * turn and reports where each one leads. Last, it waits for the platform stub to receive the
 * token.
 */
package com.bravevex.tasker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** The README's run (not in the normal test run): FCM's and the user's parts played. */
@RunWith(RobolectricTestRunner.class)
public class TaskerRun {
  @Test public void run() throws Exception {
    PlatformStub platform = new PlatformStub();
    System.setProperty("tasker.base", platform.base());
    // With open=true the activity is set up to resumed before any message, so pushes meet a
    // visible page, as in TaskerTest's open-app case.
    ActivityController<MainActivity> open = Boolean.getBoolean("open") ? Robolectric.buildActivity(MainActivity.class).setup() : null;
    TaskerFcm fcm = Robolectric.setupService(TaskerFcm.class);
    String token = System.getProperty("token");
    if (token != null) fcm.onNewToken(token);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
      if (line.isBlank()) continue;
      // A line with a "notification" object becomes a notification-only message with an empty data
      // map; any other line's top-level keys become the data map.
      JSONObject j = new JSONObject(line), n = j.optJSONObject("notification");
      Map<String, String> d = new HashMap<>();
      if (n == null) for (String k : (Iterable<String>) j::keys) d.put(k, j.getString(k));
      fcm.onMessageReceived(new RemoteMessage(d, n == null ? null : new RemoteMessage.Notification(n.optString("title"), n.optString("body"))));
      // Runs the evaluateJavascript that MainActivity.tell posts to the main thread, so the next
      // line can read it.
      shadowOf(Looper.getMainLooper()).idle();
      if (open != null) System.out.println("page told: " + shadowOf(MainActivity.page).getLastEvaluatedJavascript());
    }
    if (open != null) open.close();
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      // Each tap's intent starts a fresh activity, and MainActivity.page is that activity's
      // WebView until try-with-resources closes it.
      try (ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class, TaskerTest.tap(n)).setup()) {
        System.out.printf("%s | %s | %s | insistent=%b | opens %s%n", n.getChannelId(), n.extras.getString(Notification.EXTRA_TITLE),
          n.extras.getString(Notification.EXTRA_TEXT), (n.flags & Notification.FLAG_INSISTENT) != 0, shadowOf(MainActivity.page).getLastLoadedUrl());
      }
    }
    // poll gives null after 10 seconds without a token, which prints "null".
    System.out.println("platform received: " + (token == null ? "no token" : platform.tokens.poll(10, SECONDS)));
  }
}
