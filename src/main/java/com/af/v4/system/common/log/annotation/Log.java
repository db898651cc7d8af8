/*
 * Runtime-visible method marker carrying a title and business type for operation logging; they
 * default to an empty title and OTHER.
 */
package com.af.v4.system.common.log.annotation;

import com.af.v4.system.common.log.enums.BusinessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志标记
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {

    String title() default "";

    BusinessType businessType() default BusinessType.OTHER;
}
