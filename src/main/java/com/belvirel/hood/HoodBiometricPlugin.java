/*
 * Exposes biometric sign-in to the web layer by keeping one secret credential per account,
 * encrypted with an AES-GCM key that lives in the Android keystore and can only be used after a
 * strong biometric check. `enroll` creates the key when needed, encrypts the credential inside a
 * fingerprint prompt and stores ciphertext, IV and label in private preferences. `unlock` decrypts
 * that ciphertext through the same kind of prompt, and `status` lists the accounts whose key and
 * ciphertext are still usable. `remove` deletes both the key and the stored entries, and only one
 * prompt may run at a time.
 */
package com.belvirel.hood;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "HoodBiometric")
public class HoodBiometricPlugin extends Plugin {
  /**
   * Only read and written on the UI thread, inside `authenticate` and its callbacks, so checking
   * it and setting it do not race.
   */
  private boolean prompting = false;

  /**
   * Each account has three entries here: `<id>.ciphertext`, `<id>.iv` and `<id>.label`.
   */
  private SharedPreferences vault() {
    return getContext().getSharedPreferences("hood-biometric", Context.MODE_PRIVATE);
  }

  private String account(PluginCall call) {
    String accountId = call.getString("accountId", "");
    // Exactly 15 lowercase letters or digits; the empty default fails, so a missing `accountId` is
    // rejected too.
    if (accountId.matches("[a-z0-9]{15}")) return accountId;
    throw new IllegalArgumentException("Cuenta inválida.");
  }

  private String alias(String accountId) {
    return "hood.account." + accountId;
  }

  private KeyStore keys() throws Exception {
    // The Android keystore must be loaded with a null parameter before aliases can be looked up.
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    return store;
  }

  @PluginMethod
  public void status(PluginCall call) {
    BiometricManager manager = BiometricManager.from(getContext());
    boolean available = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    JSArray accounts = new JSArray();
    for (String key : vault().getAll().keySet()) {
      if (!key.endsWith(".label")) continue;
      // Removes the 6-character ".label" suffix, so "abc123def456ghi.label" gives
      // "abc123def456ghi".
      String accountId = key.substring(0, key.length() - 6);
      try {
        if (keys().containsAlias(alias(accountId)) && vault().contains(accountId + ".ciphertext")) {
          SecretKey secret = (SecretKey) keys().getKey(alias(accountId), null);
          Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
          // Initialising the cipher needs no biometric check, but it throws when the key can no
          // longer be used, for example after it was invalidated. Such accounts fall to the empty
          // catch and are left out of the list.
          cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, Base64.decode(vault().getString(accountId + ".iv", ""), Base64.NO_WRAP)));
          JSObject object = new JSObject();
          object.put("accountId", accountId);
          object.put("label", vault().getString(key, "Cuenta"));
          accounts.put(object);
        }
      } catch (Exception ignored) {
      }
    }
    JSObject result = new JSObject();
    result.put("available", available);
    result.put("accounts", accounts);
    call.resolve(result);
  }

  @PluginMethod
  public void enroll(PluginCall call) {
    authenticate(call, true);
  }

  @PluginMethod
  public void unlock(PluginCall call) {
    authenticate(call, false);
  }

  private void authenticate(PluginCall call, boolean enrolling) {
    getActivity().runOnUiThread(() -> {
      // A second `enroll` or `unlock` that arrives while a prompt is open is rejected instead of
      // stacking prompts.
      if (prompting) {
        call.reject("Ya hay una lectura de huella en curso.");
        return;
      }
      try {
        String accountId = account(call);
        if (enrolling) {
          String credential = call.getString("credential", "");
          // Requires exactly 64 lowercase hex characters.
          if (!credential.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Credencial inválida.");
          KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
          // A key is generated only where none is usable, as that replaces the key under the alias
          // and makes older ciphertext for the account undecryptable.
          KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias(accountId), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 means every single use of the key needs a fresh strong biometric
            // check; -1 on older releases has the same per-use effect.
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
          } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
          }
          generator.init(builder.build());
          try {
            Cipher.getInstance("AES/GCM/NoPadding").init(Cipher.ENCRYPT_MODE, keys().getKey(alias(accountId), null));
          } catch (Exception unusable) {
            generator.generateKey();
          }
        }

        SecretKey secret = (SecretKey) keys().getKey(alias(accountId), null);
        if (secret == null) throw new IllegalArgumentException("Activa nuevamente tu huella desde tu perfil.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypt mode gets no IV here; the keystore picks a fresh one, which is read back with
        // `getIV()` after the prompt succeeds.
        if (enrolling) cipher.init(Cipher.ENCRYPT_MODE, secret);
        else {
          String iv = vault().getString(accountId + ".iv", null);
          if (iv == null) throw new IllegalArgumentException("Activa nuevamente tu huella desde tu perfil.");
          cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        }

        prompting = true;
        // `onAuthenticationFailed` is not overridden, so a rejected finger leaves the prompt open.
        // Cancelling or pressing the negative button ends in `onAuthenticationError`.
        BiometricPrompt prompt = new BiometricPrompt(getActivity(), ContextCompat.getMainExecutor(getContext()), new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationError(int code, CharSequence message) {
            prompting = false;
            call.reject(message.toString());
          }

          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            prompting = false;
            try {
              Cipher unlocked = result.getCryptoObject().getCipher();
              if (enrolling) {
                String credential = call.getString("credential");
                byte[] encrypted = unlocked.doFinal(credential.getBytes(StandardCharsets.UTF_8));
                // `commit` writes synchronously and reports failure, which is turned into a
                // rejection below.
                boolean saved = vault().edit()
                  .putString(accountId + ".ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                  .putString(accountId + ".iv", Base64.encodeToString(unlocked.getIV(), Base64.NO_WRAP))
                  .putString(accountId + ".label", call.getString("label", "Cuenta"))
                  .commit();
                if (!saved) throw new IllegalStateException("No se pudo guardar tu acceso.");
                call.resolve();
              } else {
                // A missing ciphertext decodes to an empty array, and the GCM tag check then fails
                // in `doFinal`. That exception falls to the catch and rejects the call.
                byte[] encrypted = Base64.decode(vault().getString(accountId + ".ciphertext", ""), Base64.NO_WRAP);
                JSObject object = new JSObject();
                object.put("credential", new String(unlocked.doFinal(encrypted), StandardCharsets.UTF_8));
                call.resolve(object);
              }
            } catch (Exception error) {
              call.reject("Activa nuevamente tu huella desde tu perfil.");
            }
          }
        });
        // Wrapping the cipher in a `CryptoObject` is what unlocks the keystore key for this one
        // operation once the user authenticates.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
          .setTitle("Residencial Ejemplo")
          .setSubtitle(enrolling ? "Confirma tu huella para activar el acceso" : "Entra con tu huella")
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          .setNegativeButtonText("Usar contraseña")
          .build(), new BiometricPrompt.CryptoObject(cipher));
      } catch (Exception error) {
        // Any exception above, including invalid input or a missing key or IV, ends here with this
        // single message; the specific messages thrown earlier never reach the caller.
        prompting = false;
        call.reject("No se pudo usar la huella. Entra con contraseña y actívala de nuevo en tu perfil.");
      }
    });
  }

  @PluginMethod
  public void remove(PluginCall call) {
    try {
      String accountId = account(call);
      keys().deleteEntry(alias(accountId));
      vault().edit()
        .remove(accountId + ".ciphertext")
        .remove(accountId + ".iv")
        .remove(accountId + ".label")
        .commit();
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo desactivar el acceso.");
    }
  }
}
