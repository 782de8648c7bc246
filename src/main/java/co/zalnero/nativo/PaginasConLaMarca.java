/*
 * Extends Capacitor's WebView client so that every intercepted request reaches the parent with its
 * User-Agent header replaced by the string given at construction. ConAgente wraps the request,
 * copies its headers once, and forwards every other property to the original.
 */
package co.zalnero.nativo;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * El cliente de Capacitor, pero cada peticion que pasa por aca lleva en sus cabeceras
 * el agente que se le dio al crearlo.
 */
public class PaginasConLaMarca extends BridgeWebViewClient {

    private final String agente;

    public PaginasConLaMarca(Bridge bridge, String agente) {
        super(bridge);
        this.agente = agente;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest peticion) {
        // With no agent the original request passes through unchanged. This runs for each resource
        // the WebView loads, off the main thread.
        return super.shouldInterceptRequest(web, agente == null ? peticion : new ConAgente(peticion, agente));
    }

    /** Copia la peticion, cambia el agente y deja el resto intacto. */
    private static final class ConAgente implements WebResourceRequest {

        private final WebResourceRequest original;
        private final Map<String, String> cabeceras;

        ConAgente(WebResourceRequest original, String agente) {
            this.original = original;
            Map<String, String> copia = new HashMap<>();
            // Null headers yield a map that holds only User-Agent.
            if (original.getRequestHeaders() != null) {
                for (Map.Entry<String, String> cabecera : original.getRequestHeaders().entrySet()) {
                    // Any User-Agent header is dropped first, whatever its letter case, so the
                    // copy ends up with exactly one.
                    if (!"User-Agent".equalsIgnoreCase(cabecera.getKey())) {
                        copia.put(cabecera.getKey(), cabecera.getValue());
                    }
                }
            }
            copia.put("User-Agent", agente);
            this.cabeceras = copia;
        }

        @Override public Uri getUrl() { return original.getUrl(); }
        @Override public boolean isForMainFrame() { return original.isForMainFrame(); }
        @Override public boolean isRedirect() { return original.isRedirect(); }
        @Override public boolean hasGesture() { return original.hasGesture(); }
        @Override public String getMethod() { return original.getMethod(); }
        /**
         * Returns the same rewritten map on every call, built once in the constructor.
         */
        @Override public Map<String, String> getRequestHeaders() { return cabeceras; }
    }
}
