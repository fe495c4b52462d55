package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service, which no registry here serves: the two callbacks
 * that the app overrides. Whoever delivers a token or a message calls them.
 */
public abstract class FirebaseMessagingService extends Service {
  public void onMessageReceived(RemoteMessage msg) {}
  public void onNewToken(String token) {}
  @Override public IBinder onBind(Intent i) { return null; }
}
