/*
 * Stand-in of the Renterio platform API: a listener called for the events it is registered for.
 */
package org.renterio.ecm.core.event;

public interface EventListener {

    void handleEvent(Event event);
}
