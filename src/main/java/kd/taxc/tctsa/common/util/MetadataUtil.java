/*
 * Builds a query select list from an entity's cached metadata, with id first.
 */
package kd.taxc.tctsa.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

    // Select list "id,<every header field>" of the entity (entries left out: one row per record); "id" if unknown.
    public static String getAllFieldString(String entityNumber) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (String field : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().keySet()) {
            // The loop skips "id" because it is already first; without the check it would appear
            // twice.
            if (!"id".equals(field)) {
                fields.add(field);
            }
        }
        return String.join(",", fields);
    }
}
