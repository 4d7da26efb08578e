/*
 * Maps the invoice type codes used by the tax bureau to the numeric invoice type codes of
 * InputInvoiceTypeEnum, and back. Each constant pairs one tax bureau code string with the code of
 * the InputInvoiceTypeEnum constant of the same name. The static helpers scan values() in
 * declaration order and return the first match. They chain through InputInvoiceTypeEnum to convert
 * between tax bureau codes and aws type codes in either direction.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;

/**
 * 税务局发票类型
 */
public enum HolytaxInvoiceTypeEnum {

    ORDINARY_ELECTRON("10", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()),
    ELECTRIC_ORDINARY("10xdp", InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()),
    SPECIAL_ELECTRON("08", InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()),
    ELECTRIC_SPECIAL("08xdp", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()),
    ORDINARY_PAPER("04", InputInvoiceTypeEnum.ORDINARY_PAPER.getCode()),
    SPECIAL_PAPER("01", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()),
    ORDINARY_ROLL("11", InputInvoiceTypeEnum.ORDINARY_ROLL.getCode()),
    MOTOR_INVOICE("03", InputInvoiceTypeEnum.MOTOR_INVOICE.getCode()),
    USEDCAR_INVOICE("15", InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode()),
    HGJKS("17", InputInvoiceTypeEnum.HGJKS.getCode()),
    TOLL_ELECTRON("14", InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()),
    TRAIN_ELE_INVOICE("51", InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()),
    AIR_ELE_INVOICE("71", InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode());

    /** 发票类型 */
    private String code;

    /** 综服的发票类型 */
    private Long invoicType;

    public static Set<String> getAllHolytaxTypes() {
        return Arrays.stream(values()).map(HolytaxInvoiceTypeEnum::getCode).collect(Collectors.toSet());
    }

    /**
     * Returns 0L, not null, for an empty or unknown code, so callers cannot tell those two cases
     * apart. "08xdpzz" is checked before the scan and maps to SPECIAL_PAPER. It belongs to no
     * constant, so getAllHolytaxTypes does not include it.
     */
    public static Long getInvoiceTypeByHolytaxType(String holytaxType) {
        if (StringUtils.isEmpty(holytaxType)) {
            return 0L;
        }
        if ("08xdpzz".equals(holytaxType)) {
            return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        }
        for (HolytaxInvoiceTypeEnum invoiceType : HolytaxInvoiceTypeEnum.values()) {
            if (invoiceType.getCode().equals(holytaxType)) {
                return invoiceType.getInvoicType();
            }
        }
        return 0L;
    }

    /**
     * The tax bureau code is first turned into an InputInvoiceTypeEnum code, which may be 0L if
     * unknown. That code is then resolved to an aws type by InputInvoiceTypeEnum.
     */
    public static String getAwsTypeByHolytaxType(String holytaxType) {
        return InputInvoiceTypeEnum.getAwsType(getInvoiceTypeByHolytaxType(holytaxType));
    }

    public static String getHolytaxTypeByAwsType(String awsType) {
        return getHolytaxType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
    }

    /**
     * Reverse lookup by numeric code; the first constant in declaration order whose invoicType
     * equals the argument wins. Null comes back for a null argument or when nothing matches.
     */
    public static String getHolytaxType(Long invoiceType) {
        if (null == invoiceType) {
            return null;
        }
        for (HolytaxInvoiceTypeEnum holytaxType : HolytaxInvoiceTypeEnum.values()) {
            if (holytaxType.getInvoicType().equals(invoiceType)) {
                return holytaxType.getCode();
            }
        }

        return null;
    }

    private HolytaxInvoiceTypeEnum(String code, Long invoicType) {
        this.code = code;
        this.invoicType = invoicType;
    }

    public String getCode() {
        return code;
    }

    public Long getInvoicType() {
        return invoicType;
    }

}
