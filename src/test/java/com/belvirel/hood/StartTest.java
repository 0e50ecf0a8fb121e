/*
 * Checks that starting MainActivity gives a bridge with both plugins registered, and that a status
 * call on a fresh install succeeds and lists no accounts.
 */
package com.belvirel.hood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppHost {
  @Test
  public void launcherStartsTheBridgeWithBothPlugins() throws Exception {
    assertNotNull(activity.getBridge().getPlugin("HoodBiometric"));
    assertNotNull(activity.getBridge().getPlugin("HoodPush"));
    JSONObject answer = call("HoodBiometric", "status", "{}");
    assertTrue(answer.getBoolean("success"));
    assertEquals(0, answer.getJSONObject("data").getJSONArray("accounts").length());
  }
}
