/* Stand-in for the host platform's entity object: one row of the in-memory store. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public long getLong(String name) {
        return ((Number) values.get(name)).longValue();
    }

    public String getString(String name) {
        return (String) values.get(name);
    }
}
