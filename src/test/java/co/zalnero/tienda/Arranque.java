/*
 * The start: runs the app on the Robolectric phone and plays a file of actions, one per line, in the
 * page's and the person's part (see README):
 *   mvn -q test -Dtest=Arranque -Dacciones=FILE
 * After each line it prints everything that came of it: the bridge's answers to the page, each URL
 * the WebView loads, each activity the app starts, a prompt that opens, the lock cover showing or
 * hiding, and what the portal (a local HTTP server on the port of server.url, serving files from
 * the working folder) receives. The tests drive the app through the same object.
 */
package co.zalnero.tienda;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import co.zalnero.telefono.LlavesDelTelefono;
import co.zalnero.telefono.WebDelTelefono;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /** The WebView's agent on the requests of the action peticion, before the app touches them. */
    static final String AGENTE_PROPIO = "AgenteDeLaPeticion/1.0";

    static final String CONFIG = "src/main/assets/capacitor.config.json";

    private final List<String> salida = Collections.synchronizedList(new ArrayList<>());
    private boolean imprimir;
    private ActivityController<MainActivity> controlador;
    private MainActivity actividad;
    private HttpServer portal;
    private int llamadas;
    private BiometricPrompt ultimoPrompt;
    private int prompts;
    private boolean cubiertaVisible;

    /** Reads the file named by -Dacciones (with -Dconfig, another capacitor.config.json) and plays it. */
    @Test
    public void arrancar() throws Exception {
        imprimir = true;
        String config = System.getProperty("config");
        encender(config == null ? null : leer(config));
        try {
            for (String linea : Files.readAllLines(new File(System.getProperty("acciones")).toPath())) {
                if (!linea.isBlank()) {
                    System.out.println("> " + linea);
                    correr(linea);
                }
            }
        } finally {
            apagar();
        }
    }

    static String leer(String archivo) throws IOException {
        return new String(Files.readAllBytes(new File(archivo).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The phone's host parts, the portal, and the app started from its launcher, with the app's
     * own capacitor.config.json or, when config is given, that one.
     */
    void encender(String config) throws Exception {
        LlavesDelTelefono.instalar();
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "135.0.7049.100";
        WebDelTelefono.setCurrentWebViewPackage(web);
        WebDelTelefono.avisos = this::avisar;
        ShadowBiometricPrompt.reset();

        JSONObject configuracion = new JSONObject(config != null ? config : leer(CONFIG));
        String servidor = configuracion.getJSONObject("server").getString("url");
        portal = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(servidor).getPort()), 0);
        portal.createContext("/", intercambio -> {
            avisar("portal " + intercambio.getRequestMethod() + " " + intercambio.getRequestURI()
                    + " User-Agent=" + intercambio.getRequestHeaders().get("User-Agent"));
            String ruta = intercambio.getRequestURI().getPath();
            File archivo = new File(ruta.substring(1));
            byte[] cuerpo = ruta.equals("/") ? "<html><body>portal</body></html>".getBytes()
                    : archivo.isFile() ? Files.readAllBytes(archivo.toPath()) : null;
            intercambio.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
            if (cuerpo != null) {
                intercambio.getResponseBody().write(cuerpo);
            }
            intercambio.close();
        });
        portal.start();

        controlador = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        actividad = controlador.get();
        if (config != null) {
            Field campo = BridgeActivity.class.getDeclaredField("config");
            campo.setAccessible(true);
            campo.set(actividad, new CapConfig(actividad.getAssets(), configuracion));
        }
        // A new phone: it has a lock and has not let the app install packages yet.
        shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(false);
        biometria().setCanAuthenticate(true);
        controlador.setup();
        calmar(0);
    }

    private ShadowBiometricManager biometria() {
        return Shadow.extract(actividad.getSystemService(BiometricManager.class));
    }

    void apagar() {
        portal.stop(0);
        controlador.pause().stop().destroy();
    }

    MainActivity actividad() {
        return actividad;
    }

    /** Plays one line and gives back what it printed. */
    List<String> correr(String linea) throws Exception {
        int desde = salida.size();
        String[] partes = linea.trim().split(" ", 2);
        String resto = partes.length > 1 ? partes[1] : "";
        switch (partes[0]) {
            case "huella":
                if (resto.equals("si")) {
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                } else {
                    // The person closes the prompt, as with the back key.
                    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
                }
                calmar(0);
                break;
            case "toca":
                View boton = buscar(actividad.getWindow().getDecorView(), resto);
                if (boton == null) {
                    avisar("no hay nada que diga " + resto);
                } else {
                    boton.performClick();
                }
                calmar(0);
                break;
            case "sin-bloqueo":
                biometria().setCanAuthenticate(false);
                break;
            case "permiso":
                shadowOf(actividad.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "enlace":
                controlador.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(resto)));
                calmar(0);
                break;
            case "fuera":
                controlador.pause().stop();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(resto)));
                controlador.restart().resume();
                calmar(0);
                break;
            case "peticion":
                peticion(resto);
                break;
            default:
                llamar(new JSONObject(linea));
        }
        synchronized (salida) {
            return new ArrayList<>(salida.subList(desde, salida.size()));
        }
    }

    /** The page posts the call through androidBridge, as Capacitor's JS side does. */
    private void llamar(JSONObject mensaje) throws Exception {
        olvidarApks();
        String id = String.valueOf(++llamadas);
        mensaje.put("callbackId", id);
        WebView web = actividad.getBridge().getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge"))
                .postMessage(mensaje.toString());
        // An answer, or a prompt that waits for the person; addListener keeps its call open.
        int antes = prompts;
        boolean escucha = "addListener".equals(mensaje.optString("methodName"));
        calmar(escucha ? 0 : 60_000, () -> respondida(id) || prompts > antes);
    }

    /**
     * Robolectric keeps every APK it has parsed by its path for good; a phone reads the file that
     * actualizar downloads (always to the same path) anew.
     */
    @SuppressWarnings("unchecked")
    private static void olvidarApks() throws Exception {
        Field cache = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
        cache.setAccessible(true);
        ((Map<ApkAssetsCache.Key, Long>) cache.get(null)).keySet()
                .removeIf(llave -> llave.path().contains("/cache/actualizacion/"));
    }

    /** The WebView hands a page request to the app's WebView client. */
    private void peticion(String url) {
        Map<String, String> cabeceras = new TreeMap<>();
        cabeceras.put("Accept", "text/html");
        cabeceras.put("User-Agent", AGENTE_PROPIO);
        WebResourceRequest pedido = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return cabeceras; }
        };
        WebView web = actividad.getBridge().getWebView();
        WebResourceResponse respuesta = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, pedido);
        avisar("respuesta " + (respuesta == null ? "ninguna" : respuesta.getStatusCode()));
    }

    private void calmar(long espera) throws InterruptedException {
        calmar(espera, () -> true);
    }

    /** Runs the main thread until listo holds (or espera ms pass) and nothing new came for 300 ms. */
    private void calmar(long espera, BooleanSupplier listo) throws InterruptedException {
        long fin = System.currentTimeMillis() + espera;
        long quieto = System.currentTimeMillis();
        int vistas = salida.size();
        while (true) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                mirar();
            }
            mirar();
            if (salida.size() != vistas) {
                vistas = salida.size();
                quieto = System.currentTimeMillis();
            }
            long ahora = System.currentTimeMillis();
            if ((listo.getAsBoolean() || ahora > fin) && ahora - quieto > 300) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private boolean respondida(String id) {
        synchronized (salida) {
            return salida.stream().anyMatch(linea -> linea.contains("\"callbackId\":\"" + id + "\""));
        }
    }

    /** Reports what the app did on the main thread since the last look. */
    private void mirar() {
        Intent iniciada;
        while ((iniciada = shadowOf(actividad).getNextStartedActivity()) != null) {
            avisar("abre " + iniciada.getAction() + " " + iniciada.getDataString()
                    + (iniciada.getType() == null ? "" : " " + iniciada.getType())
                    + (iniciada.getFlags() == 0 ? "" : " flags=0x" + Integer.toHexString(iniciada.getFlags())));
        }
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null && prompt != ultimoPrompt) {
            prompts++;
            avisar("pide " + prompt.getTitle());
        }
        ultimoPrompt = prompt;
        View titulo = buscar(actividad.getWindow().getDecorView(), "Desbloquea para entrar");
        boolean visible = titulo != null && titulo.isShown();
        if (cubiertaVisible != visible) {
            avisar(visible ? "cubierta visible" : "cubierta oculta");
        }
        cubiertaVisible = visible;
    }

    private static View buscar(View vista, String texto) {
        if (vista instanceof TextView && texto.contentEquals(((TextView) vista).getText())) {
            return vista;
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View hallada = buscar(((ViewGroup) vista).getChildAt(i), texto);
                if (hallada != null) {
                    return hallada;
                }
            }
        }
        return null;
    }

    private void avisar(String linea) {
        synchronized (salida) {
            salida.add(linea);
            if (imprimir) {
                System.out.println(linea);
            }
        }
    }
}
