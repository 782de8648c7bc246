/*
 * Stand-in for ML Kit's text reader, which needs Android-only native libraries. It hands the
 * bitmap as a PNG to Debian's tesseract (tesseract-ocr) on a worker thread and builds the blocks
 * and lines from its TSV output (level 4 rows are lines with their boxes, level 5 rows words).
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A concrete class with only process, where ML Kit's TextRecognizer is an interface that also has
 * close.
 */
public final class TextRecognizer {

    private final Executor trabajo = Executors.newSingleThreadExecutor();

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        return Tasks.call(trabajo, () -> leer(image.getBitmapInternal()));
    }

    private static Text leer(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("texto", ".png");
        try {
            try (OutputStream salida = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IllegalStateException("tesseract no leyó la imagen");
            }
            return armar(tsv);
        } finally {
            png.delete();
        }
    }

    private static Text armar(String tsv) {
        // Columns: level page block paragraph line word left top width height conf text.
        Map<String, Rect> cajas = new LinkedHashMap<>();
        Map<String, StringBuilder> textos = new LinkedHashMap<>();
        for (String fila : tsv.split("\n")) {
            String[] c = fila.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) {
                continue;
            }
            String linea = c[2] + "/" + c[3] + "/" + c[4];
            int x = Integer.parseInt(c[6]);
            int y = Integer.parseInt(c[7]);
            if (c[0].equals("4")) {
                cajas.put(linea, new Rect(x, y, x + Integer.parseInt(c[8]), y + Integer.parseInt(c[9])));
            } else if (c[0].equals("5") && !c[11].trim().isEmpty()) {
                StringBuilder texto = textos.computeIfAbsent(linea, k -> new StringBuilder());
                texto.append(texto.length() > 0 ? " " : "").append(c[11].trim());
            }
        }
        Map<String, List<Text.Line>> bloques = new LinkedHashMap<>();
        StringBuilder todo = new StringBuilder();
        for (Map.Entry<String, StringBuilder> linea : textos.entrySet()) {
            String bloque = linea.getKey().substring(0, linea.getKey().indexOf('/'));
            bloques.computeIfAbsent(bloque, k -> new ArrayList<>())
                    .add(new Text.Line(linea.getValue().toString(), cajas.get(linea.getKey())));
            todo.append(todo.length() > 0 ? "\n" : "").append(linea.getValue());
        }
        List<Text.TextBlock> lista = new ArrayList<>();
        for (List<Text.Line> lineas : bloques.values()) {
            lista.add(new Text.TextBlock(lineas));
        }
        return new Text(todo.toString(), lista);
    }
}
