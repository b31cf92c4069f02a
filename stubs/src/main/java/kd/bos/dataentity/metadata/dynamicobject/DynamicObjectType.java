// Stand-in for the host platform's DynamicObjectType: an entity or entry type built from a kd.bos.stub.Meta.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DynamicObjectType {
    private final String name;
    private final Meta meta;

    public DynamicObjectType(String name, Meta meta) {
        this.name = name;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    /** Stand-in internal: the metadata behind this type (null when the entity has none). */
    public Meta getMeta() {
        return meta;
    }

    /** A declared field or entry (or the implicit "id"); null otherwise. */
    public IDataEntityProperty getProperty(String propName) {
        if (meta == null || meta.fieldType(propName) == null && meta.entry(propName) == null) return null;
        String n = propName.toLowerCase(Locale.ROOT);
        return () -> n;
    }

    /** Stand-in internal: property names in order (query rows: the selected columns). */
    public List<String> propertyNames() {
        List<String> names = new ArrayList<>();
        if (meta == null) return names;
        if (meta.implicitId && !meta.fields.containsKey("id")) names.add("id");
        names.addAll(meta.fields.keySet());
        names.addAll(meta.entries.keySet());
        return names;
    }
}
