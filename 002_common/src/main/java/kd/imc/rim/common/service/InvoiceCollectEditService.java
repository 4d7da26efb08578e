package kd.imc.rim.common.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Names of invoice fields for the records of manual edits (rim_verify_modify_his): an edit is
 * recorded under the invoice JSON key (modify_key), and shown under the caption of the entity
 * field that key stands for.
 */
public class InvoiceCollectEditService {

    /** JSON keys whose entity field does not follow the camel case to underscore rule. */
    private static final Map<String, String> CONVERT_KEYS = new HashMap<>(16);

    static {
        CONVERT_KEYS.put("electronicTicketNum", "eticket_no");
        CONVERT_KEYS.put("otherTotalTaxAmount", "other_amount");
        CONVERT_KEYS.put("customerIdentityNum", "customer_id_no");
        CONVERT_KEYS.put("buyerIdNo", "buyer_cardno");
        CONVERT_KEYS.put("certificateNo", "certificate_num");
        CONVERT_KEYS.put("commodityInspectionNo", "commodity_inspection_num");
        CONVERT_KEYS.put("engineNo", "engine_num");
        // The rule would give "amount", but the field is invoice_amount.
        CONVERT_KEYS.put("amount", "invoice_amount");
        CONVERT_KEYS.put("limitedCount", "limite_people");
        CONVERT_KEYS.put("ftime", "time");
        CONVERT_KEYS.put("produceArea", "producing_area");
        CONVERT_KEYS.put("vehicleIdentificationNo", "vehicle_identification_code");
        CONVERT_KEYS.put("seat", "seat_grade");
        CONVERT_KEYS.put("printingSequenceNo", "sequence_no");
        // seat and seatNo both stand for seat_grade.
        CONVERT_KEYS.put("seatNo", "seat_grade");
    }

    private InvoiceCollectEditService() {
    }

    /**
     * The entity's field names to their captions; fields without a caption are left out, and an
     * unknown entity gives an empty map.
     */
    public static Map<String, String> getFieldMap(String entityName) {
        // A new map is built on every call and belongs to the caller.
        Map<String, String> fieldMap = new HashMap<>(64);
        if (entityName == null) {
            return fieldMap;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if (entityType == null) {
            return fieldMap;
        }
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property.getDisplayName() != null) {
                // The caption is taken in the current locale, so the same entity gives other text
                // in another language.
                fieldMap.put(property.getName(), property.getDisplayName().getLocaleValue());
            }
        }
        return fieldMap;
    }

    /**
     * The caption of the field the edited JSON key stands for (invoiceNo stands for invoice_no);
     * null when the field has none.
     */
    public static String getModifyName(String modifyKey, Map<String, String> fieldMap) {
        if (modifyKey == null || fieldMap == null) {
            return null;
        }
        String field = CONVERT_KEYS.get(modifyKey);
        if (field == null) {
            // Each upper-case letter becomes "_" and the letter in lower case: taxAmount gives
            // tax_amount. Digits stay, and a leading capital gives a leading "_".
            field = humpToLine(modifyKey);
        }
        // A key whose field the entity lacks gives null, as a field without a caption does.
        return fieldMap.get(field);
    }

    private static String humpToLine(String key) {
        StringBuilder sb = new StringBuilder(key.length() + 4);
        for (char c : key.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
