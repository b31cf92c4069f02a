/*
 * Queries the statistics tax table with a caller-built filter list and field selection.
 */
package kd.taxc.tctsa.business.tjsjb;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TjsjbBusiness {

    public static final String TJSJB = "tctb_tjsjb";

    // Rows of the statistics tax table matching all filters, with the selected fields.
    public static DynamicObjectCollection queryTjsjbData(List<QFilter> filters, String selectFields) {
        // An empty filter list becomes an empty array and adds no condition.
        return QueryServiceHelper.query(TJSJB, selectFields, filters.toArray(new QFilter[0]));
    }
}
