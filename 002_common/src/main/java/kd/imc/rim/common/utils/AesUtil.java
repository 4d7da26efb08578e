package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * AES in ECB mode with PKCS5 padding, the cipher the invoice cloud uses for request and reply
 * bodies: the key is the text of the 16-character encrypt key, the cipher text travels as Base64.
 */
public class AesUtil {

    private static final Log LOGGER = LogFactory.getLog(AesUtil.class);

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AesUtil() {
    }

    /**
     * Encrypts the UTF-8 text; gives "" when the key is not a valid AES key.
     */
    public static String encryptECB(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key is the UTF-8 bytes of its text. AES takes only 16, 24 or 32 bytes, so the
            // 16-character key gives AES-128. Any other length fails here.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            LOGGER.info("AES加密失败:" + e.getMessage());
            // Even empty text encrypts to one 16-byte block (24 Base64 characters), so "" only
            // ever means failure.
            return "";
        }
    }

    /**
     * Decrypts Base64 cipher text to UTF-8 text; a wrong key or broken text throws.
     */
    public static String decryptECB(String content, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        // The MIME decoder skips line breaks and other characters outside Base64, so wrapped
        // cipher text still decodes.
        byte[] decrypted = cipher.doFinal(Base64.getMimeDecoder().decode(content));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * Decodes Base64 text to UTF-8 text; empty or invalid input gives "".
     */
    public static String base64DecodeToString(String content) {
        if (content == null || content.isEmpty()) {
            return "";
        }
        try {
            // As in decryptECB, line breaks are skipped; text that is still not Base64 gives ""
            // below.
            return new String(Base64.getMimeDecoder().decode(content), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
