/* Stand-in for ML Kit's BarcodeScannerOptions: the Barcode.FORMAT_ flags a reader looks for. */
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {

    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {

        private int formats;

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
