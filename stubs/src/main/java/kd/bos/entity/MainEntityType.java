// Stand-in for the host platform's MainEntityType: the type of a top-level entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, Meta meta) {
        super(name, meta);
    }
}
