/*
 * Stand-in for the device's fingerprint sensor: a shadow of the framework BiometricPrompt that,
 * unlike Robolectric's own, keeps the CryptoObject it was given, so that a run can accept a finger
 * (the callback gets a result carrying that CryptoObject) or cancel the prompt.
 */
package device;

import android.content.res.Resources;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class ShadowFingerprintSensor extends ShadowBiometricPrompt {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  @Override
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    super.authenticate(crypto, cancel, executor, callback);
    ShadowFingerprintSensor.crypto = crypto;
    ShadowFingerprintSensor.executor = executor;
    ShadowFingerprintSensor.callback = callback;
  }

  /** A finger the sensor accepts. */
  public static void accept() {
    BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    executor.execute(() -> callback.onAuthenticationSucceeded(result));
  }

  /** The user cancels the prompt. */
  public static void cancel() {
    authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
      Resources.getSystem().getString(com.android.internal.R.string.biometric_error_user_canceled));
  }
}
