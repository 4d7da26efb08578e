package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reads entity metadata: whether an entity exists, its fields as a select list, and the captions
 * of combo values.
 */
public class MetadataUtil {

    private static final Log LOGGER = LogFactory.getLog(MetadataUtil.class);

    private MetadataUtil() {
    }

    /**
     * True when the host knows the entity.
     */
    public static boolean exists(String entityId) {
        try {
            return EntityMetadataCache.getDataEntityType(entityId) != null;
        } catch (Exception e) {
            LOGGER.info("实体{}不存在:{}", entityId, e.getMessage());
            return false;
        }
    }

    /**
     * Every property of the entity (entries by their name, which loads their rows), joined with
     * commas, for a load of whole objects.
     */
    public static String getFields(String entityId) {
        return String.join(",", getPropertyNames(entityId, true));
    }

    /**
     * The names of the entity's properties in their order; entries only when withEntry.
     */
    static List<String> getPropertyNames(String entityId, boolean withEntry) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!withEntry && property instanceof EntryProp) {
                continue;
            }
            names.add(property.getName());
        }
        return names;
    }

    /**
     * The caption of the combo item with the value in the field of the entity; "" when the field
     * is not a combo or no item has the value.
     */
    public static String getComboItemName(String entityId, String field, String value) {
        if (value == null) {
            return "";
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        IDataEntityProperty property = entityType == null ? null : entityType.getProperties().get(field);
        if (!(property instanceof ComboProp)) {
            return "";
        }
        List<ValueMapItem> items = ((ComboProp) property).getComboItems();
        if (items != null) {
            for (ValueMapItem item : items) {
                if (value.equals(item.getValue())) {
                    return item.getName() == null ? "" : item.getName().getLocaleValue();
                }
            }
        }
        return "";
    }
}
