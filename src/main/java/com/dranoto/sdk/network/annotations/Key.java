/*
 * Field annotation, readable by reflection at run time, carrying one or more response key names.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Response key of the field. One name renames the key; several names form a path into nested
 * objects, read as a string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Key {
    /**
     * e.g. {"data", "id"} reads data, then id inside it.
     */
    String[] value();
}
