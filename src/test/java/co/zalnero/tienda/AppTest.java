/* The start, info, abrirWeb, links and the WebView's agent. */
package co.zalnero.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import co.zalnero.nativo.PaginasConLaMarca;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Checks the plugins and client set at start, the info payload, which URLs the WebView loads, and
 * the agent the app's requests carry.
 */
public class AppTest extends EnElTelefono {

    /**
     * The bridge's WebView, and shadowOf then exposes its client and its last loaded URL.
     */
    private WebView web() {
        return telefono.actividad().getBridge().getWebView();
    }

    @Test
    public void arrancaConLosPluginsElClienteYElServidor() {
        assertNotNull(telefono.actividad().getBridge().getPlugin("ZalneRo"));
        assertNotNull(telefono.actividad().getBridge().getPlugin("VerificacionZalneRo"));
        assertTrue(shadowOf(web()).getWebViewClient() instanceof PaginasConLaMarca);
        // The start loads server.url from capacitor.config.json, the same value Arranque takes the
        // portal's port from.
        assertEquals("http://localhost:8765", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void infoDiceQuienEsEstaInstalacion() throws Exception {
        JSONObject info = zalnero("info", "{}").getJSONObject("data");
        assertEquals("tienda", info.getString("app"));
        assertEquals("local", info.getString("entorno"));
        assertEquals("android", info.getString("plataforma"));
        assertEquals("1.0 (1)", info.getString("version"));
        assertTrue(info.getString("sistema").startsWith("Android "));
        assertFalse(info.getString("modelo").isEmpty());
        assertFalse(info.getBoolean("avisosDisponibles"));
        assertFalse(info.getBoolean("sobreElBloqueo"));
        assertTrue(info.getBoolean("actualizable"));
        assertTrue(info.getJSONObject("huella").getBoolean("disponible"));
        assertFalse(info.getJSONObject("huella").getBoolean("bloqueoAlAbrir"));
        assertFalse(info.getJSONObject("huella").has("credencial"));
        // Two info calls give the same instalacion, so it is kept rather than made anew on each
        // call.
        assertEquals(info.getString("instalacion"),
                zalnero("info", "{}").getJSONObject("data").getString("instalacion"));
    }

    @Test
    public void abrirWebVaAlServidorOALaUrlDeLaConfig() throws Exception {
        // Only the first output line, the load of the server URL, is compared; later lines such as
        // the bridge's answer are ignored.
        assertEquals(Arrays.asList("carga http://localhost:8765"),
                telefono.correr("{pluginId:'ZalneRo',methodName:'abrirWeb',options:{}}").subList(0, 1));
        // conConfig restarts the phone with a url setting for the plugin, and abrirWeb then loads
        // that URL instead of the server's.
        conConfig("ZalneRo", "url", "http://localhost:8765/portal");
        zalnero("abrirWeb", "{}");
        assertEquals("http://localhost:8765/portal", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void soloAbreEnlacesDelServidor() throws Exception {
        assertEquals(Arrays.asList("carga http://localhost:8765/pedidos/7"),
                telefono.correr("enlace http://localhost:8765/pedidos/7"));
        // Another host gives no output at all, and so does https on the same host and port.
        assertEquals(Arrays.asList(), telefono.correr("enlace http://otro.example/pedidos/7"));
        assertEquals(Arrays.asList(), telefono.correr("enlace https://localhost:8765/pedidos/7"));
    }

    @Test
    public void lasPeticionesLlevanSoloElAgenteDelWebView() throws Exception {
        // The request carries AgenteDeLaPeticion/1.0, but the portal must log the WebView's own
        // agent, and respuesta 200 shows the client gave back the portal's answer.
        String agente = web().getSettings().getUserAgentString();
        assertEquals(Arrays.asList("portal GET / User-Agent=[" + agente + "]", "respuesta 200"),
                telefono.correr("peticion http://localhost:8765/"));
    }
}
