/*
 * Stand-in of the Renterio platform API: dispatches events to their listeners.
 */
package org.renterio.ecm.core.event;

public interface EventService {

    void fireEvent(Event event);
}
