/*
 * Runs the app's main Capacitor screen and gates it behind the phone's biometric or PIN check when
 * the user has turned that on. onCreate registers the plugin, swaps in the header-rewriting
 * WebView client, enables WebAuthn when supported, reads the saved lock preference and loads any
 * incoming link, and onNewIntent loads later links. The lifecycle methods share the flags below:
 * onStop records when the app left, onStart relocks after the grace period, and onResume shows the
 * native cover and asks for the check at most once per lock. A successful check hides the cover,
 * and a failed one leaves it up with its button.
 */
package co.zalnero.nativo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

/**
 * Base de la pantalla principal de cada app.
 *
 * Registra el plugin, pone su propio cliente del WebView, habilita WebAuthn cuando el
 * WebView lo soporta, abre los enlaces del mismo servidor y pone encima un candado
 * nativo cuando el usuario pidio entrar con su huella.
 */
public abstract class ActividadZalneRo extends BridgeActivity {

    /**
     * This is 120,000 ms. For example, stopped at elapsedRealtime 500,000 and started at 640,000
     * gives 140,000, which is over the limit, so onStart locks again; started at 600,000 it stays
     * open.
     */
    private static final long GRACIA_MS = 2 * 60 * 1000; // tiempo fuera antes de volver a pedir la huella

    private View cubierta;            // el candado nativo
    private boolean bloqueada;        // hay que pedir la huella antes de entrar
    private boolean pidiendo;         // hay un prompt de huella en curso
    /**
     * Stays true after a failed or cancelled prompt, so later resumes show the cover without
     * reopening the prompt. Only the button or a new lock starts another one.
     */
    private boolean yaPidio;          // al entrar se intenta exactamente una vez
    /**
     * Zero means no stop has been recorded yet, as on the first start, when onCreate has already
     * set the lock.
     */
    private long fueraDesde;          // cuando salio, para la ventana de gracia

    @Override
    public void onCreate(Bundle estado) {
        // Registered before super.onCreate so the bridge it builds includes the plugin.
        registerPlugin(ZalneRoPlugin.class);
        super.onCreate(estado);

        if (abreSobreElBloqueo()) {   // la ventana se muestra sobre la pantalla de bloqueo
            // API 27 and later use the activity method; older versions fall back to the window
            // flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        WebView web = getBridge().getWebView();

        // En lugar del cliente normal usamos uno que manda el agente del WebView
        // en las cabeceras de cada peticion.
        getBridge().setWebViewClient(
                new PaginasConLaMarca(getBridge(), web.getSettings().getUserAgentString()));

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(
                    web.getSettings(), WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }

        // The saved preference is stored in bloqueada before being passed, so a locked start keeps
        // the flag for revisarBloqueo in onResume. With false it clears the flag and hides any
        // cover.
        alCambiarBloqueo(bloqueada = Huella.bloqueoAlAbrir(this));
        // The launching intent may already be a link to the app's own server.
        abrirEnlace(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) { // el telefono ya tenia la app abierta
        super.onNewIntent(intent);
        abrirEnlace(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Usa el reloj que sigue contando con el telefono dormido.
        if (fueraDesde > 0 && SystemClock.elapsedRealtime() - fueraDesde > GRACIA_MS
                && Huella.bloqueoAlAbrir(this)) {
            bloqueada = true;
            yaPidio = false;
        }
        // Reset so the same absence is not counted again on a later start.
        fueraDesde = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        revisarBloqueo();
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieManager.getInstance().flush(); // la sesion queda en disco
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks when the app left view, for the next onStart to measure against.
        fueraDesde = SystemClock.elapsedRealtime();
        CookieManager.getInstance().flush();
    }

    /** Ajusta la pantalla segun haya o no candado. */
    void alCambiarBloqueo(boolean hayCandado) {
        // On API 33 and later the recents thumbnail is blanked while locked. Passing true only
        // changes that; the cover itself is shown by revisarBloqueo on resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(!hayCandado); // sin captura en el cambio de apps
        }
        if (!hayCandado) {
            bloqueada = false;
            quitarCubierta();
        }
    }

    /**
     * Runs on every resume. If the preference was turned off or no authenticator is available any
     * more, the lock is dropped; when the cause is a missing authenticator, the preference is also
     * saved as off so later starts don't lock. Otherwise the cover is shown and the prompt opens
     * once per lock.
     */
    private void revisarBloqueo() {
        if (!bloqueada) {
            return;
        }
        if (!Huella.bloqueoAlAbrir(this) || !Huella.disponible(this)) {
            if (!Huella.disponible(this)) {
                Huella.guardarBloqueoAlAbrir(this, false); // ya no hay como pedirla
            }
            alCambiarBloqueo(false);
            return;
        }
        mostrarCubierta();
        if (!yaPidio) {
            pedirHuella();
        }
    }

    private void pedirHuella() {
        // Prevents a second prompt from repeated taps while one is open.
        if (pidiendo) {
            return;
        }
        pidiendo = true;
        yaPidio = true;
        // Huella delivers these callbacks on the main thread, so they can change the views
        // directly.
        Huella.pedir(this, "Desbloquea para entrar", "Usa tu huella, tu cara o el PIN de este teléfono.",
                new Huella.Resultado() {
                    @Override
                    public void listo() {
                        pidiendo = false;
                        bloqueada = false;
                        quitarCubierta();
                    }

                    @Override
                    public void fallo(boolean cancelado, String porQue) {
                        pidiendo = false; // el candado se queda; el usuario vuelve a tocar
                    }
                });
    }

    /**
     * Builds the cover once and reuses it after that. It is a clickable white full-screen column
     * added over the content with addContentView, and it holds the app icon, a title, a text and
     * an unlock button.
     */
    private void mostrarCubierta() {
        if (cubierta == null) {
            LinearLayout caja = new LinearLayout(this);
            caja.setOrientation(LinearLayout.VERTICAL);
            caja.setGravity(Gravity.CENTER);
            caja.setBackgroundColor(Color.WHITE);
            caja.setClickable(true);   // nada del WebView detras recibe toques
            caja.setFocusable(true);
            int pad = dp(32);
            caja.setPadding(pad, pad, pad, pad);

            ImageView icono = new ImageView(this);
            icono.setImageResource(getApplicationInfo().icon);
            caja.addView(icono, new LinearLayout.LayoutParams(dp(72), dp(72)));

            TextView titulo = new TextView(this);
            titulo.setText("Desbloquea para entrar");
            titulo.setTextColor(Color.rgb(17, 24, 39));
            titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titulo.setGravity(Gravity.CENTER);
            titulo.setPadding(0, dp(20), 0, dp(8));
            caja.addView(titulo);

            TextView bajo = new TextView(this);
            bajo.setText("Pediste que la app te pregunte tu huella, tu cara o el PIN de este teléfono para abrirla.");
            bajo.setTextColor(Color.rgb(75, 85, 99));
            bajo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            bajo.setGravity(Gravity.CENTER);
            bajo.setPadding(0, 0, 0, dp(24));
            caja.addView(bajo);

            Button boton = new Button(this);
            boton.setText("Desbloquear");
            boton.setAllCaps(false);
            boton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            boton.setTextColor(Color.WHITE);
            GradientDrawable fondo = new GradientDrawable();
            fondo.setColor(Color.rgb(12, 68, 124));
            fondo.setCornerRadius(dp(14));
            boton.setBackground(fondo);
            // After a failed or cancelled prompt, this button is the only way to try again.
            boton.setOnClickListener(vista -> pedirHuella());
            caja.addView(boton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

            addContentView(caja, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            cubierta = caja;
        }
        // bringToFront keeps the cover above views added later. While it is up, the WebView's
        // subtree is hidden from accessibility services.
        cubierta.setVisibility(View.VISIBLE);
        cubierta.bringToFront();
        getBridge().getWebView().setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Does nothing to the cover if it was never built, but still restores the WebView's
     * accessibility whenever the bridge exists.
     */
    private void quitarCubierta() {
        if (cubierta != null) {
            cubierta.setVisibility(View.GONE);
        }
        if (getBridge() != null) {
            getBridge().getWebView().setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    /**
     * Converts density-independent units to whole pixels; at a density of 2.0, dp(32) gives 64.
     */
    private int dp(int unidades) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, unidades, getResources().getDisplayMetrics()));
    }

    /**
     * Loads only ACTION_VIEW links whose host matches the server URL's host, ignoring case, and
     * whose scheme matches exactly. With no server URL the base host is null and every link is
     * ignored. A missing base scheme becomes the text null, which matches no real scheme.
     */
    private void abrirEnlace(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        Uri destino = intent.getData();
        Uri base = Uri.parse(getBridge().getServerUrl() == null ? "" : getBridge().getServerUrl());
        if (destino == null || destino.getHost() == null
                || !destino.getHost().equalsIgnoreCase(base.getHost())
                || !String.valueOf(base.getScheme()).equals(destino.getScheme())) {
            return;
        }
        // Posted to the WebView's queue so loadUrl runs after the current work, including when it
        // is called during onCreate.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(destino.toString()));
    }

    /** Si la ventana se muestra sobre la pantalla de bloqueo del telefono. */
    protected abstract boolean abreSobreElBloqueo();
}
