/*
 * Connects the web layer to Android through a Capacitor plugin, where every method ends by
 * resolving or rejecting its own PluginCall. info gathers identity, version and capability flags,
 * and reuses actualizable and instalacion, which other paths also rely on. actualizar checks its
 * inputs on the calling thread, then downloads on a worker thread through bajar. It verifies the
 * hash, the package name and the version code before handing the file to the system installer.
 * firmar, bloqueoAlAbrir and salir run Huella prompts on the UI thread, and cambiarBloqueo is the
 * one place that both stores the lock preference and notifies the activity.
 */
package co.zalnero.nativo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Los puentes que la app usa para hablar con el teléfono:
 *
 * - info: le dice a la versión web quién es esta instalación, qué versión
 *   es, si puede avisarle y si se actualiza desde adentro.
 *
 * - actualizar: baja la versión nueva, verifica que los bytes sean los
 *   que se publicaron (sha256) y se los entrega al instalador de Android.
 *
 * - firmar, borrarLlave: usan la llave de este teléfono.
 *
 * - bloqueoAlAbrir, salir: prenden o apagan el pedido de huella al abrir.
 *
 * - abrirWeb: lleva la pantalla al portal.
 */
@CapacitorPlugin(name = "ZalneRo")
public class ZalneRoPlugin extends Plugin {

    /**
     * Name of the private preferences file and the key that holds the install id; only instalacion
     * reads or writes them.
     */
    private static final String PREFERENCIAS = "zalnero";
    private static final String CLAVE_INSTALACION = "instalacion";

    /**
     * Builds a fresh snapshot on every call with nothing cached, so actualizable and
     * avisosDisponibles always reflect the running build. Missing config values come back as empty
     * strings, not absent keys.
     */
    @PluginMethod
    public void info(PluginCall call) {
        Context contexto = getContext();
        JSObject resultado = new JSObject();
        resultado.put("app", getConfig().getString("app", ""));
        resultado.put("entorno", getConfig().getString("entorno", ""));
        resultado.put("plataforma", "android");
        resultado.put("instalacion", instalacion(contexto));
        resultado.put("version", version(contexto));
        // trim drops the stray space when one of the two Build fields is empty, e.g. "" plus "
        // Pixel" becomes "Pixel".
        resultado.put("modelo", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        resultado.put("sistema", "Android " + Build.VERSION.RELEASE);
        resultado.put("avisosDisponibles", firebaseConfigurado(contexto));
        // Reports false whenever the hosting activity is not an ActividadZalneRo, so the cast
        // below never runs on another type.
        resultado.put("sobreElBloqueo",
                getActivity() instanceof ActividadZalneRo
                        && ((ActividadZalneRo) getActivity()).abreSobreElBloqueo());
        JSObject huella = new JSObject();
        huella.put("disponible", Huella.disponible(contexto));
        huella.put("bloqueoAlAbrir", Huella.bloqueoAlAbrir(contexto));
        String credencial = LlaveDelTelefono.credencialSiHay();
        // The key is added only when a credential exists, so the web must treat an absent
        // "credencial" as no key rather than expect null.
        if (credencial != null) huella.put("credencial", credencial);
        resultado.put("huella", huella);
        resultado.put("actualizable", actualizable(contexto));
        call.resolve(resultado);
    }

    // La web pasa de dónde se baja la versión nueva y su sha256. Solo se
    // cambia a versiones mayores que la instalada.
    @PluginMethod
    public void actualizar(PluginCall call) {
        Context contexto = getContext();
        String url = call.getString("url", "");
        // Lowercasing lets an uppercase hex digest from the web still equal the lowercase string
        // that bajar returns. A missing value becomes "" and fails the 64-character check below.
        String sha256 = call.getString("sha256", "").toLowerCase(Locale.ROOT);
        // HTTP solo se acepta si la propia app dice que es local; en
        // cualquier otro entorno solo entra lo que viaja por HTTPS.
        boolean local = "local".equals(getConfig().getString("entorno", ""));
        if (!(url.startsWith("https://") || (local && url.startsWith("http://")))
                || !sha256.matches("[0-9a-f]{64}")) {
            call.reject("Faltan los datos de la versión nueva", "DATOS");
            return;
        }
        if (!actualizable(contexto)) {
            call.reject("Esta app se actualiza desde su tienda", "NO_DISPONIBLE");
            return;
        }
        // Desde Android 8, el permiso es por app: si falta, se abre la
        // pantalla donde se autoriza a esta app para instalar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !contexto.getPackageManager().canRequestPackageInstalls()) {
            Intent permiso = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + contexto.getPackageName()));
            getActivity().runOnUiThread(() -> getActivity().startActivity(permiso));
            JSObject pedido = new JSObject();
            pedido.put("estado", "permiso");
            call.resolve(pedido);
            return;
        }
        // Se baja en otro hilo, a la carpeta privada de la app.
        new Thread(() -> {
            // The same cache path is reused on every attempt, and FileOutputStream truncates it,
            // so an older download never mixes with a new one.
            File carpeta = new File(contexto.getCacheDir(), "actualizacion");
            File apk = new File(carpeta, "nueva.apk");
            try {
                // A failure to create the folder is thrown so that the catch below reports it as
                // NO_BAJO.
                if (!carpeta.isDirectory() && !carpeta.mkdirs()) {
                    throw new IllegalStateException("sin carpeta");
                }
                String recibido = bajar(url, apk);
                // Todo lo que no sea la versión pedida se borra antes de
                // intentar instalarlo.
                if (!recibido.equals(sha256)) {
                    apk.delete();
                    call.reject("La versión bajada no es la publicada", "NO_COINCIDE");
                    return;
                }
                PackageManager paquetes = contexto.getPackageManager();
                // getPackageArchiveInfo returns null when the bytes cannot be parsed as a package,
                // and that case is rejected together with a foreign package name.
                PackageInfo nuevo = paquetes.getPackageArchiveInfo(apk.getPath(), 0);
                if (nuevo == null || !contexto.getPackageName().equals(nuevo.packageName)) {
                    apk.delete();
                    call.reject("Ese archivo no es de esta app", "OTRA_APP");
                    return;
                }
                PackageInfo instalado = paquetes.getPackageInfo(contexto.getPackageName(), 0);
                // The new code must be strictly greater than the installed one. An equal code
                // counts as already up to date, which also blocks reinstalling the same build.
                if (codigo(nuevo) <= codigo(instalado)) {
                    apk.delete();
                    call.reject("Ya tienes esta versión", "AL_DIA");
                    return;
                }
                // The authority has to match a FileProvider declared for this package. Otherwise
                // getUriForFile throws, and the catch deletes the file and rejects with NO_BAJO.
                Uri uri = FileProvider.getUriForFile(
                        contexto, contexto.getPackageName() + ".fileprovider", apk);
                // The read grant lets the installer open the private cache file through the
                // content URI without any file-system access.
                Intent instalar = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().runOnUiThread(() -> getActivity().startActivity(instalar));
                JSObject listo = new JSObject();
                listo.put("estado", "instalando");
                call.resolve(listo);
            } catch (Exception e) {
                // Any exception, including timeouts and non-200 responses from bajar, removes a
                // partial file so a truncated package is never left behind.
                apk.delete();
                call.reject("No se pudo bajar la versión nueva", "NO_BAJO", e);
            }
        }).start();
    }

    // Baja la versión nueva y devuelve su sha256. Avisa el avance así la
    // web mueve la barra.
    private String bajar(String url, File destino) throws Exception {
        // Any status other than 200 disconnects and throws before the stream is read, so nothing is
        // written to destino.
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setConnectTimeout(20_000);
        conexion.setReadTimeout(30_000);
        int estado = conexion.getResponseCode();
        if (estado != HttpURLConnection.HTTP_OK) {
            conexion.disconnect();
            throw new IllegalStateException("respuesta " + estado);
        }
        // This is -1 when the server sends no length, and the web receives that value unchanged as
        // total.
        long total = conexion.getContentLengthLong();
        MessageDigest resumen = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long bajados = 0;
        long ultimoAviso = 0;
        try (InputStream desde = conexion.getInputStream();
                OutputStream hasta = new FileOutputStream(destino)) {
            int leido;
            while ((leido = desde.read(buffer)) > 0) {
                hasta.write(buffer, 0, leido);
                resumen.update(buffer, 0, leido);
                bajados += leido;
                // Progress is reported every 512 KiB (524288 bytes). With full 64 KiB reads, the
                // first event fires after the eighth read, when bajados is 524288.
                if (bajados - ultimoAviso >= 512 * 1024) {
                    ultimoAviso = bajados;
                    JSObject avance = new JSObject();
                    avance.put("bajados", bajados);
                    avance.put("total", total);
                    notifyListeners("actualizacion", avance);
                }
            }
        } finally {
            // The connection is disconnected even when the read or write fails, and the exception
            // still propagates to the worker's catch.
            conexion.disconnect();
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, for example 0x0a becomes
        // "0a" and -1 becomes "ff". The 64-character result is what actualizar compares against
        // the requested hash.
        StringBuilder sha = new StringBuilder();
        for (byte octeto : resumen.digest()) {
            sha.append(String.format(Locale.ROOT, "%02x", octeto));
        }
        return sha.toString();
    }

    /**
     * From API 28 the long code includes versionCodeMajor in its upper 32 bits, so a major of 1
     * with code 5 compares as 4294967301. Older systems only have the int code.
     */
    private static long codigo(PackageInfo paquete) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? paquete.getLongVersionCode()
                : paquete.versionCode;
    }

    // Solo se actualiza desde adentro si la compilación pide el permiso
    // de instalar paquetes.
    static boolean actualizable(Context contexto) {
        try {
            PackageInfo paquete = contexto.getPackageManager().getPackageInfo(
                    contexto.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (paquete.requestedPermissions == null) return false;
            for (String permiso : paquete.requestedPermissions) {
                if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permiso)) return true;
            }
        } catch (PackageManager.NameNotFoundException nadie) {
            // el propio proceso siempre existe: no debería pasar
        }
        return false;
    }

    // Firma el desafío con la llave del teléfono: solo salen la firma, la
    // credencial y la clave pública. Entrar pide antes el bloqueo del
    // teléfono (huella, cara o PIN); activar no.
    @PluginMethod
    public void firmar(PluginCall call) {
        String desafio = call.getString("desafio", "");
        String proposito = call.getString("proposito", "");
        // Only "entrar" and "activar" are accepted, and only "entrar" triggers the lock prompt.
        boolean pedirBloqueo = "entrar".equals(proposito);
        if (desafio.isEmpty() || !(pedirBloqueo || "activar".equals(proposito))) {
            call.reject("Faltan datos para firmar", "DATOS");
            return;
        }
        Runnable firmarYa = () -> {
            try {
                // The argument is true only for "activar". A null key pair means nothing was found
                // and maps to SIN_LLAVE, not to an error.
                KeyPair llave = LlaveDelTelefono.obtener(!pedirBloqueo);
                if (llave == null) {
                    call.reject("Este teléfono no tiene la llave", "SIN_LLAVE");
                    return;
                }
                JSObject respuesta = new JSObject();
                respuesta.put("credencial", LlaveDelTelefono.credencial(llave.getPublic()));
                respuesta.put("clavePublica", LlaveDelTelefono.clavePublica(llave.getPublic()));
                respuesta.put("firma", LlaveDelTelefono.firmar(llave.getPrivate(), desafio, proposito));
                call.resolve(respuesta);
            } catch (Exception e) {
                call.reject("No se pudo firmar", "ERROR", e);
            }
        };
        // For "activar" the signature is produced immediately on the plugin's calling thread, with
        // no prompt.
        if (!pedirBloqueo) {
            firmarYa.run();
            return;
        }
        // The availability check happens before any UI is shown, so a phone with no screen lock
        // gets a definite rejection instead of a failed prompt.
        if (!Huella.disponible(getContext())) {
            call.reject("Este teléfono no tiene huella ni bloqueo de pantalla", "SIN_BLOQUEO");
            return;
        }
        // The prompt must start on the UI thread. On success, signing runs from the Huella
        // callback, and a cancel or failure rejects without touching the key.
        getActivity().runOnUiThread(() -> Huella.pedir(getActivity(),
                "Entrar",
                "Usa tu huella, tu cara o el PIN de este teléfono.",
                new Huella.Resultado() {
                    public void listo() { firmarYa.run(); }
                    public void fallo(boolean cancelado, String porQue) {
                        call.reject(porQue, cancelado ? "CANCELADO" : "FALLO");
                    }
                }));
    }

    // Borra la llave del teléfono. No pide la huella.
    @PluginMethod
    public void borrarLlave(PluginCall call) {
        // Any exception from deleting the key is returned to the web as ERROR with the cause
        // attached.
        try {
            LlaveDelTelefono.borrar();
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo borrar la llave", "ERROR", e);
        }
    }

    // Prender o apagar "pedir la huella cada vez que se abra la app".
    // Se confirma primero con la huella actual: quien esté mirando la
    // app puede querer apagarla, pero quien agarra un celular cualquiera
    // que tenga la app abierta, no.
    @PluginMethod
    public void bloqueoAlAbrir(PluginCall call) {
        // Boolean.TRUE.equals turns a null or absent value into false.
        boolean activo = Boolean.TRUE.equals(call.getBoolean("activo", false));
        if (!Huella.disponible(getContext())) {
            if (activo) {
                call.reject("Este teléfono no tiene huella ni bloqueo de pantalla", "SIN_BLOQUEO");
            } else {
                // No hay con qué pedir nada: se apaga sin preguntar.
                cambiarBloqueo(false);
                call.resolve(resultadoBloqueo(false));
            }
            return;
        }
        String titulo = activo ? "Pedir la huella al abrir" : "Dejar de pedir la huella";
        getActivity().runOnUiThread(() -> Huella.pedir(getActivity(), titulo,
                "Usa tu huella, tu cara o el PIN de este teléfono.",
                new Huella.Resultado() {
                    public void listo() {
                        // The preference changes only after a successful prompt, so a cancelled
                        // prompt leaves the earlier setting in place.
                        cambiarBloqueo(activo);
                        call.resolve(resultadoBloqueo(activo));
                    }
                    public void fallo(boolean cancelado, String porQue) {
                        call.reject(porQue, cancelado ? "CANCELADO" : "FALLO");
                    }
                }));
    }

    // Salir de la cuenta apaga el pedido de huella al abrir, sin pedirla.
    @PluginMethod
    public void salir(PluginCall call) {
        // Runs on the UI thread so the call resolves only after cambiarBloqueo has stored the
        // preference and queued the activity update.
        getActivity().runOnUiThread(() -> {
            cambiarBloqueo(false);
            call.resolve();
        });
    }

    // Guarda la preferencia y se la avisa a la actividad.
    private void cambiarBloqueo(boolean activo) {
        // The preference is saved before the activity is told, so the activity's callback sees the
        // new stored value.
        Huella.guardarBloqueoAlAbrir(getContext(), activo);
        if (getActivity() instanceof ActividadZalneRo) {
            ActividadZalneRo actividad = (ActividadZalneRo) getActivity();
            // runOnUiThread runs at once when already on the UI thread, as it is when called from
            // salir or from the prompt callbacks.
            actividad.runOnUiThread(() -> actividad.alCambiarBloqueo(activo));
        }
    }

    private static JSObject resultadoBloqueo(boolean activo) {
        JSObject resultado = new JSObject();
        resultado.put("activo", activo);
        return resultado;
    }

    @PluginMethod
    public void abrirWeb(PluginCall call) {
        // A configured "url" wins over the bridge's server URL. loadUrl must run on the UI thread,
        // and the call resolves without waiting for the page to load.
        String url = getConfig().getString("url", getBridge().getServerUrl());
        getActivity().runOnUiThread(() -> getBridge().getWebView().loadUrl(url));
        call.resolve();
    }

    // El id es uno por instalación: se genera la primera vez que se pide
    // y después se queda quieto.
    private static synchronized String instalacion(Context contexto) {
        SharedPreferences preferencias =
                contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        String id = preferencias.getString(CLAVE_INSTALACION, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferencias.edit().putString(CLAVE_INSTALACION, id).apply();
        }
        return id;
    }

    private static String version(Context contexto) {
        try {
            PackageInfo paquete = contexto.getPackageManager()
                    .getPackageInfo(contexto.getPackageName(), 0);
            long codigo = codigo(paquete);
            // Example result: versionName "1.4" with code 14 gives "1.4 (14)". A null versionName
            // would show up as "null (14)".
            return paquete.versionName + " (" + codigo + ")";
        } catch (PackageManager.NameNotFoundException impensable) {
            return ""; // el propio proceso siempre existe
        }
    }

    // Hay avisos solo si la compilación trae el string google_app_id de
    // Firebase en sus recursos. Se pregunta cada vez, sin guardar la
    // respuesta.
    private static boolean firebaseConfigurado(Context contexto) {
        // getIdentifier returns 0 when no such string resource exists, so the check needs no other
        // code.
        return contexto.getResources().getIdentifier(
                "google_app_id", "string", contexto.getPackageName()) != 0;
    }
}
