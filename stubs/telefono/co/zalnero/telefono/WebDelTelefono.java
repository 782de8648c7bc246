/*
 * The phone's WebView as far as the start and the tests need it: Robolectric's ShadowWebView, which
 * runs no page, plus a report of each URL the app tells it to load and of each answer the bridge
 * hands to the page through window.Capacitor.fromNative (ShadowWebView keeps only the last one).
 */
package co.zalnero.telefono;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebDelTelefono extends ShadowWebView {

    private static final String RESPUESTA = "window.Capacitor.fromNative(";

    /** Where the reports go; the start sets it. */
    public static volatile Consumer<String> avisos = linea -> {};

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        avisos.accept("carga " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> alTerminar) {
        super.evaluateJavascript(script, alTerminar);
        if (script.startsWith(RESPUESTA) && script.endsWith(")")) {
            avisos.accept(script.substring(RESPUESTA.length(), script.length() - 1));
        }
    }
}
