/* Reading codes and text from an image, and the integrity token. */
package co.zalnero.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Builds gray test images in memory, sends them as base64 PNG to leerImagen, and checks the codes
 * and text read back, the refusals, and how certificado answers with and without a cloud project
 * set.
 */
public class VerificacionTest extends EnElTelefono {

    /**
     * PNG bytes in standard base64, the form the imagen option takes.
     */
    private static String png(BufferedImage imagen) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Paints each set cell of a ZXing matrix as one black pixel with the top-left corner at x, y,
     * so a matrix asked for at 140 × 140 takes 140 × 140 pixels.
     */
    private static void pintar(Graphics2D lienzo, BitMatrix codigo, int x, int y) {
        for (int i = 0; i < codigo.getWidth(); i++) {
            for (int j = 0; j < codigo.getHeight(); j++) {
                if (codigo.get(i, j)) {
                    lienzo.fillRect(x + i, y + j, 1, 1);
                }
            }
        }
    }

    /** A white image to draw on in black. */
    private static Graphics2D lienzo(BufferedImage imagen) {
        // Fills the whole image white first, then leaves black as the color for everything drawn
        // after.
        Graphics2D lienzo = imagen.createGraphics();
        lienzo.setColor(Color.WHITE);
        lienzo.fillRect(0, 0, imagen.getWidth(), imagen.getHeight());
        lienzo.setColor(Color.BLACK);
        return lienzo;
    }

    private JSONObject leer(String opciones) throws Exception {
        return llamar("VerificacionZalneRo", "leerImagen", opciones);
    }

    private JSONObject certificado(String opciones) throws Exception {
        return llamar("VerificacionZalneRo", "certificado", opciones);
    }

    @Test
    public void leeSoloLosCodigosPedidos() throws Exception {
        // A 460 × 200 image: a QR code at 20,30 spanning 140 px and an EAN-13 at 200,50 spanning
        // 240 × 100, so the QR code ends at x 160 and the two do not overlap.
        BufferedImage imagen = new BufferedImage(460, 200, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D lienzo = lienzo(imagen);
        pintar(lienzo, new QRCodeWriter().encode("hola", BarcodeFormat.QR_CODE, 140, 140), 20, 30);
        pintar(lienzo, new EAN13Writer().encode("7702004003508", BarcodeFormat.EAN_13, 240, 100), 200, 50);
        String base64 = png(imagen);

        // Only the asked-for format is read, so the EAN-13 is left out; each code carries formato,
        // texto and a non-empty bytes.
        JSONArray qr = leer("{imagen:'" + base64 + "',codigos:['QR_CODE']}").getJSONObject("data").getJSONArray("codigos");
        assertEquals(1, qr.length());
        assertEquals("QR_CODE", qr.getJSONObject(0).getString("formato"));
        assertEquals("hola", qr.getJSONObject(0).getString("texto"));
        assertFalse(qr.getJSONObject(0).getString("bytes").isEmpty());

        JSONArray ambos = leer("{imagen:'" + base64 + "',codigos:['QR_CODE','EAN_13']}")
                .getJSONObject("data").getJSONArray("codigos");
        assertEquals(2, ambos.length());
        // With both formats asked for, the EAN-13 is expected second, so this also checks the
        // order of results.
        assertEquals("EAN_13", ambos.getJSONObject(1).getString("formato"));
        assertEquals("7702004003508", ambos.getJSONObject(1).getString("texto"));
    }

    @Test
    public void leeElTextoConSusRenglones() throws Exception {
        BufferedImage imagen = new BufferedImage(420, 130, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D lienzo = lienzo(imagen);
        // Two lines of 28-point sans-serif, with baselines at y 50 and 105, far enough apart to be
        // read as separate lines.
        lienzo.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        lienzo.drawString("Factura 123", 20, 50);
        lienzo.drawString("Total 45000", 20, 105);

        JSONObject datos = leer("{imagen:'" + png(imagen) + "',texto:true}").getJSONObject("data");
        // texto joins the lines with a newline, lineas lists them, and renglones gives each line's
        // text and box.
        assertEquals("Factura 123\nTotal 45000", datos.getString("texto"));
        assertEquals("[\"Factura 123\",\"Total 45000\"]", datos.getJSONArray("lineas").toString());
        JSONObject segundo = datos.getJSONArray("renglones").getJSONObject(1);
        assertEquals("Total 45000", segundo.getString("texto"));
        // Box numbers are checked with a margin, the third argument, because rendering and reading
        // vary; x must be within 4 of the drawn x of 20.
        assertEquals(20, segundo.getInt("x"), 4);
        assertEquals(95, segundo.getInt("y"), 6);
        assertEquals(21, segundo.getInt("alto"), 6);
    }

    @Test
    public void rechazaUnaImagenQueFaltaONoAbre() throws Exception {
        // Both refusals come as error.message text: one for a missing imagen, one for base64 that
        // does not open as an image.
        assertEquals("falta la imagen", leer("{}").getJSONObject("error").getString("message"));
        assertEquals("la imagen no se pudo abrir",
                leer("{imagen:'aG9sYSBtdW5kbw=='}").getJSONObject("error").getString("message"));
    }

    @Test
    public void certificadoSinProyectoYConProyecto() throws Exception {
        // Without proyectoNube in the plugin config, certificado answers with data and motivo
        // sin_proyecto, not with an error.
        assertEquals("sin_proyecto", certificado("{solicitud:'x'}").getJSONObject("data").getString("motivo"));
        // After a restart with a project set, an empty solicitud and one of 501 characters both
        // get the same error, so 501 is past the accepted length.
        conConfig("VerificacionZalneRo", "proyectoNube", "123456789");
        assertEquals("falta lo que se certifica", certificado("{}").getJSONObject("error").getString("message"));
        assertEquals("falta lo que se certifica", certificado("{solicitud:'" + "x".repeat(501) + "'}")
                .getJSONObject("error").getString("message"));
        // A valid solicitud is expected to come back as data with disponible false and motivo
        // error, not as a call error.
        JSONObject datos = certificado("{solicitud:'x'}").getJSONObject("data");
        assertFalse(datos.getBoolean("disponible"));
        assertEquals("error", datos.getString("motivo"));
    }
}
