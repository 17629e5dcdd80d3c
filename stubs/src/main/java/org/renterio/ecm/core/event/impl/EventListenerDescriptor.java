/*
 * Stand-in of the Renterio platform API: a listener contributed to the event service, with the
 * names of the events it listens to.
 */
package org.renterio.ecm.core.event.impl;

import java.util.ArrayList;
import java.util.List;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.runtime.model.Descriptor;

@XObject("listener")
public class EventListenerDescriptor implements Descriptor {

    @XNode("@name")
    protected String name;

    @XNode("@class")
    protected Class<? extends EventListener> klass;

    @XNodeList(value = "event", type = ArrayList.class, componentType = String.class)
    protected List<String> events = new ArrayList<>();

    @Override
    public String getId() {
        return name;
    }

    /** A later contribution of the same name replaces the earlier one. */
    @Override
    public Descriptor merge(Descriptor other) {
        return other;
    }
}
