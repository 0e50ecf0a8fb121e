/*
 * Checks the biometric plugin from the web side: enrolling and unlocking each wait on a stubbed
 * finger; status lists accounts; remove drops one. Enroll and unlock return only a callback
 * number, so each test decides when the sensor accepts or cancels before reading the answer.
 */
package com.belvirel.hood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import device.ShadowFingerprintSensor;

import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HoodBiometricTest extends AppHost {
  /**
   * Account ids are fifteen lowercase letters and digits; the refused cases below vary only that.
   */
  private static final String ANA = "ana000000000001", BEN = "ben000000000002";
  /**
   * Credentials are 64 lowercase hex characters, 32 repeats of a two-character pair.
   */
  private static final String ANA_KEY = "a1".repeat(32), BEN_KEY = "b2".repeat(32);
  private static final String FAILED = "No se pudo usar la huella. Entra con contraseña y actívala de nuevo en tu perfil.";

  private int enroll(String accountId, String credential) throws Exception {
    return post("HoodBiometric", "enroll", "{accountId: '" + accountId + "', credential: '" + credential + "', label: 'Casa " + accountId + "'}");
  }

  private int unlock(String accountId) throws Exception {
    return post("HoodBiometric", "unlock", "{accountId: '" + accountId + "'}");
  }

  /** The answer once the open prompt has accepted a finger. */
  private JSONObject finger(int callbackId) throws Exception {
    // Before a finger is accepted the call must have no answer yet.
    assertNull(answer(callbackId));
    ShadowFingerprintSensor.accept();
    return answer(callbackId);
  }

  private String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  private JSONObject status() throws Exception {
    return call("HoodBiometric", "status", "{}").getJSONObject("data");
  }

  @Test
  public void enrolledAccountsAreListedAndUnlockGivesEachItsCredential() throws Exception {
    assertEquals(true, finger(enroll(ANA, ANA_KEY)).getBoolean("success"));
    assertEquals(true, finger(enroll(BEN, BEN_KEY)).getBoolean("success"));
    JSONObject status = status();
    assertEquals(true, status.getBoolean("available"));
    JSONArray accounts = status.getJSONArray("accounts");
    assertEquals(2, accounts.length());
    for (int i = 0; i < 2; i++) {
      String accountId = accounts.getJSONObject(i).getString("accountId");
      assertEquals("Casa " + accountId, accounts.getJSONObject(i).getString("label"));
    }
    assertEquals(ANA_KEY, finger(unlock(ANA)).getJSONObject("data").getString("credential"));
    assertEquals(BEN_KEY, finger(unlock(BEN)).getJSONObject("data").getString("credential"));
  }

  @Test
  public void malformedInputAndUnknownAccountsAreRefused() throws Exception {
    // Uppercase in the account id or in the credential gives the same generic message as an
    // unknown account.
    assertEquals(FAILED, error(answer(enroll("ANA000000000001", ANA_KEY))));
    assertEquals(FAILED, error(answer(enroll(ANA, "A1".repeat(32)))));
    assertEquals(FAILED, error(answer(unlock(BEN))));
    // A short id that was never enrolled makes remove fail with its own message.
    assertEquals("No se pudo desactivar el acceso.", error(call("HoodBiometric", "remove", "{accountId: 'ana'}")));
  }

  @Test
  public void onlyOnePromptRunsAndCancellingRejects() throws Exception {
    finger(enroll(ANA, ANA_KEY));
    // This second enroll opens a prompt and stays pending, so the unlock after it is refused at
    // once.
    int again = enroll(ANA, BEN_KEY);
    assertNull(answer(again));
    assertEquals("Ya hay una lectura de huella en curso.", error(answer(unlock(ANA))));
    // Cancelling answers the pending enroll with the platform's cancel text; a later unlock still
    // returns ANA's first credential.
    ShadowFingerprintSensor.cancel();
    assertEquals("Authentication canceled", error(answer(again)));
    assertEquals(ANA_KEY, finger(unlock(ANA)).getJSONObject("data").getString("credential"));
  }

  @Test
  public void removedOrInvalidatedAccountsAreLeftOut() throws Exception {
    finger(enroll(ANA, ANA_KEY));
    finger(enroll(BEN, BEN_KEY));
    // remove answers straight away, without a finger.
    assertEquals(true, call("HoodBiometric", "remove", "{accountId: '" + ANA + "'}").getBoolean("success"));
    assertEquals(FAILED, error(answer(unlock(ANA))));
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    // Deleting BEN's key under the alias "hood.account." + id makes his entry unusable, so with
    // ANA removed, status lists nobody.
    keys.deleteEntry("hood.account." + BEN);
    assertEquals(0, status().getJSONArray("accounts").length());
  }

  @Test
  public void strongBiometricsAreUnavailableWithoutEnrolledFingers() throws Exception {
    // The shadow sensor now reports that strong authentication is unavailable.
    strongBiometrics(false);
    assertFalse(status().getBoolean("available"));
  }
}
