/* Signing a challenge with the phone key, and deleting the key. */
package co.zalnero.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Tests signing with the phone key for activar and entrar, deleting the key, and refusing bad
 * input or a phone with no lock.
 */
public class LlaveTest extends EnElTelefono {

    /**
     * URL-safe base64 with no padding or line breaks, the form in which the app returns
     * clavePublica and firma.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * Checks firma against clavePublica, an X.509-encoded EC key, over the UTF-8 bytes of texto;
     * the app signs desafio and proposito joined by |, so 'abc' and 'activar' give abc|activar.
     */
    private static boolean firmaValida(JSONObject datos, String texto) throws Exception {
        Signature firma = Signature.getInstance("SHA256withECDSA");
        firma.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(datos.getString("clavePublica"), B64))));
        firma.update(texto.getBytes(StandardCharsets.UTF_8));
        return firma.verify(Base64.decode(datos.getString("firma"), B64));
    }

    /**
     * Signing for entrar waits on the fingerprint, so the first call has no answer and the firmar
     * answer comes with the huella line.
     */
    private JSONObject entrar(String huella) throws Exception {
        assertNull(zalnero("firmar", "{desafio:'xyz',proposito:'entrar'}"));
        return respuesta(telefono.correr("huella " + huella), "firmar");
    }

    @Test
    public void activarFirmaYEntrarFirmaConLaMismaLlave() throws Exception {
        // activar signs and answers with no prompt.
        JSONObject activada = zalnero("firmar", "{desafio:'abc',proposito:'activar'}").getJSONObject("data");
        assertTrue(firmaValida(activada, "abc|activar"));
        // info reports the same credencial that activar returned.
        assertEquals(activada.getString("credencial"), zalnero("info", "{}")
                .getJSONObject("data").getJSONObject("huella").getString("credencial"));

        JSONObject entrada = entrar("si").getJSONObject("data");
        assertEquals(activada.getString("credencial"), entrada.getString("credencial"));
        assertTrue(firmaValida(entrada, "xyz|entrar"));
        // A cancelled prompt gives CANCELADO.
        assertEquals("CANCELADO", codigo(entrar("no")));
    }

    @Test
    public void borrarLlaveLaQuita() throws Exception {
        zalnero("firmar", "{desafio:'abc',proposito:'activar'}");
        assertTrue(zalnero("borrarLlave", "{}").getBoolean("success"));
        assertFalse(zalnero("info", "{}").getJSONObject("data").getJSONObject("huella").has("credencial"));
        // Without the key, entrar still waits for the fingerprint, then answers SIN_LLAVE.
        assertEquals("SIN_LLAVE", codigo(entrar("si")));
    }

    @Test
    public void rechazaSinBloqueoOSinDatos() throws Exception {
        // An unknown proposito is refused as DATOS, and entrar on a phone without a lock gives
        // SIN_BLOQUEO.
        assertEquals("DATOS", codigo(zalnero("firmar", "{desafio:'abc',proposito:'otro'}")));
        telefono.correr("sin-bloqueo");
        assertEquals("SIN_BLOQUEO", codigo(zalnero("firmar", "{desafio:'abc',proposito:'entrar'}")));
    }
}
