/*
 * Runtime-retained field marker that mapping code reads by reflection when converting recognition
 * output.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 识别结果字段映射：keys 为识别接口返回的字段名，任一命中即赋值到被注解的字段
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RecognitionConvert {

    /**
     * Aliases let one field accept differently named outputs.
     */
    String[] keys();
}
