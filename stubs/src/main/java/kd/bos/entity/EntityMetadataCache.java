/*
 * Stand-in for the host platform: the entity types by entity name. A type holds the fields that
 * the classpath resource "entities/<name>.json" declares, if there is one, and learns the others
 * from the values set on its rows. The resource looks like:
 * {"alias": "t_rim_invoice", "appId": "rim", "fields": {"invoice_no": "text", "amount": "decimal",
 *  "invoice_date": "date", "create_time": "datetime", "delete": "boolean", "count": "integer",
 *  "org": {"type": "basedata", "entity": "bos_org"},
 *  "invoice_info": {"type": "mulcombo", "items": [{"value": "ty_1", "name": "...", "imageKey": "..."}]},
 *  "items": {"type": "entry", "fields": {...}}}}
 * Field types: text, decimal, date, datetime, createtime (filled on the first save), boolean, long, integer, combo, mulcombo, basedata, entry.
 * A basedata field also gives the type its "<field>_id" (the id of that reference).
 * A field's "default" is the value a new form's data starts with.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::create);
    }

    private static MainEntityType create(String entityName) {
        MainEntityType type = new MainEntityType(entityName);
        JSONObject declared = readDeclaration(entityName);
        if (declared != null) {
            type.setAlias(declared.getString("alias"));
            type.setAppId(declared.getString("appId"));
            declareFields(type, declared.getJSONObject("fields"));
        }
        return type;
    }

    private static JSONObject readDeclaration(String entityName) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("entities/" + entityName + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the fields of entity " + entityName, e);
        }
    }

    private static void declareFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : new JSONObject();
            String kind = field.getValue() instanceof String ? (String) field.getValue() : spec.getString("type");
            String name = field.getKey();
            if ("entry".equals(kind)) {
                type.getEntryType(name);
                declareFields(type.getEntryType(name), spec.getJSONObject("fields"));
                continue;
            }
            DynamicProperty property = newProperty(kind, name, spec);
            property.setName(name);
            if (spec.getString("name") != null) {
                property.setDisplayName(new LocaleString(spec.getString("name")));
            }
            property.setDefaultValue(spec.get("default"));
            type.addProperty(property);
            if (property instanceof BasedataProp) {
                type.addProperty(new FieldProp(name + "_id", Long.class));
            }
        }
    }

    private static DynamicProperty newProperty(String kind, String name, JSONObject spec) {
        switch (kind == null ? "" : kind) {
            case "text":
                return new TextProp();
            case "decimal":
                return new DecimalProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "createtime":
                return new CreateDateProp();
            case "boolean":
                return new BooleanProp();
            case "long":
                return new FieldProp(name, Long.class);
            case "integer":
                return new FieldProp(name, Integer.class);
            case "combo":
            case "mulcombo":
                ComboProp combo = "combo".equals(kind) ? new ComboProp() : new MulComboProp();
                combo.setComboItems(comboItems(spec.getJSONArray("items")));
                return combo;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(spec.getString("entity"));
                return basedata;
            default:
                throw new IllegalArgumentException("unknown field type " + kind + " of field " + name);
        }
    }

    private static List<ValueMapItem> comboItems(JSONArray items) {
        List<ValueMapItem> list = new ArrayList<>();
        if (items == null) {
            return list;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            list.add(new ValueMapItem(item.getString("imageKey"), item.getString("value"), new LocaleString(item.getString("name"))));
        }
        return list;
    }
}
