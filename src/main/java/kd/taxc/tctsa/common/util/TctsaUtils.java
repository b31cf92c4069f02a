/*
 * Gathers three independent helpers for the tax statistics module: one splits a date range into
 * the whole filing periods it covers, one turns a JSON array into maps of text, and one reads
 * chosen fields of a single org. They share no state except one Jackson mapper, which is reused
 * across calls and never reconfigured. The org lookup swallows its failures and logs them at info
 * level. The JSON parser instead rethrows malformed input as an IllegalArgumentException.
 */
package kd.taxc.tctsa.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

public class TctsaUtils {

    private static final Log logger = LogFactory.getLog(TctsaUtils.class);

    /**
     * One mapper serves every call; readTree on an ObjectMapper that is not reconfigured can be
     * used from several threads at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The complete filing periods inside [start, end] (whole days), in order, each as a map with "startdate" and
     * "enddate". Period types: "1" month, "2" quarter, "3" half year, "4" year; others give an empty list.
     */
    public static List<Map<String, Date>> getCalDate(String period, Date start, Date end) {
        List<Map<String, Date>> periods = new ArrayList<>();
        // Maps the period code to months per period, e.g. "2" gives 3; an unknown code gives 0,
        // which the next check turns into an empty list.
        int months = "1".equals(period) ? 1 : "2".equals(period) ? 3 : "3".equals(period) ? 6 : "4".equals(period) ? 12 : 0;
        if (months == 0 || start == null || end == null) {
            return periods;
        }
        // Both bounds are taken to the start of their day, so the comparisons below ignore time of
        // day and an end time late in the day still counts that whole day.
        Date from = DateUtils.dayStart(start);
        Date to = DateUtils.dayStart(end);
        // Each step starts the next period right after the current one ends, so periods follow
        // each other without gaps; the loop stops once a period would start after to.
        for (Date p = DateUtils.firstDay(from, months); !p.after(to); p = DateUtils.dayAfter(DateUtils.lastDay(p, months))) {
            Date pEnd = DateUtils.lastDay(p, months);
            // A period that starts before from or ends after to is skipped rather than cut short,
            // so a range beginning or ending mid-period loses that partial period.
            if (!p.before(from) && !pEnd.after(to)) {
                Map<String, Date> map = new HashMap<>(4);
                map.put("startdate", p);
                map.put("enddate", pEnd);
                periods.add(map);
            }
        }
        return periods;
    }

    /**
     * A JSON array of objects as maps of text; scalar values as their text, arrays and objects as JSON text.
     * Empty list for null or blank input.
     */
    public static List<Map<String, String>> parseJson(String json) {
        List<Map<String, String>> list = new ArrayList<>();
        // Blank input gives an empty list rather than a parse error.
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(json);
        } catch (Exception e) {
            // The whole input text is put into the message, so large payloads make long messages.
            throw new IllegalArgumentException("not a JSON array: " + json, e);
        }
        // Iterating a JsonNode walks array elements. A root object yields its field values
        // instead, and a scalar root yields nothing, so a non-array input does not fail here.
        for (JsonNode item : root) {
            if (!item.isObject()) {
                // A non-object element keeps its place as null, so list indices still match the
                // array positions; callers must check for null.
                list.add(null);
                continue;
            }
            Map<String, String> map = new LinkedHashMap<>();
            // JSON null becomes a Java null, a scalar becomes its text (true gives "true"), and a
            // nested object or array becomes its JSON text, e.g. {"a":1}; LinkedHashMap keeps the
            // field order.
            item.fields().forEachRemaining(f -> map.put(f.getKey(), f.getValue().isNull() ? null
                    : f.getValue().isValueNode() ? f.getValue().asText() : f.getValue().toString()));
            list.add(map);
        }
        return list;
    }

    /**
     * The requested fields of the org (bos_org) as text, keyed by field name; empty when the lookup fails.
     * selectFields must not be empty.
     */
    public static Map<String, String> getInfoByOrgIdFromErp(String orgId, String... selectFields) {
        // orgId must be decimal long text. Anything else throws NumberFormatException here, before
        // the try, so it is not turned into an empty map like lookup errors are.
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(orgId));
        StringBuilder selectStrBuilder = new StringBuilder();
        for (int i = 0; i < selectFields.length; i++) {
            selectStrBuilder.append(selectFields[i]).append(',');
        }
        String temp = selectStrBuilder.toString();
        // Drops the trailing comma; with no fields, temp is empty and substring(0, -1) throws,
        // which is why selectFields must not be empty.
        String selectStr = temp.substring(0, temp.length() - 1);
        // Try-with-resources closes the DataSet on both the return path and the exception path.
        try (DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org", selectStr,
                new QFilter[]{idFilter}, "id")) {
            Map<String, String> map = new HashMap<>(8);
            Iterator<Row> iter = ds.iterator();
            // Only the first row is read; the id filter matches at most one org.
            if (iter.hasNext()) {
                Row row = iter.next();
                for (int i = 0; i < selectFields.length; i++) {
                    map.put(selectFields[i], row.getString(selectFields[i]));
                }
            }
            return map;
        } catch (Exception e) {
            // Any query failure, such as an unknown field name, is logged and gives an empty map,
            // the same result as an id with no org.
            logger.info("TctsaUtils.getInfoByOrgIdFromErp", e);
            return new HashMap<>(8);
        }
    }
}
