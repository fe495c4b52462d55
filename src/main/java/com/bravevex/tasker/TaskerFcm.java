package com.bravevex.tasker;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * خدمة FCM: تستقبل الرسالة وتبني تنبيه Android بالقناة المناسبة.
 * لو التطبيق مفتوح تُمرَّر الرسالة أيضاً إلى MainActivity.tell().
 */
public class TaskerFcm extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage msg) {
    Map<String, String> d = msg.getData();
    // Notification-only messages have an empty data map. It is rebuilt from the title and body and
    // forced to ring, with no tag.
    if (d.isEmpty() && msg.getNotification() != null) { // إشعار نظام (مو data) → ابنِه منه
      d = new HashMap<>();
      d.put("title", msg.getNotification().getTitle());
      d.put("body", msg.getNotification().getBody());
      d.put("ring", "1");
    }
    // The visibility flag is read once so that show() and tell() see the same state.
    boolean fg = MainActivity.visible;
    Notif.show(this, d, fg);
    if (fg) MainActivity.tell(d); // التطبيق مفتوح → مرّر الرسالة للواجهة
  }

  @Override
  public void onNewToken(String token) {
    // The token is saved before registering, so register can read it from the prefs.
    Fcm.prefs(this).edit().putString("token", token).apply();
    Fcm.register(this);
  }
}
