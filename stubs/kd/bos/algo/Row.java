// Stand-in for the host platform's data set row: values by column label, any case.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String label) {
        return values.get(label.toLowerCase());
    }

    public Long getLong(String label) {
        Object value = get(label);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String label) {
        Object value = get(label);
        return value == null ? null : value.toString();
    }
}
