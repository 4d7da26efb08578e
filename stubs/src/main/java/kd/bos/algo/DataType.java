/*
 * Stand-in for the host platform: the value type of a DataSet field.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public final class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    /** The type whose values are of the given Java class (AnyType when none fits). */
    public static DataType of(Class<?> clazz) {
        for (DataType type : new DataType[] {StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType}) {
            if (type.javaType.isAssignableFrom(clazz)) {
                return type;
            }
        }
        return AnyType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return name;
    }
}
