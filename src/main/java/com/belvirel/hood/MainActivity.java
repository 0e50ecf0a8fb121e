/*
 * Registers both plugins with the Capacitor bridge before super.onCreate, which builds the bridge
 * that loads them.
 */
package com.belvirel.hood;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(HoodBiometricPlugin.class);
    registerPlugin(HoodPushPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
