/*
 * Stand-in for the host platform: a decimal (amount, quantity, rate) field.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        super(null, BigDecimal.class);
    }
}
