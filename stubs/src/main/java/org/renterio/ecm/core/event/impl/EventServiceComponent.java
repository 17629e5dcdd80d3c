/*
 * Stand-in of the Renterio platform API: the event service, whose listeners come from the
 * "listener" point. A listener's exception is rethrown when the event was marked to bubble, and
 * logged otherwise.
 */
package org.renterio.ecm.core.event.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.event.Event;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.EventService;
import org.renterio.runtime.model.DefaultComponent;

public class EventServiceComponent extends DefaultComponent implements EventService {

    public static final String NAME = "org.renterio.ecm.core.event.EventServiceComponent";

    public static final String LISTENER_XP = "listener";

    private static final Logger log = LogManager.getLogger(EventServiceComponent.class);

    /** Listeners by event name. */
    protected final Map<String, List<EventListener>> listeners = new HashMap<>();

    @Override
    public void start() {
        for (EventListenerDescriptor descriptor : this.<EventListenerDescriptor> getDescriptors(LISTENER_XP)) {
            EventListener listener;
            try {
                listener = descriptor.klass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the listener " + descriptor.name, e);
            }
            for (String event : descriptor.events) {
                listeners.computeIfAbsent(event, name -> new ArrayList<>()).add(listener);
            }
        }
    }

    @Override
    public void fireEvent(Event event) {
        for (EventListener listener : listeners.getOrDefault(event.getName(), List.of())) {
            try {
                listener.handleEvent(event);
            } catch (RuntimeException e) {
                if (event.isBubbleException()) {
                    throw e;
                }
                log.error("Listener {} failed on {}", listener, event.getName(), e);
            }
        }
    }
}
