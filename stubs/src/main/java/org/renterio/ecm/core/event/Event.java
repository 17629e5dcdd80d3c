/*
 * Stand-in of the Renterio platform API: a named event and its context.
 */
package org.renterio.ecm.core.event;

public interface Event {

    String getName();

    EventContext getContext();

    /** Asks the event service to rethrow the exception a listener throws on this event. */
    void markBubbleException();

    boolean isBubbleException();
}
