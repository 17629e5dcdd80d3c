/*
 * Stand-in of the Renterio platform API: the runtime's services, temporary files and the
 * deployment of components. deploy starts the host anew: it drops the services, repositories and
 * repository initialization handlers of a previous start, then loads the component XML files it is
 * given, beside the event service component, which is always there.
 */
package org.renterio.runtime.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.renterio.common.xmap.XMap;
import org.renterio.ecm.core.api.CoreInstance;
import org.renterio.ecm.core.event.EventService;
import org.renterio.ecm.core.event.impl.EventListenerDescriptor;
import org.renterio.ecm.core.event.impl.EventServiceComponent;
import org.renterio.ecm.core.repository.RepositoryInitializationHandler;
import org.renterio.runtime.model.DefaultComponent;
import org.renterio.runtime.model.Descriptor;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Framework {

    protected static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private Framework() {
    }

    /** @return the service, or {@code null} when none is served for that type */
    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    /** Serves a service set up by the host. */
    public static <T> void registerService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        return Files.createTempFile(prefix, suffix).toFile();
    }

    /**
     * Starts the host with the components of the given class path resources: each implementation is created and
     * activated, each extension's elements are loaded by XMap into the object class of the target point and handed to
     * the target component, then every component is started and the interfaces they provide are served.
     */
    public static synchronized void deploy(String... resources) {
        SERVICES.clear();
        CoreInstance.reset();
        RepositoryInitializationHandler.reset();
        Map<String, DefaultComponent> components = new LinkedHashMap<>();
        Map<String, Class<?>> points = new HashMap<>();
        Map<Class<?>, Object> provided = new LinkedHashMap<>();
        EventServiceComponent events = new EventServiceComponent();
        components.put(EventServiceComponent.NAME, events);
        points.put(EventServiceComponent.NAME + "/" + EventServiceComponent.LISTENER_XP, EventListenerDescriptor.class);
        provided.put(EventService.class, events);
        List<Element> roots = new ArrayList<>();
        try {
            for (String resource : resources) {
                Element root = parse(resource);
                roots.add(root);
                String name = root.getAttribute("name");
                for (String implementation : XMap.values(root, "implementation/@class")) {
                    DefaultComponent component = (DefaultComponent) load(implementation).getDeclaredConstructor()
                                                                                         .newInstance();
                    components.put(name, component);
                    component.activate();
                    for (String service : XMap.values(root, "service/provide/@interface")) {
                        provided.put(load(service), component);
                    }
                }
                for (Element point : XMap.elements(root, "extension-point")) {
                    points.put(name + "/" + point.getAttribute("name"),
                            load(XMap.values(point, "object/@class").get(0)));
                }
            }
            for (Element root : roots) {
                for (Element extension : XMap.elements(root, "extension")) {
                    String target = extension.getAttribute("target");
                    String point = extension.getAttribute("point");
                    DefaultComponent component = components.get(target);
                    Class<?> type = points.get(target + "/" + point);
                    if (component == null || type == null) {
                        throw new IllegalStateException("No extension point " + point + " on " + target);
                    }
                    for (Element contribution : XMap.elements(extension, "*")) {
                        component.registerContribution((Descriptor) XMap.load(type, contribution), point);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot deploy " + String.join(", ", resources), e);
        }
        components.values().forEach(DefaultComponent::start);
        SERVICES.putAll(provided);
    }

    protected static Element parse(String resource) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource " + resource);
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new IllegalArgumentException("Cannot read " + resource, e);
        }
    }

    protected static Class<?> load(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }
}
