/*
 * Stand-in for the Tongpin server's side of a NetEase grant, which is not here. It holds the
 * private half of the grant key (stubs/keys/netease-grant-private-key.txt, for key id
 * 579d5e134f0352aa) and opens an envelope for the flow id, nonce and expiry that it issued: RSA-OAEP
 * (SHA-256) unwraps the AES-256-GCM key, and the cookie value decrypts only when those values are
 * the ones bound to it.
 */
package xyz.telsalio.tongpin.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class GrantServer {
    private static final String KEY_ID = "579d5e134f0352aa";

    private GrantServer() {}

    /** The MUSIC_U value sealed in the envelope; throws when it was not sealed for this flow. */
    public static String open(JSONObject envelope, String flowId, String nonce, long expiresAt)
            throws Exception {
        if (!KEY_ID.equals(envelope.getString("keyId"))) throw new IllegalArgumentException("key");
        Base64.Decoder base64 = Base64.getUrlDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] key = rsa.doFinal(base64.decode(envelope.getString("key")));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, base64.decode(envelope.getString("iv"))));
        aes.updateAAD((KEY_ID + "\n" + flowId + "\n" + nonce + "\n" + expiresAt)
                .getBytes(StandardCharsets.UTF_8));
        return new String(aes.doFinal(base64.decode(envelope.getString("ciphertext"))),
                StandardCharsets.UTF_8);
    }

    private static PrivateKey privateKey() throws Exception {
        byte[] pkcs8 = Base64.getDecoder().decode(Files.readString(
                Path.of("stubs/keys/netease-grant-private-key.txt")).trim());
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }
}
