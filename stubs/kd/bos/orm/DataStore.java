// Stand-in for the host platform's data store: one in-memory store of rows by entity, ids global.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DataStore {

    private static final AtomicLong NEXT_ID = new AtomicLong(100_000L);
    private static Map<String, Map<Long, DynamicObject>> rows = new LinkedHashMap<>();

    private DataStore() {
    }

    public static long nextId() {
        return NEXT_ID.incrementAndGet();
    }

    /** The host part empties the store; ids keep counting. */
    public static synchronized void clear() {
        rows = new LinkedHashMap<>();
    }

    /** A copy of the row with this id, whatever its entity, or null. */
    public static synchronized DynamicObject find(long id) {
        for (Map<Long, DynamicObject> entity : rows.values()) {
            if (entity.containsKey(id)) {
                return (DynamicObject) copy(entity.get(id));
            }
        }
        return null;
    }

    /** Copies of the stored rows of an entity. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows.getOrDefault(entity, Map.of()).values()) {
            result.add((DynamicObject) copy(row));
        }
        return result;
    }

    /**
     * A row whose id is stored already gets the object's values written over it; others are
     * inserted, with the next id when they have none. Returns the id.
     */
    public static synchronized long save(String entity, DynamicObject object) {
        long id = toLong(object.get("id"));
        if (id == 0L) {
            id = nextId();
            object.set("id", id);
        }
        Map<Long, DynamicObject> table = rows.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject row = table.computeIfAbsent(id, k -> new DynamicObject(new DynamicObjectType(entity)));
        object.getValues().forEach((name, value) -> row.set(name, store(value)));
        row.set("id", id);
        return id;
    }

    public static synchronized void delete(String entity, Object id) {
        rows.getOrDefault(entity, new LinkedHashMap<>()).remove(toLong(id));
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        rows.forEach((entity, table) -> {
            Map<Long, DynamicObject> tableCopy = new LinkedHashMap<>();
            table.forEach((id, row) -> tableCopy.put(id, (DynamicObject) copy(row)));
            copy.put(entity, tableCopy);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        // Swaps in the whole snapshot, so changes saved by other threads since it was taken are
        // lost too, unlike a database rollback.
        rows = snapshot;
    }

    /** A deep copy: objects and entry rows are copied, other values kept. */
    public static Object copy(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection target = new DynamicObjectCollection(source.getEntryType());
            source.forEach(entry -> target.add((DynamicObject) copy(entry)));
            return target;
        }
        if (value instanceof DynamicObject) {
            DynamicObject source = (DynamicObject) value;
            DynamicObject target = new DynamicObject(source.getDataEntityType());
            source.getValues().forEach((name, v) -> target.set(name, copy(v)));
            return target;
        }
        return value;
    }

    /** How a value is stored: a reference to a row with an id as that id, entry rows as copies. */
    private static Object store(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection target = new DynamicObjectCollection(source.getEntryType());
            for (DynamicObject entry : source) {
                DynamicObject stored = new DynamicObject(entry.getDataEntityType());
                entry.getValues().forEach((name, v) -> stored.set(name, store(v)));
                target.add(stored);
            }
            return target;
        }
        if (value instanceof DynamicObject) {
            DynamicObject source = (DynamicObject) value;
            long id = toLong(source.get("id"));
            return id != 0L ? (Object) id : copy(source);
        }
        return value;
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).get("id"));
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong((String) value);
        }
        return 0L;
    }

    /** Values compare by value: numbers whatever their box, true as "1", a reference by its id. */
    public static boolean same(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    public static boolean in(Object value, Object candidates) {
        if (candidates instanceof Collection) {
            return ((Collection<?>) candidates).stream().anyMatch(c -> same(value, c));
        }
        if (candidates instanceof Object[]) {
            return in(value, java.util.Arrays.asList((Object[]) candidates));
        }
        return same(value, candidates);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return comparable(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }
}
