/*
 * Stand-in for the host platform: the host's encrypter of stored secrets (tax account names and
 * passwords). The stand-in stores them as Base64 of their UTF-8 text.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypter {

    Encrypter() {
    }

    public String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
