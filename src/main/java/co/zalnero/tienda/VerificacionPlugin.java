/*
 * Exposes two Capacitor calls to the web layer. leerImagen decodes a base64 image and runs ML Kit
 * barcode and text recognition on it. certificado fetches a Play Integrity standard token for a
 * caller-supplied request hash. Barcode readers are cached per format mask and the text recognizer
 * is built lazily. The integrity provider is prepared once from the configured cloud project
 * number and reused until a request fails, which clears it. Both calls block their thread while
 * waiting on the underlying tasks, and all cached objects share the plugin's lock.
 */
package co.zalnero.tienda;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

@CapacitorPlugin(name = "VerificacionZalneRo")
public class VerificacionPlugin extends Plugin {

    /**
     * Maps the names callers send in codigos to ML Kit format flags; the flags are distinct bits,
     * so several can be OR-ed into one mask, and nombre maps a detected format back to its name.
     */
    private static final Map<String, Integer> FORMATOS = new HashMap<>();

    static {
        FORMATOS.put("PDF_417", Barcode.FORMAT_PDF417);
        FORMATOS.put("QR_CODE", Barcode.FORMAT_QR_CODE);
        FORMATOS.put("CODE_128", Barcode.FORMAT_CODE_128);
        FORMATOS.put("CODE_39", Barcode.FORMAT_CODE_39);
        FORMATOS.put("CODE_93", Barcode.FORMAT_CODE_93);
        FORMATOS.put("CODABAR", Barcode.FORMAT_CODABAR);
        FORMATOS.put("DATA_MATRIX", Barcode.FORMAT_DATA_MATRIX);
        FORMATOS.put("EAN_13", Barcode.FORMAT_EAN_13);
        FORMATOS.put("EAN_8", Barcode.FORMAT_EAN_8);
        FORMATOS.put("ITF", Barcode.FORMAT_ITF);
        FORMATOS.put("UPC_A", Barcode.FORMAT_UPC_A);
        FORMATOS.put("UPC_E", Barcode.FORMAT_UPC_E);
        FORMATOS.put("AZTEC", Barcode.FORMAT_AZTEC);
    }

    // una instancia por combinacion de formatos (las opciones del lector se fijan al crearlo)
    private final Map<Integer, BarcodeScanner> lectores = new HashMap<>();

    // reconocedor de texto, se crea al primer uso
    private TextRecognizer lectorTexto;

    /**
     * Returns the cached reader for this exact mask or builds one, because a reader's formats are
     * fixed when it is created; QR_CODE alone and QR_CODE|EAN_13 get separate readers, and nothing
     * ever removes an entry.
     */
    private synchronized BarcodeScanner lector(int formatos) {
        BarcodeScanner l = lectores.get(formatos);
        if (l == null) {
            l = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder().setBarcodeFormats(formatos).build()
            );
            lectores.put(formatos, l);
        }
        return l;
    }

    /**
     * Being synchronized stops two concurrent calls from both seeing null and each creating a
     * recognizer.
     */
    private synchronized TextRecognizer lectorTexto() {
        if (lectorTexto == null) {
            lectorTexto = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return lectorTexto;
    }

    /**
     * Reverse lookup by a linear scan of FORMATOS; any value not in the table yields DESCONOCIDO.
     */
    private static String nombre(int formato) {
        for (Map.Entry<String, Integer> entrada : FORMATOS.entrySet()) {
            if (entrada.getValue() == formato) {
                return entrada.getKey();
            }
        }
        return "DESCONOCIDO";
    }

    /**
     * leerImagen — recibe una imagen en base64 y devuelve los codigos encontrados.
     *
     * Opciones esperadas:
     *   imagen: string (imagen en base64, sin el prefijo data:)
     *   codigos: string[] (nombres de FORMATOS; si falta, no se buscan codigos)
     *   texto: boolean (si tambien trae el texto reconocido)
     *
     * Respuesta:
     *   codigos: [{ formato, texto, bytes }], ancho, alto, ms
     *   lineas, renglones: si se pidio texto — renglones trae posicion
     */
    @PluginMethod
    public void leerImagen(PluginCall llamada) {
        String imagenB64 = llamada.getString("imagen");
        // A missing or empty image is rejected before any decoding work.
        if (imagenB64 == null || imagenB64.isEmpty()) {
            llamada.reject("falta la imagen");
            return;
        }

        Bitmap bitmap = null;
        try {
            // Malformed base64 throws IllegalArgumentException, caught below, and bytes that are
            // not a supported image make decodeByteArray return null, so both failures end in the
            // same null check.
            byte[] bytes = Base64.decode(imagenB64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException ignorada) {
            // base64 roto
        }
        if (bitmap == null) {
            llamada.reject("la imagen no se pudo abrir");
            return;
        }

        // Rotation 0 means the bitmap is analysed exactly as stored, so any orientation correction
        // is the caller's job.
        InputImage imagen = InputImage.fromBitmap(bitmap, 0);

        // si no piden formatos, no se busca ningun codigo
        int formatos = 0;
        JSArray pedidos = llamada.getArray("codigos");
        try {
            if (pedidos != null) {
                for (String nombre : pedidos.<String>toList()) {
                    Integer formato = FORMATOS.get(nombre);
                    if (formato != null) {
                        formatos |= formato;
                    }
                }
            }
        } catch (JSONException ignorada) {
            // sin formatos: el frame no trae codigos
        }
        // Comparing against Boolean.TRUE treats a null result as false without unboxing.
        boolean conTexto = Boolean.TRUE.equals(llamada.getBoolean("texto", false));

        // A skipped detector is replaced by an already-complete task (an empty list or null text),
        // so the wait and the result checks below handle both paths the same way.
        Task<List<Barcode>> tareaCodigos =
            formatos != 0 ? lector(formatos).process(imagen) : Tasks.forResult(new ArrayList<>());
        Task<Text> tareaTexto = conTexto ? lectorTexto().process(imagen) : Tasks.forResult(null);

        // Timing starts after both tasks are submitted, so ms covers the wait plus building the
        // response, not the image decoding.
        long inicio = System.currentTimeMillis();
        try {
            // whenAllComplete completes even when one task fails, so a failing detector does not
            // reject the call; a timeout or interruption lands in the catch, and each task's own
            // success is checked afterwards.
            Tasks.await(Tasks.whenAllComplete(tareaCodigos, tareaTexto), 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            llamada.reject("el lector no respondió a tiempo");
            return;
        }

        JSObject salida = new JSObject();
        JSArray codigos = new JSArray();
        // A failed barcode task leaves codigos as an empty array rather than rejecting the call.
        if (tareaCodigos.isSuccessful() && tareaCodigos.getResult() != null) {
            for (Barcode codigo : tareaCodigos.getResult()) {
                JSObject c = new JSObject();
                c.put("formato", nombre(codigo.getFormat()));
                c.put("texto", codigo.getRawValue());
                byte[] bytes = codigo.getRawBytes();
                if (bytes != null) {
                    // NO_WRAP keeps the base64 string free of line breaks; when the reader has no
                    // raw bytes the key is absent.
                    c.put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP));
                }
                codigos.put(c);
            }
        }
        salida.put("codigos", codigos);

        // If text was requested but recognition failed, texto, lineas and renglones are all
        // omitted, whereas codigos is always present.
        if (conTexto && tareaTexto.isSuccessful() && tareaTexto.getResult() != null) {
            salida.put("texto", tareaTexto.getResult().getText());
            // cada renglon va con su posicion
            JSArray lineas = new JSArray();
            JSArray renglones = new JSArray();
            for (Text.TextBlock bloque : tareaTexto.getResult().getTextBlocks()) {
                for (Text.Line linea : bloque.getLines()) {
                    lineas.put(linea.getText());
                    Rect caja = linea.getBoundingBox();
                    // Lines without a bounding box still go into lineas but are left out of
                    // renglones, so the two arrays can differ in length and index.
                    if (caja == null) continue;
                    JSObject r = new JSObject();
                    r.put("texto", linea.getText());
                    r.put("x", caja.left);
                    // y is the box's vertical centre, not its top: a box spanning 100 to 140 gives
                    // y 120 and alto 40.
                    r.put("y", caja.centerY());
                    r.put("alto", caja.height());
                    renglones.put(r);
                }
            }
            salida.put("lineas", lineas);
            salida.put("renglones", renglones);
        }
        salida.put("ms", System.currentTimeMillis() - inicio);
        // These bitmap dimensions are the pixel space in which the renglones coordinates are
        // expressed.
        salida.put("ancho", bitmap.getWidth());
        salida.put("alto", bitmap.getHeight());
        llamada.resolve(salida);
    }

    /**
     * certificado — pide un token de integridad a Play Integrity (STANDARD).
     *
     * Opciones:
     *   solicitud: string — lo que se certifica (hasta 500 caracteres)
     */
    @PluginMethod
    public void certificado(PluginCall llamada) {
        String solicitud = llamada.getString("solicitud");
        // The project check runs before solicitud is validated, so an unconfigured app answers
        // disponible false even when the request is missing or too long.
        long proyecto = proyectoNube();

        JSObject salida = new JSObject();
        if (proyecto <= 0) {
            // sin numero de proyecto no se puede pedir el token
            salida.put("disponible", false);
            salida.put("motivo", "sin_proyecto");
            llamada.resolve(salida);
            return;
        }
        // A missing, empty or over-500-character request gets the same rejection.
        if (solicitud == null || solicitud.isEmpty() || solicitud.length() > 500) {
            llamada.reject("falta lo que se certifica");
            return;
        }

        try {
            // On first use this can block up to 20 seconds preparing the provider, then up to 15
            // more for the token below.
            StandardIntegrityTokenProvider proveedor = proveedor(proyecto);
            // solicitud is passed unchanged as the request hash; nothing here hashes it.
            StandardIntegrityTokenRequest pedido = StandardIntegrityTokenRequest.builder()
                .setRequestHash(solicitud)
                .build();
            StandardIntegrityToken token = Tasks.await(proveedor.request(pedido), 15, TimeUnit.SECONDS);
            salida.put("disponible", true);
            salida.put("token", token.token());
            llamada.resolve(salida);
        } catch (Exception e) {
            // el proveedor queda invalido: se intenta de nuevo en la proxima
            synchronized (this) {
                proveedorCertificado = null;
            }
            salida.put("disponible", false);
            salida.put("motivo", "error");
            salida.put("detalle", e.getClass().getSimpleName() + ": " + e.getMessage());
            llamada.resolve(salida);
        }
    }

    private long proyectoNube() {
        // Empty, missing or non-numeric values all yield 0, and certificado treats 0 or a negative
        // number as no project.
        String config = getConfig().getString("proyectoNube", "");
        try {
            return (config == null || config.isEmpty()) ? 0 : Long.parseLong(config);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // se prepara una vez y se reutiliza hasta que falla
    private StandardIntegrityTokenProvider proveedorCertificado;

    /**
     * The null check and the preparation both run under the plugin lock, so concurrent certificado
     * calls wait instead of preparing twice. lector and lectorTexto share that lock and wait too.
     * proyecto only matters for the first preparation, so a cached provider ignores later config
     * changes.
     */
    private synchronized StandardIntegrityTokenProvider proveedor(long proyecto) throws Exception {
        if (proveedorCertificado == null) {
            StandardIntegrityManager manager = IntegrityManagerFactory.createStandard(getContext());
            // The provider is assigned only after await succeeds, so a failed preparation leaves
            // the field null.
            proveedorCertificado = Tasks.await(
                manager.prepareIntegrityToken(
                    PrepareIntegrityTokenRequest.builder()
                        .setCloudProjectNumber(proyecto)
                        .build()
                ),
                20,
                TimeUnit.SECONDS
            );
        }
        return proveedorCertificado;
    }
}
