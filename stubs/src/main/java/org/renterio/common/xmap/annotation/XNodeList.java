/*
 * Stand-in of the Renterio platform API: XMap annotation, see org.renterio.common.xmap.XMap.
 */
package org.renterio.common.xmap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XNodeList {

    String value();

    @SuppressWarnings("rawtypes")
    Class<? extends Collection> type();

    Class<?> componentType();
}
