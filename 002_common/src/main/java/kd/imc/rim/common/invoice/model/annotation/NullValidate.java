/*
 * Runtime-retained field marker that flags a model field as required when an invoice is validated.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 非空校验：被注解的字段为必填，exclude 中列出的发票类型（发票类型编码的字符串）不校验
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NullValidate {

    /**
     * Empty by default, so every type is checked; Invoice.invoiceDate excludes two types.
     */
    String[] exclude() default {};
}
