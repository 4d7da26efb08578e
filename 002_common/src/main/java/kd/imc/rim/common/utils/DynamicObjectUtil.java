/*
 * Converts platform DynamicObject entities to and from fastjson objects, plain maps and serialized
 * strings, and formats single field values as text. Reading JSON walks the entity type's
 * properties, so only JSON keys that match a property name are read; entry properties are filled
 * row by row through the private setDynamicObjectValue, which picks the JSON getter from the
 * property class. Map conversion descends into entry collections through
 * dynamicObjectColletction2ListMap, which calls dynamicObjectToMap again for each row, so nested
 * entries are handled at any depth. The string methods pair up: text written by
 * dynamicObjectToString or dynamicObjectCollectionToString is read back by the matching stringTo
 * method for the same entity name.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sdk.annotation.SdkDeprecated;

public class DynamicObjectUtil {
    private static final Log log = LogFactory.getLog(DynamicObjectUtil.class);

    /**
     * Fills obj in place and returns the same instance. Entry rows are appended with addNew, so
     * rows already in the collection are kept; a missing or empty JSON array leaves that entry
     * untouched.
     */
    public static DynamicObject jsonToDynamicObject(JSONObject json, DynamicObject obj) {
        DataEntityPropertyCollection collect = obj.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : collect){
            if (property instanceof EntryProp) {
                JSONArray array = json.getJSONArray(property.getName());
                if (array == null || array.isEmpty()){
                    continue;
                }
                DynamicObjectCollection collectEntry = obj.getDynamicObjectCollection(property.getName());
                DynamicObjectType subType = collectEntry.getDynamicObjectType();
                DataEntityPropertyCollection subPropertyCollect = subType.getProperties();
                // Each array element becomes one new row; a null element still adds the row, but
                // the private setter returns at once and the row stays empty.
                for (int i = 0; i < array.size(); i++) {
                    JSONObject subJson = array.getJSONObject(i);
                    DynamicObject subObj = collectEntry.addNew();
                    for (IDataEntityProperty subProperty : subPropertyCollect){
                        setDynamicObjectValue(subProperty, subJson, subObj);
                    }
                }
            } else {
                setDynamicObjectValue(property, json, obj);
            }
        }
        return obj;
    }

    /**
     * 对动态实体进行赋值。
     *
     * @param obj        动态实体对象
     * @param objectField 实体属性名称
     * @param json       包含赋值信息的JSON对象
     * @param jsonValKey JSON对象中属性值的键
     */
    public static void setDynamicObjectValue(DynamicObject obj, String objectField, JSONObject json, String jsonValKey) {
        // Unlike the private overload, a missing or null JSON value leaves the field as it was
        // instead of writing null.
        if (json == null || obj == null || json.get(jsonValKey) == null) {
            return;
        }
        try {
            // An objectField that is not a property of the type gives a null property, so getName
            // throws inside the try and the call only logs.
            DynamicProperty property = obj.getDynamicObjectType().getProperty(objectField);
            // The getter follows the property class: basedata gets a Long id (e.g. "123" becomes
            // 123L), decimals a BigDecimal, date-times a Date from fastjson's conversion, and
            // everything else a String.
            if (property instanceof BasedataProp) {
                obj.set(property.getName(), json.getLong(jsonValKey));
            } else if (property instanceof DecimalProp) {
                obj.set(property.getName(), json.getBigDecimal(jsonValKey));
            } else if (property instanceof DateTimeProp) {
                obj.set(property.getName(), json.getDate(jsonValKey));
            }else {
                obj.set(property.getName(), json.getString(jsonValKey));
            }
        } catch (Exception e) {
            // Conversion errors are swallowed and logged at info level, and the field keeps its
            // previous value.
            log.info("json转换DynamicObject报错{},{}", objectField, json.get(jsonValKey));
        }
    }

    /**
     * The key is the property name itself; when the key is absent the fastjson getters return
     * null, so the property is set to null rather than skipped.
     */
    private static void setDynamicObjectValue(IDataEntityProperty property, JSONObject json, DynamicObject obj) {
        if (json == null){
            return ;
        }
        try {
            if (property instanceof BasedataProp){
                obj.set(property.getName(), json.getLong(property.getName()));
            } else if (property instanceof DecimalProp){
                obj.set(property.getName(), json.getBigDecimal(property.getName()));
            } else if (property instanceof DateTimeProp){
                obj.set(property.getName(), json.getDate(property.getName()));
            }else {
                obj.set(property.getName(), json.getString(property.getName()));
            }
        } catch (Exception e){
            log.info("json转换DynamicObject报错{},{}", property.getName(), json.get(property.getName()));
        }
    }

    /**
     * Copies raw field values without recursion, so entry fields hold their
     * DynamicObjectCollection and basedata fields their DynamicObject. A null input gives an empty
     * object, not null.
     */
    public static JSONObject dynamicObject2Json(DynamicObject dynamicObject){
        JSONObject json = new JSONObject();
        if (dynamicObject == null) {
            return json;
        }
        DataEntityPropertyCollection collect = dynamicObject.getDataEntityType().getProperties();
        if (collect == null) {
            return json;
        }
        for (IDataEntityProperty property: collect){
            String field = property.getName();
            json.put(field, dynamicObject.get(field));
        }
        return json;
    }

    public static Map<String,Object> dynamicObject2Map(DynamicObject dynamicObject){
        // Same copy as dynamicObject2Json but into a HashMap; the expected size of 8 is only a
        // capacity hint.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
        if (dynamicObject == null) {
            return map;
        }
        DataEntityPropertyCollection collect = dynamicObject.getDataEntityType().getProperties();
        if (collect == null) {
            return map;
        }
        for (IDataEntityProperty property: collect){
            String field = property.getName();
            map.put(field, dynamicObject.get(field));
        }
        return map;
    }

    /**
     * 将动态实体转为Map
     * @param obj     动态实体
     * @param id2String 主键非字符串类型是否转为字符串
     * @return
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj, boolean id2String) {
        // Returns null for a null entity, whereas dynamicObject2Map returns an empty map.
        if (obj == null) return null;
        Map<String, Object> map = new HashMap<>(obj.getDynamicObjectType().getProperties().size());
        DataEntityPropertyCollection collect = obj.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : collect){
            String field = property.getName();
            if (property instanceof EntryProp){
                // Entry fields become a list of maps built with the same id2String flag.
                DynamicObjectCollection collection = obj.getDynamicObjectCollection(field);
                map.put(field, dynamicObjectColletction2ListMap(collection, id2String));
            } else {
                Object fieldObj = obj.get(field);
                // 主键转字符串
                if (id2String && (property.getPropertyType() == Long.class || property.getPropertyType() == long.class || fieldObj instanceof Long)) {
                    if (fieldObj != null) {
                        map.put(field, String.valueOf(fieldObj));
                    }
                    continue;
                }
                // A referenced entity is reduced to its primary key, e.g. a basedata value with
                // key 42 gives 42, or "42" with id2String.
                if (fieldObj instanceof DynamicObject) {
                    Object pkValue = ((DynamicObject) fieldObj).getPkValue();
                    map.put(field, id2String ? pkValue.toString() : pkValue);
                } else {
                    map.put(field, obj.get(field));
                }
            }
        }
        return map;
    }

    /**
     * 不建议使用
     * @param obj
     * @return
     */
    @SdkDeprecated
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        return dynamicObjectToMap(obj, false);
    }

    public static List<Map<String, Object>> dynamicObjectslist2ListMap(List<DynamicObject> objs) {
        // Always passes true, so Long ids in every row come out as strings.
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(objs.size());
        for (DynamicObject obj : objs) {
            list.add(DynamicObjectUtil.dynamicObjectToMap(obj, true));
        }
        return list;
    }

    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection collection) {
        // Passes false, so numeric ids stay as numbers.
        return dynamicObjectColletction2ListMap(collection, false);
    }

    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection collection, boolean long2String) {
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(collection.size());
        for (DynamicObject obj : collection) {
            list.add(DynamicObjectUtil.dynamicObjectToMap(obj, long2String));
        }
        return list;
    }

    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objs, boolean long2String) {
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(objs.length);
        for (DynamicObject obj : objs) {
            list.add(DynamicObjectUtil.dynamicObjectToMap(obj, long2String));
        }
        return list;
    }

    /**
     * 不建议使用
     * @param value
     * @return
     */
    @SdkDeprecated
    public static long getDynamicObjectLongValue(Object value) {
        // Gives the primary key of an entity or the parsed text of any other value; any failure,
        // such as null or "12.5", ends in 0L, which callers cannot tell from a real zero id.
        try {
            if (value instanceof DynamicObject) {
                return Long.parseLong(((DynamicObject) value).getPkValue().toString());
            }
            return Long.parseLong(value.toString());
        } catch (Exception e) {
            // nothing to do
        }
        return 0L;
    }


    /**
     * Any exception thrown by get is turned into null.
     */
    public static Object getValue(DynamicObject object, String fieldId) {
        try {
            return object.get(fieldId);
        } catch (Exception e) {
            return null;
        }
    }
    public static String fieldToString(Object value) {
        return fieldToString(value, null);
    }
    /**
     * Null becomes "", a Date uses "yyyy-MM-dd" when no format is given, a BigDecimal uses
     * "#0.##", which keeps at most two decimals and drops trailing zeros (3.456 gives "3.46", 10
     * gives "10"), and anything else uses toString.
     */
    public static String fieldToString(Object value, String format) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return value.toString();
        }
        if (value instanceof Date) {
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(format)) {
                format = "yyyy-MM-dd";
            }
            return DateUtils.format((Date) value, format);
        }
        if (value instanceof BigDecimal) {
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(format)) {
                format = "#0.##";
            }
            DecimalFormat decimalFormat = new DecimalFormat(format);
            return decimalFormat.format(value);
        }
        return value.toString();
    }

    /**
     * Only String values are escaped; for example a<b becomes a&lt;b, and other objects, including
     * null, are returned unchanged.
     */
    public static Object htmlEncode(Object obj) {
        if (obj instanceof String) {
            String input = (String)obj;
            StringBuilder output = new StringBuilder();
            int len = input.length();
            for (int i = 0; i < len; i++) {
                char ch = input.charAt(i);
                // Ampersand must map to &amp; so existing text is not mistaken for an entity; each
                // character is handled once, so no double escaping arises within one call.
                if (ch == '&') {
                    output.append("&amp;");
                } else if (ch == '<'){
                    output.append("&lt;");
                }else if (ch == '>'){
                    output.append("&gt;");
                }else if (ch == '"'){
                    output.append("&quot;");
                } else {
                    output.append(ch);
                }
            }
            return output.toString();
        }
        return obj;
    }

    /**
     * 对象反序列化
     * @param objStr 实体序列化后得字符串
     * @param entityName 实体名称
     * @return DynamicObject
     */
    public static DynamicObject stringToDynamicObject(String objStr, String entityName) {
        // The type comes from the metadata cache by entity name, and only the first deserialized
        // object is returned; a null string or an empty result gives null.
        if (objStr == null) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        Object[] objects = DynamicObjectSerializeUtil.deserialize(objStr, type);
        if (objects != null && objects.length > 0) {
            return (DynamicObject) objects[0];
        }
        return null;
    }

    /**
     * 对象反序列化
     * @param objStr 实体序列化后得字符串
     * @param entityName 实体名称
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection stringToDynamicObjectCollection(String objStr, String entityName) {
        // Unlike stringToDynamicObject there is no null check on objStr; an empty result gives an
        // empty collection rather than null.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        Object[] objects = DynamicObjectSerializeUtil.deserialize(objStr, type);
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (objects != null && objects.length > 0) {
            for (Object object : objects) {
                result.add((DynamicObject) object);
            }
        }
        return result;
    }

    /**
     * 动态对象序列化 和 stringToDynamicObject对应
     * @param object
     * @param entityName
     * @return
     */
    public static String dynamicObjectToString(DynamicObject object, String entityName) {
        if (object == null) {
            return null;
        }
        // The type is constructed from the entity name here, not looked up in the metadata cache
        // as the reading methods do.
        DynamicObjectType type = new DynamicObjectType(entityName);
        return DynamicObjectSerializeUtil.serialize(new Object[]{object}, type);
    }

    /**
     * 动态对象集合序列化 和 stringToDynamicObjectCollection对应
     * @param object
     * @param entityName
     * @return
     */
    public static String dynamicObjectCollectionToString(DynamicObjectCollection object, String entityName) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // The collection is copied into an Object array of its exact size, because serialize takes
        // an array.
        return DynamicObjectSerializeUtil.serialize(object.toArray(new Object[object.size()]), type);
    }
}
