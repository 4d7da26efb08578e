package kd.imc.rim.common.constant;

/**
 * 采集方式相关常量
 */
public class CollectTypeConstant {

    private CollectTypeConstant() {
    }

    /**
     * The name to show for a stored resource: the old resource values of the app's collecting
     * pages (InvoiceResourceEnum) and bare collect type codes show the collect type's name; any
     * other resource (a source system, a download channel) shows as it is stored.
     */
    public static String getOldResouceName(String resource) {
        // A null or empty resource is returned as it is.
        if (resource == null || resource.isEmpty()) {
            return resource;
        }
        // The old resource names are checked before the codes.
        for (InvoiceResourceEnum old : InvoiceResourceEnum.values()) {
            if (old.name().equals(resource)) {
                return old.getCollectType().getName();
            }
        }
        CollectTypeEnum collectType = CollectTypeEnum.getByCode(resource);
        return collectType == null ? resource : collectType.getName();
    }
}
