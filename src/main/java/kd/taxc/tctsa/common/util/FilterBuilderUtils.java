/*
 * Turns a rule's JSON filter text into a single platform QFilter, reading each condition's
 * property, operator and value through Jackson's tree model.
 */
package kd.taxc.tctsa.common.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.orm.query.QFilter;

/**
 * The filter JSON of a statistics rule: a JSON array of conditions {"property": "billstatus", "cp": "=",
 * "value": "C"} ("cp" defaults to "="), ANDed; a single object works too. The same form as the rule filters the
 * custom data-source service reads.
 */
public class FilterBuilderUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    // null for empty JSON or no condition; the first condition is the filter, the others are ANDed on as nests.
    public static QFilter buildFilter(String filterJson, String entityNumber) {
        if (filterJson == null || filterJson.trim().isEmpty()) {
            return null;
        }
        QFilter filter = null;
        try {
            JsonNode root = MAPPER.readTree(filterJson);
            // A lone object is wrapped in a one-element array, so both shapes go through the same
            // loop.
            for (JsonNode c : root.isArray() ? root : MAPPER.createArrayNode().add(root)) {
                // A missing "value" gives a null operand, a number stays numeric, and an array
                // becomes a list. For example,
                // [{"property":"billstatus","value":"C"},{"property":"amount","cp":">","value":100}]
                // gives billstatus = "C" and amount > 100.
                QFilter condition = new QFilter(c.path("property").asText(), c.path("cp").asText("="),
                        c.hasNonNull("value") ? MAPPER.treeToValue(c.get("value"), Object.class) : null);
                filter = filter == null ? condition : filter.and(condition);
            }
        } catch (Exception e) {
            // JSON errors and QFilter errors alike surface as IllegalArgumentException naming the
            // entity and the text.
            throw new IllegalArgumentException("bad filter JSON of " + entityNumber + ": " + filterJson, e);
        }
        return filter;
    }
}
