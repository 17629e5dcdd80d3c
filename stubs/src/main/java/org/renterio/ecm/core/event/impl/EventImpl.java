/*
 * Stand-in of the Renterio platform API: a fired event.
 */
package org.renterio.ecm.core.event.impl;

import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventContext;

public class EventImpl implements Event {

    protected final String name;

    protected final EventContext context;

    protected boolean bubbleException;

    public EventImpl(String name, EventContext context) {
        this.name = name;
        this.context = context;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EventContext getContext() {
        return context;
    }

    @Override
    public void markBubbleException() {
        bubbleException = true;
    }

    @Override
    public boolean isBubbleException() {
        return bubbleException;
    }
}
