/*
 * Picks one of two fetch services by entity name. V3 declaration entities and the two accrual
 * entities get the multi-data service; every other name gets the main-table service. Both
 * instances are created once, when the class loads, and every caller receives the same objects.
 */
package kd.taxc.tctsa.formplugin.eventcenter.service;

import java.util.Arrays;
import java.util.List;

import kd.taxc.bdtaxr.common.constant.EntityV3Constant;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TjsjbFetchSqlServiceImplByMain;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TjsjbFetchSqlServiceImplByMultiData;

/**
 * 取数服务工厂：V3申报表及计提单据按多数据源汇总，其余自定义取数表按主表取数
 */
public class TjsjbFetchSqlServiceFactory {

    // 集团计提回写的取数实体（按单据id汇总）
    private static final List<String> MULTI_DATA_ENTITIES = Arrays.asList("itp_proviston_taxes", "gtcp_normal_jt_list");

    /**
     * Shared by all callers of factory; no new instance is created per call.
     */
    private static final TjsjbFetchSqlService byMainService = new TjsjbFetchSqlServiceImplByMain();

    private static final TjsjbFetchSqlService byMultiDataService = new TjsjbFetchSqlServiceImplByMultiData();

    /**
     * Matching is by exact entity number; an unknown or misspelt name gets the main-table service
     * rather than an error.
     */
    public static TjsjbFetchSqlService factory(boolean ischild, String name) {
        // ischild does not change the choice: both implementations read the sub-entity themselves.
        if (EntityV3Constant.ENTITY_V3.containsKey(name) || MULTI_DATA_ENTITIES.contains(name)) {
            return byMultiDataService;
        }
        return byMainService;
    }
}
