/*
 * Turns an AuthenticationRequestData into an opaque cookie string and back. encrypt writes the
 * state, the expiry and the optional PKCE values as JSON, seals the JSON with the current key and
 * puts the IV in front of the ciphertext. decrypt splits that IV off again and tries the current
 * key, then the previous one. The constructor creates the first key, so there is no previous key
 * until generateNewKey runs once more.
 */
package de.solnotor.bpc.core.auth.oidc;

import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.minidev.json.JSONObject;

/**
 * Encrypts the data of an authentication request into the value of the auth_state cookie and
 * back (AES-GCM with a random IV, URL-safe Base64). The key lives in memory only and is replaced
 * by {@link #generateNewKey()}; the key before it still decrypts, so a login that started just
 * before a rotation can finish.
 */
public class AuthStateCrypto {

    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int KEY_SIZE_BITS = 256;
    /**
     * A 12-byte IV is the size GCM is built for; decrypt reads exactly this many bytes back as the
     * IV.
     */
    private static final int IV_LENGTH_BYTES = 12;
    /**
     * doFinal appends a 128-bit (16-byte) authentication tag, so the ciphertext is 16 bytes longer
     * than the plain JSON.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private final KeyGenerator keyGenerator;
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Volatile, so encrypt and decrypt on other threads see a rotated key without taking the lock
     * that generateNewKey holds.
     */
    private volatile SecretKey currentKey;
    /**
     * Null from construction until the first rotation.
     */
    private volatile SecretKey previousKey;

    public AuthStateCrypto() throws NoSuchAlgorithmException {
        keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);
        keyGenerator.init(KEY_SIZE_BITS, secureRandom);
        generateNewKey();
    }

    public synchronized void generateNewKey() {
        // The current key must move to previousKey before a new one is made; the key that was
        // previous until now is dropped, and values sealed with it no longer decrypt.
        previousKey = currentKey;
        currentKey = keyGenerator.generateKey();
    }

    public String encrypt(AuthenticationRequestData requestData) throws GeneralSecurityException {
        JSONObject json = new JSONObject();
        json.put("state", requestData.state().getValue());
        json.put("expirationDateTime", requestData.expirationDateTime().toString());
        // Absent PKCE values leave their keys out of the JSON, and decrypt reads missing keys back
        // as null.
        if (requestData.pkceCodeChallenge() != null) json.put("pkceCodeChallenge", requestData.pkceCodeChallenge().getValue());
        if (requestData.pkceCodeVerifier() != null) json.put("pkceCodeVerifier", requestData.pkceCodeVerifier().getValue());
        byte[] plain = json.toJSONString().getBytes(StandardCharsets.UTF_8);

        byte[] iv = new byte[IV_LENGTH_BYTES];
        // Each value gets a fresh random IV, because GCM needs a unique IV for every encryption
        // under the same key.
        secureRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, currentKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(plain);

        // The layout is the IV followed by ciphertext and tag: 100 bytes of JSON give 12 + 100 +
        // 16 = 128 bytes, which is 171 Base64 characters without padding.
        ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
        buffer.put(iv).put(encrypted);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
    }

    /**
     * @throws GeneralSecurityException when neither the current nor the previous key decrypts
     *                                  the value (tampered, or older than two rotations)
     */
    public AuthenticationRequestData decrypt(String encryptedRequestData) throws GeneralSecurityException, com.nimbusds.oauth2.sdk.ParseException {
        // Characters outside the URL-safe alphabet make the decoder throw
        // IllegalArgumentException, not GeneralSecurityException.
        byte[] data = Base64.getUrlDecoder().decode(encryptedRequestData);
        // A value of at most 12 bytes has no ciphertext after the IV.
        if (data.length <= IV_LENGTH_BYTES) throw new GeneralSecurityException("Encrypted data too short");
        // Both keys are read once, so a rotation during this call cannot leave it holding keys
        // from different generations.
        SecretKey current = currentKey;
        SecretKey previous = previousKey;
        byte[] plain;
        try {
            plain = decrypt(data, current);
        } catch (GeneralSecurityException ex) {
            // Before the first rotation there is only the current key, so its exception is
            // rethrown.
            if (previous == null) throw ex;
            // If the previous key fails as well, its exception reaches the caller.
            plain = decrypt(data, previous);
        }

        JSONObject json = JSONObjectUtils.parse(new String(plain, StandardCharsets.UTF_8));
        String codeChallenge = JSONObjectUtils.getString(json, "pkceCodeChallenge", null);
        String codeVerifier = JSONObjectUtils.getString(json, "pkceCodeVerifier", null);
        // The expiry is returned as stored; nothing here compares it with the current time.
        return new AuthenticationRequestData(
                new State(JSONObjectUtils.getString(json, "state")),
                LocalDateTime.parse(JSONObjectUtils.getString(json, "expirationDateTime")),
                codeChallenge == null ? null : CodeChallenge.parse(codeChallenge),
                codeVerifier == null ? null : new CodeVerifier(codeVerifier));
    }

    private static byte[] decrypt(byte[] data, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH_BYTES));
        // doFinal checks the tag and throws AEADBadTagException, a GeneralSecurityException, for a
        // wrong key or altered bytes.
        return cipher.doFinal(data, IV_LENGTH_BYTES, data.length - IV_LENGTH_BYTES);
    }
}
