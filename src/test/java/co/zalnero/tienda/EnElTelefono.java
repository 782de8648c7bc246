/* Base of the tests: each test runs on a new phone set up by the start (Arranque), with the app open. */
package co.zalnero.tienda;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class EnElTelefono {

    Arranque telefono = new Arranque();

    @Before
    public void encender() throws Exception {
        telefono.encender(null);
    }

    @After
    public void apagar() {
        telefono.apagar();
    }

    /** Opens the app again with the app's config plus the given plugin settings. */
    void conConfig(String plugin, String clave, String valor) throws Exception {
        JSONObject config = new JSONObject(Arranque.leer(Arranque.CONFIG));
        config.getJSONObject("plugins").getJSONObject(plugin).put(clave, valor);
        telefono.apagar();
        telefono = new Arranque();
        telefono.encender(config.toString());
    }

    /** The page calls the plugin; gives back the call's answer, or null while a prompt waits. */
    JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        return respuesta(telefono.correr(
                "{pluginId:'" + plugin + "',methodName:'" + metodo + "',options:" + opciones + "}"), metodo);
    }

    static JSONObject respuesta(List<String> lineas, String metodo) throws Exception {
        for (String linea : lineas) {
            if (linea.contains("\"methodName\":\"" + metodo + "\"")) {
                return new JSONObject(linea);
            }
        }
        return null;
    }

    JSONObject zalnero(String metodo, String opciones) throws Exception {
        return llamar("ZalneRo", metodo, opciones);
    }

    static String codigo(JSONObject respuesta) throws Exception {
        return respuesta.getJSONObject("error").optString("code");
    }
}
