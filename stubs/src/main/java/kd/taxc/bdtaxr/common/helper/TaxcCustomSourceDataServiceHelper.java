// Working replacement for the outside base module's TaxcCustomSourceDataServiceHelper: sums a custom data source's field from the store.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Meta;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;

/*
 * The data source tctb_custom_datasource(tableId) flags, in its entry rows, the org field (orgstate "true") and the
 * date field (datastate "true") of the entity it describes. Rows of that entity are kept when the org field equals
 * orgId, the date field lies in [start, end], the where-JSON holds and each extra filter whose field the entity
 * declares holds. Ordinary entities: sum of selectKey. V3 ("tpo_col_member"): the entity is the data source's name
 * (a V3 main table) and the sum is of tpo_col_member.value with entryid = kept main ids and fieldid = selectKey.
 * Where-JSON: [{"property": "billstatus", "cp": "=", "value": "C"}, ...] (ANDed; a single object also works).
 */
public class TaxcCustomSourceDataServiceHelper {

    private static final String V3_MEMBER = "tpo_col_member";

    // categoryId is not a filter by itself: the tax type filter comes in customFilters when wanted.
    public static BigDecimal queryBizDataRetSum(Long orgId, Date startDate, Date endDate, Long tableId, String selectKey,
            String selectKeyEntity, String whereFilterJson, Map<String, QFilter> customFilters, Long categoryId,
            QFilter customFilter) {
        List<QFilter> extra = new ArrayList<>();
        if (customFilters != null) {
            extra.addAll(customFilters.values());
        }
        if (customFilter != null) {
            extra.add(customFilter);
        }
        return sum(orgId, startDate, endDate, tableId, selectKey, selectKeyEntity, whereFilterJson, extra);
    }

    public static BigDecimal queryBizDataRetSum(Long orgId, Date startDate, Date endDate, Long tableId, String selectKey,
            String selectKeyEntity, String whereFilterJson, Map<String, QFilter> customFilters, QFilter customFilter) {
        return queryBizDataRetSum(orgId, startDate, endDate, tableId, selectKey, selectKeyEntity, whereFilterJson,
                customFilters, null, customFilter);
    }

    // null when the data source does not exist.
    private static BigDecimal sum(Long orgId, Date start, Date end, Long tableId, String selectKey, String selectKeyEntity,
            String whereJson, List<QFilter> extra) {
        List<DynamicObject> source = QueryServiceHelper.query("tctb_custom_datasource",
                "name,entryentity.fieldname,entryentity.orgstate,entryentity.datastate",
                new QFilter("id", "=", tableId).toArray());
        if (source.isEmpty()) {
            return null;
        }
        boolean v3 = V3_MEMBER.equals(selectKeyEntity);
        String entity = v3 ? source.get(0).getString("name") : selectKeyEntity;
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject field : source) {
            String name = field.getString("entryentity.fieldname");
            if ("true".equals(field.getString("entryentity.orgstate")) && orgId != null) {
                filters.add(new QFilter(name, "=", orgId));
            }
            if ("true".equals(field.getString("entryentity.datastate"))) {
                if (start != null) {
                    filters.add(new QFilter(name, ">=", start));
                }
                if (end != null) {
                    filters.add(new QFilter(name, "<=", end));
                }
            }
        }
        filters.addAll(whereFilters(whereJson));
        Meta meta = Meta.get(entity);
        for (QFilter f : extra) {
            if (declares(meta, f.getProperty())) {
                filters.add(f);
            }
        }
        QFilter[] all = filters.toArray(new QFilter[0]);
        if (!v3) {
            return total(QueryServiceHelper.query(entity, selectKey, all));
        }
        List<Object> ids = QueryServiceHelper.query(entity, "id", all).stream().map(r -> r.get("id"))
                .collect(Collectors.toList());
        return total(QueryServiceHelper.query(V3_MEMBER, "value", new QFilter[] {
                new QFilter("entryid", "in", ids), new QFilter("fieldid", "=", Long.parseLong(selectKey)) }));
    }

    private static BigDecimal total(List<DynamicObject> rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = BigDecimalUtil.addObject(total, row.get(0));
        }
        return total;
    }

    // The first segment of the property must be "id", a declared field or an entry of the entity.
    private static boolean declares(Meta meta, String property) {
        if (meta == null || property == null) {
            return false;
        }
        String root = property.split("\\.")[0].toLowerCase();
        return "id".equals(root) || meta.fieldType(root) != null || meta.entries.containsKey(root);
    }

    private static List<QFilter> whereFilters(String json) {
        List<QFilter> filters = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return filters;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(json);
            for (JsonNode c : node.isArray() ? node : mapper.createArrayNode().add(node)) {
                filters.add(new QFilter(c.path("property").asText(), c.path("cp").asText("="),
                        c.hasNonNull("value") ? mapper.treeToValue(c.get("value"), Object.class) : null));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad where filter json: " + json, e);
        }
        return filters;
    }
}
