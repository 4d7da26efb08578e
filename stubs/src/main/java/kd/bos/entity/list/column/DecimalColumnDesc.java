/* Stand-in for the host platform: a decimal column of a list; its cell value is {scale, amount}. */
package kd.bos.entity.list.column;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalColumnDesc extends AbstractColumnDesc {

    public DecimalColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }

    @Override
    public Object getValue(DynamicObject rowData) {
        Object value = rowData.get(getFieldKey());
        BigDecimal amount = value == null ? null : rowData.getBigDecimal(getFieldKey());
        return new Object[] {amount == null ? null : amount.scale(), amount};
    }
}
