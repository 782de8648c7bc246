/* The lock on open, signing out, and the lock cover. */
package co.zalnero.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Tests turning the lock on open on and off, how it depends on the phone having a lock, and the
 * cover shown after time away.
 */
public class BloqueoTest extends EnElTelefono {

    /**
     * Turning the setting on or off opens a prompt, so the call has no answer until the huella
     * line gives one.
     */
    private void bloqueo(boolean activo, String huella) throws Exception {
        assertNull(zalnero("bloqueoAlAbrir", "{activo:" + activo + "}"));
        telefono.correr("huella " + huella);
    }

    private boolean bloqueoAlAbrir() throws Exception {
        return zalnero("info", "{}").getJSONObject("data").getJSONObject("huella").getBoolean("bloqueoAlAbrir");
    }

    @Test
    public void seActivaConLaHuellaYSalirLoApaga() throws Exception {
        // Turning it on prints only the fingerprint prompt, because the call waits for the person.
        assertEquals(Arrays.asList("pide Pedir la huella al abrir"),
                telefono.correr("{pluginId:'ZalneRo',methodName:'bloqueoAlAbrir',options:{activo:true}}"));
        assertTrue(respuesta(telefono.correr("huella si"), "bloqueoAlAbrir")
                .getJSONObject("data").getBoolean("activo"));
        assertTrue(bloqueoAlAbrir());
        bloqueo(false, "no");
        // Declining the prompt while turning it off leaves it on.
        assertTrue(bloqueoAlAbrir());
        // salir turns it off with no prompt.
        zalnero("salir", "{}");
        assertFalse(bloqueoAlAbrir());
    }

    @Test
    public void sinBloqueoDelTelefonoNoSeActivaPeroSeApagaSinPreguntar() throws Exception {
        bloqueo(true, "si");
        // BiometricManager now reports it cannot authenticate: turning on fails with SIN_BLOQUEO,
        // and turning off answers at once.
        telefono.correr("sin-bloqueo");
        assertEquals("SIN_BLOQUEO", codigo(zalnero("bloqueoAlAbrir", "{activo:true}")));
        assertFalse(zalnero("bloqueoAlAbrir", "{activo:false}").getJSONObject("data").getBoolean("activo"));
        assertFalse(bloqueoAlAbrir());
    }

    @Test
    public void laCubiertaPideUnaVezYElBotonOtraVez() throws Exception {
        bloqueo(true, "si");
        // 110 s away shows nothing, while 130 s away brings up the prompt and the cover.
        assertEquals(Arrays.asList(), telefono.correr("fuera 110000"));
        assertEquals(Arrays.asList("pide Desbloquea para entrar", "cubierta visible"),
                telefono.correr("fuera 130000"));
        // Cancelling keeps the cover up, and a short absence after that does not prompt again;
        // only the Desbloquear button does.
        assertEquals(Arrays.asList(), telefono.correr("huella no"));
        assertEquals(Arrays.asList(), telefono.correr("fuera 1000"));
        assertEquals(Arrays.asList("pide Desbloquea para entrar"), telefono.correr("toca Desbloquear"));
        assertEquals(Arrays.asList("cubierta oculta"), telefono.correr("huella si"));
    }
}
