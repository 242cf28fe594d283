/*
 * Attributes attached to a remote log record: a copy of the given map plus chained entries.
 */
package io.privonor.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LogAttributes {

    public final Map<String, Object> values;

    public LogAttributes(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public LogAttributes put(String key, String value) {
        values.put(key, value);
        return this;
    }
}
