// Stand-in for the host platform's query filter: path, operator, value, and appended conditions.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a row meets this condition and every appended one. */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        boolean match;
        switch (cp.trim().toLowerCase()) {
            case QCP.equals:
                match = DataStore.same(actual, value);
                break;
            case QCP.not_equals:
                match = !DataStore.same(actual, value);
                break;
            case QCP.in:
                match = DataStore.in(actual, value);
                break;
            // Only =, != and in are matched in this stub; any other operator throws. The
            // platform's query filter also accepts other operators, such as comparisons and like.
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
        return match && ands.stream().allMatch(filter -> filter.test(row));
    }
}
