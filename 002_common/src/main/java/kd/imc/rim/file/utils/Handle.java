package kd.imc.rim.file.utils;

/**
 * Checks of recognised values.
 */
public class Handle {

    private Handle() {
    }

    /**
     * True for text that is neither null nor blank.
     */
    public static boolean isNotEmpty(String value) {
        // trim removes only characters up to the ASCII space, so a value that is only full-width
        // spaces counts as not empty.
        return value != null && !value.trim().isEmpty();
    }
}
