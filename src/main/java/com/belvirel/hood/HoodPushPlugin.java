/*
 * Turns off Firebase Messaging auto-initialization, then resolves at once; nothing here deletes an
 * existing token.
 */
package com.belvirel.hood;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "HoodPush")
public class HoodPushPlugin extends Plugin {
  @PluginMethod
  public void disable(PluginCall call) {
    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    call.resolve();
  }
}
