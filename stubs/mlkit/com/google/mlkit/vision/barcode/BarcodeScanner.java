/*
 * Stand-in for ML Kit's barcode reader, which needs Android-only native libraries. It reads every
 * code of the asked formats in the bitmap with ZXing core, on a worker thread, and answers through
 * a real play-services Task.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A concrete class with only process, where ML Kit's BarcodeScanner is an interface that also has
 * close.
 */
public final class BarcodeScanner {

    private final Executor trabajo = Executors.newSingleThreadExecutor();

    private static final Map<BarcodeFormat, Integer> FORMATOS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATOS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
        FORMATOS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
        FORMATOS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
        FORMATOS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
        FORMATOS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
        FORMATOS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        FORMATOS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        FORMATOS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
        FORMATOS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
        FORMATOS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
        FORMATOS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
        FORMATOS.put(BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417);
        FORMATOS.put(BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC);
    }

    private final int formats;

    BarcodeScanner(int formats) {
        this.formats = formats;
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(trabajo, () -> leer(image.getBitmapInternal()));
    }

    private List<Barcode> leer(Bitmap bitmap) {
        List<BarcodeFormat> pedidos = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, Integer> formato : FORMATOS.entrySet()) {
            if ((formats & formato.getValue()) != 0) {
                pedidos.add(formato.getKey());
            }
        }
        Map<DecodeHintType, Object> pistas = new EnumMap<>(DecodeHintType.class);
        pistas.put(DecodeHintType.POSSIBLE_FORMATS, pedidos);
        pistas.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        int ancho = bitmap.getWidth();
        int alto = bitmap.getHeight();
        int[] pixeles = new int[ancho * alto];
        bitmap.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
        BinaryBitmap imagen = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(ancho, alto, pixeles)));
        List<Barcode> codigos = new ArrayList<>();
        try {
            for (Result leido : new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(imagen, pistas)) {
                Integer formato = FORMATOS.get(leido.getBarcodeFormat());
                if (formato != null && (formats & formato) != 0) {
                    // Each code keeps only its format, text and raw bytes, whereas ML Kit's
                    // Barcode also reports a bounding box, corner points and a value type.
                    codigos.add(new Barcode(formato, leido.getText(), leido.getRawBytes()));
                }
            }
        } catch (NotFoundException ninguno) {
            // no code in the image: an empty list
        }
        return codigos;
    }
}
