/*
 * Runs in the ":netease" process and answers one grant request at once. It reads the MUSIC_U
 * cookie of the in-app NetEase site and returns it as "envelope", sealed so that only the Tongpin
 * server can open it: a fresh AES-256-GCM key encrypts the cookie value, with the key id, flow id,
 * nonce and expiry joined by newlines as authenticated data, and RSA-OAEP (SHA-256, MGF1 SHA-256)
 * wraps the AES key for the public key asset that KEY_ID names. The envelope is a JSON object of
 * keyId, flowId, nonce, expiresAt and the base64url fields key, iv and ciphertext. Otherwise the
 * result carries "code": EXPIRED once expiresAt has passed, UNAVAILABLE without the cookie or when
 * sealing fails.
 */
package xyz.telsalio.tongpin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONObject;

public final class NetEaseGrantActivity extends Activity {
    static final String KEY_ID = "579d5e134f0352aa";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent request = getIntent();
        String flowId = request.getStringExtra("flowId");
        String nonce = request.getStringExtra("nonce");
        long expiresAt = request.getLongExtra("expiresAt", 0);
        String musicU = musicU(CookieManager.getInstance().getCookie(
                "https://" + NetEaseActivity.HOST + "/"));
        Intent result = new Intent();
        if (System.currentTimeMillis() >= expiresAt) {
            result.putExtra("code", "EXPIRED");
        } else if (musicU == null) {
            result.putExtra("code", "UNAVAILABLE");
        } else {
            try {
                result.putExtra("envelope", seal(musicU, flowId, nonce, expiresAt));
                setResult(RESULT_OK, result);
                finish();
                return;
            } catch (Exception failed) {
                result.putExtra("code", "UNAVAILABLE");
            }
        }
        setResult(RESULT_CANCELED, result);
        finish();
    }

    /** The value of the MUSIC_U cookie in a Cookie header, or null when it is absent or empty. */
    private static String musicU(String cookies) {
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String pair = cookie.trim();
            if (pair.startsWith("MUSIC_U=") && pair.length() > 8) return pair.substring(8);
        }
        return null;
    }

    private String seal(String secret, String flowId, String nonce, long expiresAt)
            throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey content = generator.generateKey();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, content, new GCMParameterSpec(128, iv));
        aes.updateAAD((KEY_ID + "\n" + flowId + "\n" + nonce + "\n" + expiresAt)
                .getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = aes.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, serverKey(), new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return new JSONObject()
                .put("keyId", KEY_ID)
                .put("flowId", flowId)
                .put("nonce", nonce)
                .put("expiresAt", expiresAt)
                .put("key", base64.encodeToString(rsa.doFinal(content.getEncoded())))
                .put("iv", base64.encodeToString(iv))
                .put("ciphertext", base64.encodeToString(ciphertext))
                .toString();
    }

    /** The base64 DER SubjectPublicKeyInfo of the asset named for KEY_ID's key. */
    private PublicKey serverKey() throws Exception {
        try (InputStream input = getAssets().open("netease-grant-public-key.txt")) {
            byte[] spki = Base64.getDecoder().decode(
                    new String(input.readAllBytes(), StandardCharsets.US_ASCII).trim());
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
        }
    }
}
