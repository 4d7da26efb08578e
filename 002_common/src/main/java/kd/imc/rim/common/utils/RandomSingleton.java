package kd.imc.rim.common.utils;

import java.security.SecureRandom;

/**
 * The one secure random generator the app's random ids and codes are drawn from.
 */
public final class RandomSingleton {

    private static final SecureRandom INSTANCE = new SecureRandom();

    private RandomSingleton() {
    }

    public static SecureRandom getInstance() {
        return INSTANCE;
    }
}
