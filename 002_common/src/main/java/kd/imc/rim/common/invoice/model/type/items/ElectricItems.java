package kd.imc.rim.common.invoice.model.type.items;

/**
 * 数电发票明细：字段与专票明细相同（ConvertFieldUtil 同时读取直接父类的字段映射）
 */
public class ElectricItems extends SpecialItems {
}
