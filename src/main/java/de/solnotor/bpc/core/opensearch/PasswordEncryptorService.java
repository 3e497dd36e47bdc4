/*
 * Encrypts and decrypts strings with AES-GCM, using one key that the constructor loads from the
 * core bundle configuration or creates and stores there. The configuration comes through a service
 * tracker, and the final key is then shared by encrypt and decrypt. Each encrypt call draws a
 * fresh IV and prepends it to the output. Decrypt splits that layout back apart, so it accepts
 * only what encrypt produced with the same key. shutdownService stops the trackers this service
 * opened.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;

/**
 * Encrypts the values of password settings before they are stored in the bpc-configuration
 * index, with AES-GCM. The 256 bit key is generated on the first start and kept (Base64) in the
 * core configuration (PID "de.solnotor.bpc.core") under {@value #ENCRYPTION_KEY_PROPERTY}. An
 * encrypted value is Base64 of the 12 byte IV followed by the cipher text with its tag.
 */
public class PasswordEncryptorService implements BpcService {

    private static final Logger LOGGER = LogManager.getLogger(PasswordEncryptorService.class);

    public static final String ENCRYPTION_KEY_PROPERTY = "de.solnotor.bpc.core.passwordEncryptionKey";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private final BundleContext bundleContext;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final SecureRandom secureRandom = new SecureRandom();
    private final SecretKey key;

    public PasswordEncryptorService(BundleContext bundleContext) throws ServiceNotFoundException, IOException, GeneralSecurityException {
        this.bundleContext = bundleContext;
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        // The key is read only once, here. A key changed in the configuration later is not used
        // until a new instance is built.
        this.key = loadOrCreateKey(this.coreBundleConfigurationTracker.getService().getConfiguration());
    }

    private static SecretKey loadOrCreateKey(Configuration configuration) throws IOException, GeneralSecurityException {
        Dictionary<String, Object> properties = configuration.getProperties();
        // A configuration with no properties yet gives null, which is treated like a missing key.
        Object storedKey = properties == null ? null : properties.get(ENCRYPTION_KEY_PROPERTY);
        // A blank or whitespace-only stored value also counts as missing, so a new key is
        // generated.
        if (storedKey != null && !storedKey.toString().isBlank()) {
            // The AES key size follows the decoded length. For example, 44 Base64 characters
            // decode to 32 bytes, which is AES-256.
            return new SecretKeySpec(Base64.getDecoder().decode(storedKey.toString().trim()), "AES");
        }
        LOGGER.info("Generating the password encryption key");
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey key = keyGenerator.generateKey();
        if (properties == null) {
            properties = new Hashtable<>();
        }
        properties.put(ENCRYPTION_KEY_PROPERTY, Base64.getEncoder().encodeToString(key.getEncoded()));
        // Persisting the key lets later starts reuse it. Without this, a new key would be
        // generated on the next start and values encrypted now could no longer be decrypted.
        configuration.update(properties);
        return key;
    }

    public String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every call means encrypting the same text twice gives different
        // outputs.
        this.secureRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, this.key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Example: a 5 byte plain text gives 5 cipher bytes plus a 16 byte tag, which is 21 bytes.
        // With the 12 byte IV in front that makes 33 bytes, or 44 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    /**
     * @throws GeneralSecurityException also if the text was not encrypted with this key
     */
    public String decrypt(String encryptedText) throws GeneralSecurityException {
        byte[] data;
        try {
            // Text that is not valid Base64 is reported as a GeneralSecurityException rather than
            // an IllegalArgumentException.
            data = Base64.getDecoder().decode(encryptedText);
        } catch (IllegalArgumentException ex) {
            throw new GeneralSecurityException("The value is not encrypted.", ex);
        }
        // Fewer than 12 bytes cannot even hold the IV.
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("The value is not encrypted.");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes, matching the layout written by encrypt.
        cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        // doFinal checks the GCM tag and throws a GeneralSecurityException when the key or the
        // data do not match.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // This also stops the tracker used to read the core configuration.
        BpcServicesTracker.stopAll(this);
    }
}
