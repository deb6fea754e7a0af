// Stand-in for the host platform's entity helper, reading and writing the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /** Matching rows as new objects holding id and the selected properties only. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> matched = match(filters);
        if (orderBy != null) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> byField = (a, b) -> DataStore.compare(a.get(words[0]), b.get(words[0]));
                order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
            }
            matched.sort(order);
        }
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim)
                .filter(field -> !field.isEmpty()).collect(Collectors.toList());
        return matched.stream().map(row -> {
            DynamicObject result = new DynamicObject(row.getDataEntityType());
            result.set("id", row.get("id"));
            fields.forEach(field -> select(result, row, field));
            return result;
        }).toArray(DynamicObject[]::new);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] result = query(selectFields, filters, orderBy);
        return result.length == 0 ? null : result[0];
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObject loadSingle(Object pk) {
        DynamicObject[] result = loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", pk)});
        return result.length == 0 ? null : result[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return match(filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pks)});
    }

    public Object[] save(DynamicObject[] dynamicObjects) {
        return Arrays.stream(dynamicObjects).map(this::saveOne).toArray();
    }

    public Object[] save(DynamicObjectCollection dynamicObjects) {
        return save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject dynamicObject) {
        return DataStore.save(entityName, dynamicObject);
    }

    public void delete(Object[] pks) {
        Arrays.stream(pks).forEach(pk -> DataStore.delete(entityName, pk));
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !match(filters).isEmpty();
    }

    public int count(String entityName, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).match(filters).size();
    }

    private List<DynamicObject> match(QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row))) {
                result.add(row);
            }
        }
        return result;
    }

    /** Copies one selected property, a dotted one into a nested object of the referenced row. */
    private static void select(DynamicObject target, DynamicObject source, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            target.set(path, DataStore.copy(source.get(path)));
            return;
        }
        String head = path.substring(0, dot);
        Object ref = source.get(head);
        if (ref == null) {
            target.set(head, null);
            return;
        }
        DynamicObject referenced = ref instanceof DynamicObject ? (DynamicObject) ref : DataStore.find(DataStore.toLong(ref));
        if (referenced == null) {
            referenced = new DynamicObject(new DynamicObjectType(head));
            referenced.set("id", ref);
        }
        DynamicObject nested = target.get(head) instanceof DynamicObject ? (DynamicObject) target.get(head) : null;
        if (nested == null) {
            nested = new DynamicObject(referenced.getDataEntityType());
            nested.set("id", referenced.get("id"));
            target.set(head, nested);
        }
        select(nested, referenced, path.substring(dot + 1));
    }
}
