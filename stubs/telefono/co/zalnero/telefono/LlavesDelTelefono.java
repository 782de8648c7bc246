/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a JCA provider named
 * AndroidKeyStore with a KeyStore and an "EC" KeyPairGenerator. The generator reads the alias and
 * the curve from the KeyGenParameterSpec, makes the pair with another EC provider and keeps it under that alias.
 * Only what LlaveDelTelefono calls. The start and the tests install it; the app does not.
 */
package co.zalnero.telefono;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LlavesDelTelefono extends Provider {

    private static final String NOMBRE = "AndroidKeyStore";
    private static final Map<String, KeyPair> PARES = new ConcurrentHashMap<>();

    public LlavesDelTelefono() {
        super(NOMBRE, "1.0", "el almacén de llaves del teléfono");
        put("KeyStore." + NOMBRE, Almacen.class.getName());
        put("KeyPairGenerator.EC", Generador.class.getName());
    }

    /** A new phone: an empty store, installed after the JDK's own providers. */
    public static void instalar() {
        PARES.clear();
        Security.removeProvider(NOMBRE);
        Security.addProvider(new LlavesDelTelefono());
    }

    public static final class Generador extends KeyPairGeneratorSpi {

        private KeyGenParameterSpec pedido;

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom azar) {
            pedido = (KeyGenParameterSpec) spec;
        }

        @Override
        public void initialize(int bits, SecureRandom azar) {
            throw new UnsupportedOperationException("el teléfono pide un KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator otro = null;
                for (Provider proveedor : Security.getProviders("KeyPairGenerator.EC")) {
                    if (otro == null && !NOMBRE.equals(proveedor.getName())) {
                        otro = KeyPairGenerator.getInstance("EC", proveedor);
                    }
                }
                // Only the alias and the curve are read from the spec, and the purposes, digests,
                // validity and authentication rules that AndroidKeyStore enforces are ignored. The
                // private key comes from an ordinary provider rather than from the device.
                otro.initialize(pedido.getAlgorithmParameterSpec());
                KeyPair par = otro.generateKeyPair();
                PARES.put(pedido.getKeystoreAlias(), par);
                return par;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Almacen extends KeyStoreSpi {

        /**
         * Pairs live only in this process's memory, and instalar wipes them, whereas
         * AndroidKeyStore keeps its keys on the device across restarts.
         */
        @Override
        public void engineLoad(InputStream entrada, char[] clave) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PARES.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] clave) {
            KeyPair par = PARES.get(alias);
            return par == null ? null : par.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair par = PARES.get(alias);
            return par == null ? null : new Certificado(par.getPublic());
        }

        @Override
        public void engineDeleteEntry(String alias) {
            PARES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(PARES.keySet());
        }

        @Override
        public int engineSize() {
            return PARES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return PARES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificado = engineGetCertificate(alias);
            return certificado == null ? null : new Certificate[] {certificado};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives no creation date, where AndroidKeyStore reports when the key was made.
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificado) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key llave, char[] clave, Certificate[] cadena) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] llave, Certificate[] cadena) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificado) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream salida, char[] clave) {
            throw new UnsupportedOperationException();
        }
    }

    /** The public half, as the phone's self-signed certificate hands it out. */
    private static final class Certificado extends Certificate {

        private final PublicKey publica;

        Certificado(PublicKey publica) {
            super("X.509");
            this.publica = publica;
        }

        @Override
        public PublicKey getPublicKey() {
            return publica;
        }

        @Override
        public byte[] getEncoded() {
            // Hands out the public key's own encoding rather than an X.509 certificate, and both
            // verify methods accept any key, whereas AndroidKeyStore's certificate is a real
            // self-signed one.
            return publica.getEncoded();
        }

        @Override
        public void verify(PublicKey clave) {
        }

        @Override
        public void verify(PublicKey clave, String proveedor) {
        }

        @Override
        public String toString() {
            return "certificado de " + publica.getAlgorithm();
        }
    }
}
