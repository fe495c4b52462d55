package com.bravevex.tasker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.Map;

/** The platform in a WebView at the intent's "path"; gets FCM messages while open. */
public class MainActivity extends Activity {
  static volatile boolean visible;
  static volatile WebView page; // the open page or null
  private WebView web;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient()); // links stay in the app
    setContentView(web);
    page = web;
    open(getIntent());
    // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU), so earlier versions never request
    // it.
    if (!Notif.enabled(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    if (!Notif.batteryFree(this)) startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
  }

  // a tap while open (SINGLE_TOP)
  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); open(i); }

  @Override protected void onResume() { super.onResume(); visible = true; }
  @Override protected void onPause() { visible = false; super.onPause(); }
  /**
   * Clears page only if it is still this activity's view, since a newer activity may have replaced
   * it.
   */
  @Override protected void onDestroy() { if (page == web) page = null; super.onDestroy(); }

  private void open(Intent i) {
    String path = i.getStringExtra("path");
    web.loadUrl(TaskerApp.BASE + (path == null ? "/" : path));
  }

  /** Hands an FCM message to the open page as JSON. */
  static void tell(Map<String, String> d) {
    WebView w = page;
    if (w == null) return;
    // The call is guarded, so a page without window.onPush ignores the message instead of
    // throwing.
    String js = "window.onPush&&window.onPush(" + new JSONObject(d) + ")";
    // post moves the call onto the WebView's thread, because tell may be called from another
    // thread.
    w.post(() -> w.evaluateJavascript(js, null));
  }
}
