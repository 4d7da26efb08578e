/*
 * Stand-in for the host platform: a reference to a row of another entity (base data); the value
 * is that row as a DynamicObject.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public BasedataProp() {
        super(null, DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
