/*
 * Builds the ORM filters of the statistics detail report from its filter panel and returns the
 * matching tctb_tjsjb rows as a DataSet. Chosen record ids take precedence over the period dates.
 * Tax type, org, area and segment conditions are added on top only when they hold values, all read
 * through getIds, which flattens the several shapes a filter value can take. The sort follows the
 * first column of the chosen statistic dimension, with id as the tie-breaker.
 */
package kd.taxc.tctsa.formplugin.statistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctsa.common.enums.TaxStatisticDimensionEnum;
import kd.taxc.tctsa.common.util.MetadataUtil;

/**
 * Query of the tax statistics report (tctsa_statistics_detail): the tctb_tjsjb records that the filter built by
 * TaxStatisticsRptPlugin selects, one row per record, ordered by the first column of the chosen dimension.
 */
public class TaxStatisticsRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final String TCTB_TJSJB = "tctb_tjsjb";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        List<QFilter> filters = new ArrayList<>();
        // When ids are given, the dates are ignored entirely, so a drill-down shows exactly its
        // records even if their periods lie outside the panel dates.
        List<Object> ids = getIds(filter, "ids");
        // Records picked on a card or the single-org page come by id; otherwise the period lies within the dates.
        if (!ids.isEmpty()) {
            filters.add(new QFilter("id", "in", ids));
        } else {
            Date startdate = filter.getDate("startdate");
            Date enddate = filter.getDate("enddate");
            // Either bound may be missing, and with neither the period is not limited. The start
            // is compared with the period start skssqq and the end with the period end skssqz, so
            // only periods wholly inside the range match: a Jan–Mar period is kept for the range
            // Jan 1 to Mar 31 but dropped for Feb 1 to Mar 31.
            if (startdate != null) {
                filters.add(new QFilter("skssqq", ">=", startdate));
            }
            if (enddate != null) {
                filters.add(new QFilter("skssqz", "<=", enddate));
            }
        }
        // An empty list adds nothing, so a selector left unset never narrows the result.
        addInFilter(filters, "taxtype", getIds(filter, "taxtype"));
        addInFilter(filters, "org", getIds(filter, "org"));
        // The management area and business segments reach the records through their org, as on the board cards.
        addInFilter(filters, "org.taxcarea", getIds(filter, "manageareas"));
        addInFilter(filters, "org.taxcbiz", getIds(filter, "bizsegment"));
        FilterItemInfo dimension = filter.getFilterItem("dimension");
        // With no dimension item the enum stays null and rows are ordered by id alone.
        TaxStatisticDimensionEnum dimensionEnum = dimension == null ? null
                : TaxStatisticDimensionEnum.getEnumByCode(String.valueOf(dimension.getValue()));
        // With a dimension, the field id of its first column leads the sort and id breaks ties
        // between rows with equal values.
        String orderBy = dimensionEnum == null ? "id" : dimensionEnum.getFirstColEnum().getRowMetaMsgInfo().getFieldId() + ",id";
        // All fields of the entity are selected, plus formno repeated under the alias sbbno.
        return QueryServiceHelper.queryDataSet(getClass().getName(), TCTB_TJSJB,
                MetadataUtil.getAllFieldString(TCTB_TJSJB) + ",formno as sbbno", filters.toArray(new QFilter[0]), orderBy);
    }

    private static void addInFilter(List<QFilter> filters, String field, List<Object> ids) {
        // An in condition with an empty list is skipped rather than added, so it cannot exclude
        // every row.
        if (!ids.isEmpty()) {
            filters.add(new QFilter(field, "in", ids));
        }
    }

    /**
     * Ids of a filter item: base data, multi base data rows, or a list of ids (empty when the item is missing).
     */
    private static List<Object> getIds(FilterInfo filter, String propName) {
        FilterItemInfo item = filter.getFilterItem(propName);
        // A missing item or a null value leaves the list empty.
        Object value = item == null ? null : item.getValue();
        List<Object> ids = new ArrayList<>();
        // Tested before the plain Collection branch, so multi base data rows give the primary keys
        // of their fbasedataid objects rather than the rows themselves.
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(row.getDynamicObject("fbasedataid").getPkValue());
            }
        } else if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getPkValue());
        } else if (value instanceof Collection) {
            // A plain list, such as the ids sent by a drill-down, is taken element by element as
            // it is; any other single value becomes a one-element list.
            ids.addAll((Collection<?>) value);
        } else if (value != null) {
            ids.add(value);
        }
        return ids;
    }
}
