/*
 * Checks that the push plugin's disable call turns Firebase Messaging auto-init off at runtime and
 * records it in Firebase's own preferences.
 */
package com.belvirel.hood;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

public class HoodPushTest extends AppHost {
  @Test
  public void disableTurnsAutoInitOffForGood() throws Exception {
    assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    assertTrue(call("HoodPush", "disable", "{}").getBoolean("success"));
    assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    // The stored false, with true as the fallback, shows the setting was written and outlasts a
    // restart.
    assertFalse(activity.getSharedPreferences("com.google.firebase.messaging", 0).getBoolean("auto_init", true));
  }
}
