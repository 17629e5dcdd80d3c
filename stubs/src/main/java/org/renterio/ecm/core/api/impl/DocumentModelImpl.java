/*
 * Stand-in of the Renterio platform API: an in-memory document. Top-level properties are kept in a
 * map; an xpath such as files:files/0/file walks lists by index and complex (Map) values by field
 * name.
 */
package org.renterio.ecm.core.api.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.model.PropertyNotFoundException;

public class DocumentModelImpl implements DocumentModel {

    protected final Map<String, Serializable> properties = new HashMap<>();

    protected final String type;

    protected final String[] schemas;

    protected String id;

    protected String repositoryName;

    protected String parentPath;

    protected String name;

    public DocumentModelImpl(String parentPath, String name, String type, String... schemas) {
        this.parentPath = parentPath;
        this.name = name;
        this.type = type;
        this.schemas = schemas;
    }

    /** Called by the session that stores the document. */
    public void attach(String repositoryName, String id) {
        this.repositoryName = repositoryName;
        this.id = id;
    }

    /** Called by the session that moves the document. */
    public void setPath(String parentPath, String name) {
        this.parentPath = parentPath;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return (String) getPropertyValue("dc:title");
    }

    @Override
    public String getPathAsString() {
        if (parentPath == null) {
            return "/";
        }
        return parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
    }

    @Override
    public String getRepositoryName() {
        return repositoryName;
    }

    @Override
    public String[] getSchemas() {
        return schemas;
    }

    @Override
    public Serializable getPropertyValue(String xpath) {
        String[] segments = xpath.split("/");
        Object value = properties.get(segments[0]);
        for (int i = 1; i < segments.length; i++) {
            if (value instanceof List<?> list) {
                int index;
                try {
                    index = Integer.parseInt(segments[i]);
                } catch (NumberFormatException e) {
                    throw new PropertyNotFoundException(xpath);
                }
                if (index < 0 || index >= list.size()) {
                    throw new PropertyNotFoundException(xpath);
                }
                value = list.get(index);
            } else if (value instanceof Map<?, ?> map) {
                // A missing map field or an unset top-level name gives null here, while the
                // platform throws PropertyNotFoundException for names its schemas lack.
                value = map.get(segments[i]);
            } else {
                throw new PropertyNotFoundException(xpath);
            }
        }
        return (Serializable) value;
    }

    @Override
    public void setPropertyValue(String xpath, Serializable value) {
        // The whole xpath is stored as one key here, so a later getPropertyValue of
        // files:files/0/file throws; the platform sets the nested value instead.
        properties.put(xpath, value);
    }
}
