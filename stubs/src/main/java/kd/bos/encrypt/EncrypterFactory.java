/*
 * Stand-in for the host platform: hands out the host's encrypter.
 */
package kd.bos.encrypt;

public final class EncrypterFactory {

    private static final Encrypter ENCRYPTER = new Encrypter();

    private EncrypterFactory() {
    }

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
