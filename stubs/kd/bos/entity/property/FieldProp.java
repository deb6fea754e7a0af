// Stand-in for the host platform's field property: name, must-input flag and default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final boolean mustInput;
    private final Object defValue;

    public FieldProp(String name, boolean mustInput, Object defValue) {
        this.name = name;
        this.mustInput = mustInput;
        this.defValue = defValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public Object getDefValue() {
        return defValue;
    }
}
