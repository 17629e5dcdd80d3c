/*
 * Stand-in of the Renterio platform API: XMap annotation, see org.renterio.common.xmap.XMap.
 */
package org.renterio.common.xmap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XNodeMap {

    String value();

    /** The attribute of each element that keys the map, such as {@code @name}. */
    String key();

    @SuppressWarnings("rawtypes")
    Class<? extends Map> type();

    Class<?> componentType();
}
