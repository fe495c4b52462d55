/*
 * Robolectric tests that play FCM delivering tokens and messages to TaskerFcm and the user tapping
 * notifications, then check channels, posted notifications, the URLs the WebView loads and the
 * tokens that reach the PlatformStub over loopback.
 */
package com.bravevex.tasker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
  static PlatformStub platform;
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager nm = app.getSystemService(NotificationManager.class);

  @BeforeClass public static void up() throws Exception {
    // Fcm.base reads this property at each send, so it has to be set before any token goes out.
    platform = new PlatformStub(); System.setProperty("tasker.base", platform.base());
  }

  /** FCM delivers a data message (key, value, ...) to TaskerFcm; returns what it posted. */
  Notification push(String... kv) {
    Map<String, String> d = new HashMap<>();
    // Arguments are read as key, value pairs, so push("tag", "r1", "ring", "true") gives {tag=r1,
    // ring=true}; an odd count throws on kv[i + 1].
    for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
    return push(new RemoteMessage(d, null));
  }
  Notification push(RemoteMessage m) {
    // Clearing first makes get(0) the notification from this message; if the message posts
    // nothing, get(0) throws.
    nm.cancelAll();
    Robolectric.setupService(TaskerFcm.class).onMessageReceived(m);
    return shadowOf(nm).getAllNotifications().get(0);
  }

  /** The user taps the notification: the intent that it starts. */
  static Intent tap(Notification n) throws Exception {
    // Clearing first means the next started activity is the one this send started, not one left
    // from earlier.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    n.contentIntent.send();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * The channels already exist when the test begins, so the application's start made them; the
   * later app.onCreate is a second start.
   */
  @Test public void startCreatesChannelsAndSendsCachedTokenAgain() throws Exception {
    String res = "android.resource://com.bravevex.tasker/";
    NotificationChannel ride = nm.getNotificationChannel(Notif.RIDES), quiet = nm.getNotificationChannel(Notif.QUIET);
    assertEquals(Uri.parse(res + R.raw.tasker_rides), ride.getSound());
    // The first value is the wait before vibrating, then on and off alternate in ms: three 600 ms
    // pulses 200 ms apart, then two 1200 ms pulses after a 300 ms gap.
    assertArrayEquals(new long[]{0, 600, 200, 600, 200, 600, 200, 1200, 300, 1200}, ride.getVibrationPattern());
    assertTrue(nm.getNotificationChannel(Notif.ALARM).canBypassDnd());
    assertNotNull(nm.getNotificationChannel(Notif.INFO));
    assertEquals(Uri.parse(res + R.raw.collected_new_ride), nm.getNotificationChannel(Notif.COLLECTED).getSound());
    assertNull(quiet.getSound());
    assertFalse(quiet.shouldVibrate());

    // commit writes synchronously, so the token is stored before the restart reads it.
    Fcm.prefs(app).edit().putString("token", "cached:1").commit();
    app.onCreate(); // the next start
    // The send runs on a background thread, so poll waits up to 10 seconds for it.
    assertEquals("cached:1", platform.tokens.poll(10, SECONDS));
  }

  @Test public void pushGoesToTheChannelThatItsTagAndFlagsGive() {
    // Only "true" and "1" count as ring here: "yes" falls to INFO, while a msgr tag reaches RIDES
    // with no ring at all.
    assertEquals(Notif.RIDES, push("tag", "r1", "ring", "true").getChannelId());
    assertEquals(Notif.INFO, push("tag", "r2", "ring", "yes").getChannelId());
    assertEquals(Notif.RIDES, push("tag", "msgr5").getChannelId());
    assertEquals(Notif.COLLECTED, push("tag", "collected7", "ring", "1").getChannelId());
    // An empty title is replaced by "SH.TASKER", and a land tag with ring goes to ALARM and is
    // insistent.
    Notification land = push("tag", "land3", "ring", "1", "title", "");
    assertEquals(Notif.ALARM, land.getChannelId());
    assertNotEquals(0, land.flags & Notification.FLAG_INSISTENT);
    assertEquals("SH.TASKER", land.extras.getString(Notification.EXTRA_TITLE));
    // office puts an alarm on ALARM but without the insistent flag.
    Notification office = push("tag", "alarm9", "office", "1");
    assertEquals(Notif.ALARM, office.getChannelId());
    assertEquals(0, office.flags & Notification.FLAG_INSISTENT);
    // notification-only message
    Notification plain = push(new RemoteMessage(new HashMap<>(), new RemoteMessage.Notification("Ride", "At 9")));
    assertEquals(Notif.RIDES, plain.getChannelId());
    assertEquals("Ride", plain.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("At 9", plain.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void pushWhileAppIsOpenIsQuietAndReachesThePage() {
    // setup leaves the activity resumed, so it is visible and its WebView is MainActivity.page.
    try (ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup()) {
      Notification n = push("tag", "land1", "body", "landed");
      assertEquals(Notif.QUIET, n.getChannelId());
      assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
      // The page update is posted to the main looper and only runs when the looper idles.
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(MainActivity.page).getLastEvaluatedJavascript();
      assertTrue(js, js.contains("\"body\":\"landed\""));
    }
    // After close, onPause clears visible and onDestroy clears page, so the same tag is loud
    // again.
    assertEquals(Notif.ALARM, push("tag", "land1").getChannelId());
  }

  @Test public void newTokenIsKeptAndSentToThePlatform() throws Exception {
    Robolectric.setupService(TaskerFcm.class).onNewToken("tok:2");
    assertEquals("tok:2", Fcm.prefs(app).getString("token", null));
    assertEquals("tok:2", platform.tokens.poll(10, SECONDS));
  }

  @Test public void tapOpensThePlatformAtItsPath() throws Exception {
    Intent msgr = tap(push("tag", "msgr1"));
    try (ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class, msgr).setup()) {
      // The tap on tag msgr1 carries the path "/?msgr=1", which is appended to BASE.
      assertEquals(TaskerApp.BASE + "/?msgr=1", shadowOf(MainActivity.page).getLastLoadedUrl());
      // newIntent reaches onNewIntent, which loads the new tap's path in the same WebView; a
      // ride's tap gives "/".
      a.newIntent(tap(push("tag", "r1", "ring", "1")));
      assertEquals(TaskerApp.BASE + "/", shadowOf(MainActivity.page).getLastLoadedUrl());
    }
  }

  @Test public void startAsksForNotificationsAndBatteryExemptionOnlyWhenMissing() {
    // Robolectric's default leaves the app without battery exemption, so this run expects both
    // requests.
    shadowOf(nm).setNotificationsEnabled(false);
    try (ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup()) {
      assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a.get()).getLastRequestedPermission().requestedPermissions);
      Intent battery = shadowOf(a.get()).getNextStartedActivity();
      assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
      assertEquals("package:com.bravevex.tasker", battery.getDataString());
    }
    shadowOf(app).clearNextStartedActivities(); // the permission request's own intent
    shadowOf(nm).setNotificationsEnabled(true);
    // With notifications enabled and the package exempt, neither request should be made.
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.bravevex.tasker", true);
    try (ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup()) {
      assertNull(shadowOf(a.get()).getLastRequestedPermission());
      assertNull(shadowOf(a.get()).getNextStartedActivity());
    }
  }
}
