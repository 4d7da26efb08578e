package kd.imc.rim.common.invoice.model.type.items;

/**
 * 增值税普通发票明细：字段与专票明细相同（ConvertFieldUtil 同时读取直接父类的字段映射）
 */
public class OrdinaryItems extends SpecialItems {
}
