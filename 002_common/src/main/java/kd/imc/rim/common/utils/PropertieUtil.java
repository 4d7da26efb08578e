package kd.imc.rim.common.utils;

/**
 * Select lists of an entity's properties.
 */
public class PropertieUtil {

    private PropertieUtil() {
    }

    /**
     * The entity's properties joined with commas; with withEntry its entries too (by their name,
     * which loads their rows), else only the header fields.
     */
    public static String getAllPropertiesSplitByComma(String entityId, boolean withEntry) {
        return String.join(",", MetadataUtil.getPropertyNames(entityId, withEntry));
    }
}
