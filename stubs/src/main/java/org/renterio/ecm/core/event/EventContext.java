/*
 * Stand-in of the Renterio platform API: the properties an event carries.
 */
package org.renterio.ecm.core.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EventContext {

    protected final Map<String, Serializable> properties = new HashMap<>();

    public Serializable getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Serializable value) {
        properties.put(key, value);
    }
}
