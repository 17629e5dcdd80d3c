/*
 * Stand-in of the Renterio platform API: the registered schemas by name.
 */
package org.renterio.ecm.core.schema;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renterio.ecm.core.schema.types.Schema;

public class SchemaManager {

    protected final Map<String, Schema> schemas = new ConcurrentHashMap<>();

    /** @return the schema, or {@code null} when none has that name */
    public Schema getSchema(String name) {
        return schemas.get(name);
    }

    public void registerSchema(Schema schema) {
        schemas.put(schema.getName(), schema);
    }
}
