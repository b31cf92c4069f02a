// Stand-in for the host platform's MainEntityType: the type of a top-level entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, Meta meta) {
        super(name, meta);
    }

    /** The header fields declared in the metadata, in order (empty for an unknown entity). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        // Each property here carries only its field name.
        if (getMeta() != null) getMeta().fields.keySet().forEach(f -> fields.put(f, () -> f));
        return fields;
    }
}
