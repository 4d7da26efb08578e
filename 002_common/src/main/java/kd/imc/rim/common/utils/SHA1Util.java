package kd.imc.rim.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * SHA-1 of text (UTF-8) as lower-case hex, as the WeChat signature asks.
 */
public class SHA1Util {

    private SHA1Util() {
    }

    public static String getSha1(String text) {
        return DigestUtils.sha1Hex(text == null ? "" : text);
    }
}
