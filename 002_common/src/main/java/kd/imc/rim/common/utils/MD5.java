package kd.imc.rim.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Digests of text (UTF-8) as lower-case hex, for signatures, cache keys and file names.
 */
public class MD5 {

    private MD5() {
    }

    public static String md5Hex(String text) {
        return DigestUtils.md5Hex(text == null ? "" : text);
    }

    public static String SHA256Hex(String text) {
        return DigestUtils.sha256Hex(text == null ? "" : text);
    }
}
