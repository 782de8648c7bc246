/*
 * Wraps androidx biometric support for the app-open lock. It checks whether a biometric or the
 * phone's PIN can be used, keeps the on/off preference in a private SharedPreferences file, and
 * shows the system prompt, reporting the outcome through Resultado on the main thread.
 */
package co.zalnero.nativo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Huella, cara o PIN del telefono como puerta de la app, mediante el prompt nativo
 * de Android.
 *
 * La preferencia se guarda en el telefono, en las preferencias de la app.
 */
final class Huella {

    private static final String PREFERENCIAS = "zalnero";
    private static final String CLAVE_BLOQUEO = "bloqueo_al_abrir";

    /** Huella, cara o el PIN del telefono como respaldo. */
    private static final int AUTENTICADORES =
            BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    private Huella() {}

    /**
     * True only for BIOMETRIC_SUCCESS; any other status, such as no hardware or nothing enrolled,
     * gives false.
     */
    static boolean disponible(Context contexto) {
        return BiometricManager.from(contexto).canAuthenticate(AUTENTICADORES)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Si el usuario pidio que la app le pregunte la huella al abrirla. */
    static boolean bloqueoAlAbrir(Context contexto) {
        // False when the key was never saved.
        return preferencias(contexto).getBoolean(CLAVE_BLOQUEO, false);
    }

    static void guardarBloqueoAlAbrir(Context contexto, boolean valor) {
        // apply writes in the background, so the new value can be read at once but may reach disk
        // later.
        preferencias(contexto).edit().putBoolean(CLAVE_BLOQUEO, valor).apply();
    }

    /** Muestra el prompt y avisa el resultado. */
    static void pedir(FragmentActivity actividad, String titulo, String pie, Resultado resultado) {
        // No negative button is set, because the biometric library rejects one when
        // DEVICE_CREDENTIAL is allowed; the PIN option takes its place.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(titulo)
                .setSubtitle(pie)
                .setAllowedAuthenticators(AUTENTICADORES)
                .build();

        new BiometricPrompt(actividad, ContextCompat.getMainExecutor(actividad),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        resultado.listo();
                    }

                    // Only errors end the prompt through fallo. A single unrecognised attempt
                    // isn't handled here, and the prompt stays open. The three cancel codes count
                    // as cancelled; any other error, such as a lockout, is reported with cancelado
                    // false.
                    @Override
                    public void onAuthenticationError(int codigo, CharSequence mensaje) {
                        boolean cancelado = codigo == BiometricPrompt.ERROR_USER_CANCELED
                                || codigo == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || codigo == BiometricPrompt.ERROR_CANCELED;
                        // String.valueOf turns a null message into the text null.
                        resultado.fallo(cancelado, String.valueOf(mensaje));
                    }
                }).authenticate(info);
    }

    private static SharedPreferences preferencias(Context contexto) {
        return contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    interface Resultado {
        void listo();

        void fallo(boolean cancelado, String mensaje);
    }
}
