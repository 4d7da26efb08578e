/*
 * Stand-in for the host platform: conversions between query results and DataSets.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowsDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class ORMUtil {

    private ORMUtil() {
    }

    /** The rows left in the data set as DynamicObjects of a type named entityName (fields: the columns). */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (String name : names) {
            type.addProperty(new DynamicProperty(name, dataSet.getRowMeta().getField(dataSet.getRowMeta().getFieldIndex(name)).getDataType().getJavaType()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }

    /** Query result rows as a DataSet: one column per property of the rows' type. */
    public static DataSet toDataSet(DynamicObjectCollection rows) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
            names.add(property.getName());
        }
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            Class<?> javaType = Object.class;
            for (DynamicObject row : rows) {
                Object value = row.get(names.get(i));
                if (value != null) {
                    javaType = value.getClass();
                    break;
                }
            }
            fields[i] = new Field(names.get(i), DataType.of(javaType));
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row.get(names.get(i));
            }
            data.add(values);
        }
        return new RowsDataSet(new RowMeta(fields), data);
    }
}
