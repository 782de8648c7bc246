/* Installing a newer version downloaded from the portal, and each way it is refused. */
package co.zalnero.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Each test gets a new phone from Arranque that has not yet allowed the app to install packages,
 * with the portal on localhost:8765 serving files by their path from the working folder.
 */
public class ActualizarTest extends EnElTelefono {

    /**
     * Path of the file on disk and also of its portal URL, since the portal drops the leading
     * slash and reads the file from the working folder.
     */
    private static final String NUEVA = "target/actualizacion/nueva.apk";

    /**
     * Lowercase hex SHA-256 of the file's bytes, two digits per byte, so byte 0x0a becomes "0a";
     * the app is given this as the digest to expect.
     */
    private static String sha256(String archivo) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(archivo)))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Options are JSON with single quotes, which org.json accepts.
     */
    private JSONObject actualizar(String archivo, String sha256) throws Exception {
        return zalnero("actualizar", "{url:'http://localhost:8765/" + archivo + "',sha256:'" + sha256 + "'}");
    }

    @Test
    public void pidePermisoYLuegoInstalaLaVersionNueva() throws Exception {
        String nueva = "{pluginId:'ZalneRo',methodName:'actualizar',options:"
                + "{url:'http://localhost:8765/" + NUEVA + "',sha256:'" + sha256(NUEVA) + "'}}";
        // While installs are not yet allowed, the app opens the unknown-sources settings for its
        // own package and answers with estado permiso.
        List<String> permiso = telefono.correr(nueva);
        assertEquals("abre android.settings.MANAGE_UNKNOWN_APP_SOURCES package:co.zalnero.tienda", permiso.get(0));
        assertEquals("permiso", respuesta(permiso, "actualizar").getJSONObject("data").getString("estado"));

        telefono.correr("permiso");
        // The listener must be added before the retry, or no actualizacion event would be printed.
        telefono.correr("{pluginId:'ZalneRo',methodName:'addListener',options:{eventName:'actualizacion'}}");
        List<String> lineas = telefono.correr(nueva);
        // The first line naming addListener in this round is a progress event, and it reports 512
        // × 1024 = 524288 bytes against the file's full size.
        JSONObject avance = respuesta(lineas, "addListener").getJSONObject("data");
        assertEquals(512 * 1024, avance.getLong("bajados"));
        assertEquals(Files.size(Paths.get(NUEVA)), avance.getLong("total"));
        // The APK is handed to the installer through the app's FileProvider with flags 0x1,
        // Intent.FLAG_GRANT_READ_URI_PERMISSION.
        assertTrue(lineas.contains("abre android.intent.action.VIEW content://co.zalnero.tienda.fileprovider/"
                + "actualizacion/nueva.apk application/vnd.android.package-archive flags=0x1"));
        assertEquals("instalando", respuesta(lineas, "actualizar").getJSONObject("data").getString("estado"));
    }

    @Test
    public void rechazaLoQueNoEsUnaVersionNuevaDeEstaApp() throws Exception {
        // A missing sha256 or a non-http URL is refused as DATOS even before install permission is
        // given.
        assertEquals("DATOS", codigo(zalnero("actualizar", "{url:'http://localhost:8765/" + NUEVA + "'}")));
        assertEquals("DATOS", codigo(zalnero("actualizar",
                "{url:'ftp://localhost/" + NUEVA + "',sha256:'" + sha256(NUEVA) + "'}")));
        // With the permission granted, each case below gets as far as the download.
        telefono.correr("permiso");
        // The file arrives, but its digest differs from the one given.
        assertEquals("NO_COINCIDE", codigo(actualizar(NUEVA, sha256("pom.xml"))));
        assertEquals("OTRA_APP", codigo(actualizar("pom.xml", sha256("pom.xml"))));
        // The digest matches, but the file is expected to count as no newer than the installed
        // app.
        assertEquals("AL_DIA", codigo(actualizar("target/app.ap_", sha256("target/app.ap_"))));
        // The portal answers 404 for a missing file.
        assertEquals("NO_BAJO", codigo(actualizar("no/esta.apk", sha256(NUEVA))));
    }
}
