/*
 * Field annotation readable by reflection at run time; holds the one string that maps to true.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For a boolean field, the response string that gives true; any other value gives false.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringToBoolean {
    /**
     * e.g. with "Y", a response of "Y" sets true and "N" sets false.
     */
    String value();
}
