/*
 * Test base that builds MainActivity under Robolectric with Firebase and an in-memory keystore in
 * place, then drives plugins through the bridge's JavaScript interface. post sends a message and
 * returns its callback number. answer runs the loopers and reads the last script the WebView
 * evaluated. call joins the two when an answer comes without further input.
 */
package com.belvirel.hood;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import device.AndroidKeyStoreProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a device with a fingerprint sensor does, and calls it as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
  protected MainActivity activity;
  /**
   * Last callbackId handed out; per test instance, so ids start at 1 in each test.
   */
  private int callbacks;

  @Before
  public void start() {
    // These run before buildActivity, because the activity's onCreate creates the bridge and its
    // WebView.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // Replaces any earlier provider and empties the key map, so no keys carry over between tests.
    AndroidKeyStoreProvider.install();
    // Clears Firebase from the last test and starts it through its init provider, as app startup
    // does.
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.belvirel.hood.firebaseinitprovider");
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Tests start with an enrolled sensor; a test may call strongBiometrics(false) afterwards.
    strongBiometrics(true);
  }

  protected void strongBiometrics(boolean enrolled) {
    ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(enrolled);
  }

  /** Posts a call as the web layer does and gives its callbackId. */
  protected int post(String pluginId, String methodName, String options) throws JSONException {
    JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbacks))
      .put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options));
    ((com.getcapacitor.MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbacks;
  }

  /** The answer that the web layer last got, if it is for the given call, else null. */
  protected JSONObject answer(int callbackId) throws JSONException {
    // Three rounds of idling every looper let work that one looper posts to another finish before
    // the result is read.
    for (int round = 0; round < 3; round++) for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    String script = shadowOf(webView()).getLastEvaluatedJavascript();
    if (script == null) return null;
    // Strips the "window.Capacitor.fromNative(" prefix and the closing parenthesis, leaving the
    // JSON result object.
    JSONObject answer = new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
    // Null when the last answer belongs to another call, as while a prompt for this call is still
    // open.
    return answer.getString("callbackId").equals(String.valueOf(callbackId)) ? answer : null;
  }

  protected JSONObject call(String pluginId, String methodName, String options) throws JSONException {
    return answer(post(pluginId, methodName, options));
  }

  private WebView webView() {
    return activity.getBridge().getWebView();
  }
}
