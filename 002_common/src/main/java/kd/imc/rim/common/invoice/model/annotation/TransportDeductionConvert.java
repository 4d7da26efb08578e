/*
 * Runtime-retained field marker; unlike the other mapping annotations, it takes a single key.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 旅客运输抵扣字段映射：key 为旅客运输抵扣数据中的字段名
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TransportDeductionConvert {

    /**
     * For example, blockchain feeds ElectricInvoice.blockChain.
     */
    String key();
}
