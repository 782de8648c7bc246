/*
 * Keeps one EC P-256 signing key pair under a fixed alias in Android Keystore and turns it into
 * strings for the web side. obtener loads or creates the pair, credencial and clavePublica derive
 * Base64url strings from the public half, and firmar signs a challenge joined with an origin.
 * borrar removes the entry, so the next obtener(true) makes a new pair.
 */
package co.zalnero.nativo;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * Llave de acceso del telefono.
 *
 * La clave privada queda en Android Keystore. Afuera solo salen una credencial publica,
 * la clave publica en Base64url y las firmas.
 */
final class LlaveDelTelefono {

    private static final String ALMACEN = "AndroidKeyStore";
    private static final String ALIAS = "zalnero-entrar";

    private LlaveDelTelefono() {}

    /** Devuelve la clave si existe; con {@code crear} la genera si falta. */
    static KeyPair obtener(boolean crear) throws Exception {
        KeyStore almacen = KeyStore.getInstance(ALMACEN);
        almacen.load(null);

        // An alias whose certificate or key can't be read is treated as missing; with crear, the
        // generator then writes a fresh pair under the same alias.
        if (almacen.containsAlias(ALIAS)) {
            Certificate certificado = almacen.getCertificate(ALIAS);
            PrivateKey privada = (PrivateKey) almacen.getKey(ALIAS, null);
            if (certificado != null && privada != null) {
                return new KeyPair(certificado.getPublicKey(), privada);
            }
        }

        if (!crear) {
            return null;
        }

        KeyPairGenerator generador = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, ALMACEN);
        // The key may only sign, with SHA-256 digests, on the secp256r1 curve, which matches the
        // SHA256withECDSA used in firmar.
        generador.initialize(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build());
        return generador.generateKeyPair();
    }

    /**
     * Never creates a key. Any keystore error becomes null, so null means either no key or one
     * that couldn't be read.
     */
    static String credencialSiHay() {
        try {
            KeyPair par = obtener(false);
            return par == null ? null : credencial(par.getPublic());
        } catch (Exception e) {
            return null;
        }
    }

    static void borrar() throws Exception {
        KeyStore almacen = KeyStore.getInstance(ALMACEN);
        almacen.load(null);
        // Does nothing when there is no key.
        if (almacen.containsAlias(ALIAS)) {
            almacen.deleteEntry(ALIAS);
        }
    }

    static String credencial(PublicKey clavePublica) throws Exception {
        // The id is the SHA-256 of the encoded public key, 32 bytes, which become 43 characters in
        // unpadded Base64url. It changes whenever the key is recreated.
        byte[] huella = MessageDigest.getInstance("SHA-256").digest(clavePublica.getEncoded());
        return Base64.encodeToString(huella, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String clavePublica(PublicKey clavePublica) {
        return Base64.encodeToString(clavePublica.getEncoded(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String firmar(PrivateKey clavePrivada, String reto, String origen) throws Exception {
        Signature firma = Signature.getInstance("SHA256withECDSA");
        firma.initSign(clavePrivada);
        // The signed text is reto, a vertical bar and origen, in UTF-8; for example, reto abc with
        // origen o signs abc|o.
        firma.update((reto + "|" + origen).getBytes(StandardCharsets.UTF_8));
        // The signature is the DER-encoded ECDSA value, written as unpadded Base64url with no line
        // breaks.
        return Base64.encodeToString(firma.sign(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
