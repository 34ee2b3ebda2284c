/*
 * Field annotation readable by reflection at run time; holds a single property name.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For an ArrayList&lt;String&gt; field, the property taken from each object of the response array.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface KeyInJSON {
    /**
     * e.g. "name" collects each element's name into the list.
     */
    String value();
}
