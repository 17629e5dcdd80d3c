/*
 * Stand-in of the Renterio platform API: fills an object annotated with XNode, XNodeList and
 * XNodeMap from a DOM element. A path is a "/" separated list of child element names ("*" for
 * any), whose last step may be an "@attribute"; a node's value is its trimmed text. String,
 * Boolean, Integer, Long and Class values are converted. A missing node leaves the field as it
 * was.
 */
package org.renterio.common.xmap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XNodeList;
import org.renterio.common.xmap.annotation.XNodeMap;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMap {

    private XMap() {
    }

    /** A new instance of {@code klass} filled from {@code element}. */
    @SuppressWarnings("unchecked")
    public static <T> T load(Class<T> klass, Element element) {
        try {
            T object = klass.getDeclaredConstructor().newInstance();
            for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    field.setAccessible(true);
                    XNode node = field.getAnnotation(XNode.class);
                    XNodeList list = field.getAnnotation(XNodeList.class);
                    XNodeMap map = field.getAnnotation(XNodeMap.class);
                    if (node != null) {
                        List<String> values = values(element, node.value());
                        if (!values.isEmpty()) {
                            field.set(object, convert(values.get(0), field.getType()));
                        }
                    } else if (list != null) {
                        List<String> values = values(element, list.value());
                        if (!values.isEmpty()) {
                            Collection<Object> collection = list.type().getDeclaredConstructor().newInstance();
                            for (String value : values) {
                                collection.add(convert(value, list.componentType()));
                            }
                            field.set(object, collection);
                        }
                    } else if (map != null) {
                        List<Element> entries = elements(element, map.value());
                        if (!entries.isEmpty()) {
                            Map<String, Object> values = map.type().getDeclaredConstructor().newInstance();
                            for (Element entry : entries) {
                                values.put(values(entry, map.key()).get(0),
                                        convert(entry.getTextContent().trim(), map.componentType()));
                            }
                            field.set(object, values);
                        }
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load " + klass.getName() + " from <" + element.getTagName()
                    + ">", e);
        }
    }

    /** The values a path reaches from {@code element}, in document order. */
    public static List<String> values(Element element, String path) {
        int slash = path.lastIndexOf('/');
        String last = path.substring(slash + 1);
        List<String> values = new ArrayList<>();
        if (last.startsWith("@")) {
            List<Element> owners = slash < 0 ? List.of(element) : elements(element, path.substring(0, slash));
            for (Element owner : owners) {
                if (owner.hasAttribute(last.substring(1))) {
                    values.add(owner.getAttribute(last.substring(1)));
                }
            }
        } else {
            for (Element found : elements(element, path)) {
                values.add(found.getTextContent().trim());
            }
        }
        return values;
    }

    /** The elements a path of child element names reaches from {@code element}, in document order. */
    public static List<Element> elements(Element element, String path) {
        List<Element> current = List.of(element);
        for (String name : path.split("/")) {
            List<Element> next = new ArrayList<>();
            for (Element parent : current) {
                for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element found && ("*".equals(name) || name.equals(found.getTagName()))) {
                        next.add(found);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    protected static Object convert(String value, Class<?> type) throws ClassNotFoundException {
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        }
        if (type == Class.class) {
            return Class.forName(value, true, Thread.currentThread().getContextClassLoader());
        }
        return value;
    }
}
