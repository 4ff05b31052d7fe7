/*
 * Stand-in for the host platform's query filter: one property, one compare and one value, tested
 * against a row of the in-memory store. Compares: in, =, >=, <= and "is not null".
 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean test(Map<String, Object> row) {
        Object field = row.get(property);
        switch (compare) {
            case "in":
                return ((Collection<?>) value).contains(field);
            case "=":
                return Objects.equals(field, value);
            case ">=":
                return field != null && ((Comparable) field).compareTo(value) >= 0;
            case "<=":
                return field != null && ((Comparable) field).compareTo(value) <= 0;
            case "is not null":
                return field != null;
            default:
                throw new IllegalArgumentException("unknown compare: " + compare);
        }
    }
}
