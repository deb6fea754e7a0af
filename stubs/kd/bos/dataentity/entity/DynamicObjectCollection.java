// Stand-in for the host platform's collection of entry rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType entryType;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry"));
    }

    public DynamicObjectCollection(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public DynamicObject addNew() {
        DynamicObject entry = new DynamicObject(entryType);
        add(entry);
        return entry;
    }
}
