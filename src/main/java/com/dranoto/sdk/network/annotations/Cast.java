/*
 * Field annotation kept at run time, so reflection can read which class the field is sent as.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type the field is sent as, in place of its declared type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Cast {
    Class<?> value();
}
