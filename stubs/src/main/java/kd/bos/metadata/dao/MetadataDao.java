// Stand-in for the host platform's MetadataDao: form layout read from the "containers" of the form's metadata file.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Meta;

import java.util.List;
import java.util.Map;

/**
 * Builds the layout from the Meta containers alone, ignoring the category, and gives an empty
 * FormMetadata when no Meta exists.
 */
public class MetadataDao {
    /** Ids are the form numbers here. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** One item per container (no parent) and one per key listed in it (parent: the container). */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata fm = new FormMetadata();
        Meta m = Meta.get(id);
        if (m == null) return fm;
        for (Map.Entry<String, List<String>> c : m.containers.entrySet()) {
            String cid = id + "/" + c.getKey();
            fm.getItems().add(new ControlAp<>(cid, c.getKey(), null, new LocaleString(c.getKey())));
            for (String k : c.getValue()) fm.getItems().add(new ControlAp<>(cid + "/" + k, k, cid, new LocaleString(k)));
        }
        return fm;
    }
}
