/*
 * At startup, creates the notification channels before any message can arrive, then calls
 * Fcm.initFromCache.
 */
package com.bravevex.tasker;

import android.app.Application;

public class TaskerApp extends Application {
  public static final String BASE = "https://app.example";

  @Override public void onCreate() {
    super.onCreate();
    Notif.channels(this);
    Fcm.initFromCache(this);
  }
}
