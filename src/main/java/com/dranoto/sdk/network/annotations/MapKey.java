/*
 * Field annotation readable by reflection at run time; holds property names in a fixed order.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For a LinkedHashMap field, the two property names of each array element: the map key and the
 * list.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MapKey {
    /**
     * Position 0 is the key property, position 1 the list property.
     */
    String[] value();
}
