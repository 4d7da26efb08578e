package kd.imc.rim.common.constant;

/**
 * Resources (the resource field) written by the app's own collecting pages before collect types
 * and their names were kept; the constant's name is the stored value.
 */
public enum InvoiceResourceEnum {

    /** 发票助手扫码枪 */
    fpzs_scanner(CollectTypeEnum.PC_SCAN_GUN);

    /**
     * The collect type that a record stored with this resource name counts as.
     */
    private final CollectTypeEnum collectType;

    InvoiceResourceEnum(CollectTypeEnum collectType) {
        this.collectType = collectType;
    }

    public CollectTypeEnum getCollectType() {
        return collectType;
    }
}
