/*
 * Creates the app's notification channels and turns a string map (title, body, tag and flags) into
 * a posted Android notification. On Android 8 and later, channels() must run before show() posts
 * to a channel; TaskerApp calls it when the app starts. show() picks one of five channel ids from
 * the foreground flag, the tag prefix and the ring flag. On older Android, where channels don't
 * exist, show() puts the sound and vibration on the notification itself.
 */
package com.bravevex.tasker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/**
 * تنبيهات النظام — القنوات + بناء/عرض التنبيهات + صوت الرنين.
 */
public final class Notif {
  private Notif() {}

  /* ===================== معرّفات القنوات ===================== */
  static final String RIDES = "tasker_rides_v1";
  static final String ALARM = "tasker_alarm_v1";
  static final String INFO = "tasker_info_v1";
  static final String COLLECTED = "tasker_collected_v1";
  static final String QUIET = "tasker_quiet_v1";

  /**
   * Builds an android.resource URI from the package name and the raw resource id, so the channel
   * plays the sound file bundled with the app.
   */
  static Uri sound(Context c) {
    return Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.tasker_rides);
  }
  static Uri collectedSound(Context c) {
    return Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.collected_new_ride);
  }

  static void channels(Context c) {
    // Channels exist only from API 26; below that, show() attaches sound and vibration to each
    // notification instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    AudioAttributes rideAttrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    AudioAttributes alarmAttrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    // قناة التوصيلات بصوتها الخاص واهتزازة الرنين
    NotificationChannel ride = new NotificationChannel(RIDES, "🚐 التوصيلات والحركة", NotificationManager.IMPORTANCE_HIGH);
    ride.setDescription("توصيلة جديدة، تغيير، إلغاء، وكروت الحركة 📨");
    ride.setSound(sound(c), rideAttrs);
    // RING_VIB is declared further down but is already set here, because static initializers run
    // before any static method of the class.
    ride.enableVibration(true); ride.setVibrationPattern(RING_VIB);
    ride.enableLights(true); ride.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); ride.setShowBadge(true);
    nm.createNotificationChannel(ride);
    // قناة المنبّهات + الهبوط (تتخطى وضع عدم الإزعاج)
    NotificationChannel alarm = new NotificationChannel(ALARM, "⏰ المنبّهات والهبوط", NotificationManager.IMPORTANCE_HIGH);
    alarm.setSound(sound(c), alarmAttrs); alarm.enableVibration(true); alarm.setVibrationPattern(RING_VIB);
    alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); alarm.setBypassDnd(true);
    nm.createNotificationChannel(alarm);
    NotificationChannel info = new NotificationChannel(INFO, "🔔 تنبيهات عادية", NotificationManager.IMPORTANCE_HIGH);
    info.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(info);
    // الطلب المجمّع (COLLECTED) بصوت إنجليزي "collected new ride"
    NotificationChannel col = new NotificationChannel(COLLECTED, "📥 Collected new ride", NotificationManager.IMPORTANCE_HIGH);
    col.setDescription("الكوليكتور قبل توصيلة جديدة (صوت إنجليزي)");
    col.setSound(collectedSound(c), rideAttrs);
    col.enableVibration(true); col.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(col);
    // قناة صامتة تُستعمل والتطبيق مفتوح
    NotificationChannel q = new NotificationChannel(QUIET, "📱 والتطبيق مفتوح", NotificationManager.IMPORTANCE_DEFAULT);
    // A null sound with vibration off makes this channel silent; show() sends every foreground
    // message here.
    q.setSound(null, null); q.enableVibration(false);
    nm.createNotificationChannel(q);
  }

  // فحص إذن التنبيهات واستثناء تحسين البطارية
  static boolean enabled(Context c) {
    return androidx.core.app.NotificationManagerCompat.from(c).areNotificationsEnabled();
  }
  /**
   * Returns false when the PowerManager service is unavailable.
   */
  static boolean batteryFree(Context c) {
    android.os.PowerManager pm = (android.os.PowerManager) c.getSystemService(Context.POWER_SERVICE);
    return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
  }

  static boolean on(Map<String, String> d, String k) {
    // Only the exact strings "true" or "1" count as on; a missing key or any other value gives
    // false.
    String v = d.get(k); return "true".equals(v) || "1".equals(v);
  }

  /** اهتزازة رنين قوية ~5 ثواني */
  private static final long[] RING_VIB = {0, 600, 200, 600, 200, 600, 200, 1200, 300, 1200};

  /** يبني تنبيه Android (القناة الصحيحة + الصوت + النقر يفتح المنصة) ثم يعرضه */
  static void show(Context c, Map<String, String> d, boolean fg) {
    String title = val(d, "title", "SH.TASKER");
    String body = val(d, "body", "");
    String tag = val(d, "tag", "");
    boolean ring = on(d, "ring");
    boolean office = on(d, "office");
    boolean land = tag.startsWith("alarm") || tag.startsWith("land");
    boolean chat = tag.startsWith("msgr");
    // رسالة مسجات → قناة التوصيلات وتفتح المسجات. مجمّعة (collected) → قناة إنجليزية بصوت مستقل
    boolean collected = tag.startsWith("collected");
    // Checked in this order: foreground, collected, land/alarm, then ring or msgr, otherwise INFO.
    // For example, tag "land_7" with ring="1" in the background goes to ALARM, not RIDES.
    String channel = fg ? QUIET : (collected ? COLLECTED : (land ? ALARM : ((ring || chat) ? RIDES : INFO)));
    Intent open = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("path", chat ? "/?msgr=1" : "/").putExtra("tag", tag);
    // لكل وسم requestCode خاص به، وبلا وسم رقم من الوقت
    int requestCode = tag.isEmpty() ? (int) (System.currentTimeMillis() & 0x0FFFFFFF) : tag.hashCode();
    PendingIntent pi = PendingIntent.getActivity(c, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // الأيقونة الصغيرة في شريط الحالة = ic_stat، والكبيرة = أيقونة التطبيق
    android.graphics.Bitmap big = android.graphics.BitmapFactory.decodeResource(c.getResources(), R.mipmap.ic_launcher);
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, channel)
      .setSmallIcon(R.drawable.ic_stat).setLargeIcon(big).setColor(0xFF0F1B2D)
      .setContentTitle(title).setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(pi)
      .addAction(0, "📂 افتح التاسكر", pi) // زرّ يفتح المنصة مباشرة
      .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory(land ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(fg ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MAX)
      .setWhen(System.currentTimeMillis()).setShowWhen(true);
    // Foreground messages skip this block, so they stay silent on old Android as well.
    if (!fg && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // أندرويد <26: لا قنوات → الصوت + الاهتزازة على التنبيه نفسه
      // التنبيهات العادية بلا صوت رنين — ما عداها يرنّ
      if (!channel.equals(INFO)) b.setSound(collected ? collectedSound(c) : sound(c));
      b.setVibrate(RING_VIB);
    }
    Notification n = b.build();
    // FLAG_INSISTENT repeats the sound until the user acts on it. It is set only for background
    // land/alarm messages whose office flag is off.
    if (land && !office && !fg) n.flags |= Notification.FLAG_INSISTENT; // يرنّ لحد ما الكابتن ينتبه
    // An empty tag is passed as null, so the notification is keyed by the id alone. A
    // SecurityException from notify, for example when notification permission is missing, is
    // dropped so that message handling continues.
    try { androidx.core.app.NotificationManagerCompat.from(c).notify(tag.isEmpty() ? null : tag, requestCode, n); } catch (SecurityException ignored) {}
  }

  /**
   * Returns the default when the key is missing or its value is empty.
   */
  private static String val(Map<String, String> d, String k, String def) { String v = d.get(k); return (v == null || v.isEmpty()) ? def : v; }
}
