// Working replacement for the outside base module's MetadataUtil: the select list of every field an entity declares.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Meta;

public class MetadataUtil {

    // "id", the header fields, then entry fields as "entry.field" (sub-entries likewise); "id" alone if unknown.
    public static String getAllFieldToQuery(String entityNumber) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        Meta meta = Meta.get(entityNumber);
        if (meta != null) {
            addFields(meta, "", fields);
        }
        return String.join(",", fields);
    }

    private static void addFields(Meta meta, String prefix, List<String> out) {
        for (String field : meta.fields.keySet()) {
            if (!"id".equals(field)) {
                out.add(prefix + field);
            }
        }
        for (Map.Entry<String, Meta> entry : meta.entries.entrySet()) {
            addFields(entry.getValue(), entry.getKey() + ".", out);
        }
    }
}
