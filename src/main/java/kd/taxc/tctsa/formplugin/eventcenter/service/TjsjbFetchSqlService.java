package kd.taxc.tctsa.formplugin.eventcenter.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 统计税金取数服务
 */
public interface TjsjbFetchSqlService {

    /**
     * 按取数表配置查询子表数据，金额字段在第0列
     */
    DynamicObjectCollection queryElement(Long orgid, Map<String, String> fieldMatchMap, DynamicObject orgstate,
            DynamicObject datastate, String name, String subname, String selectFields, String tabletype,
            DynamicObject yearstate, DynamicObject monthstate, Date startDate, Date endDate, String dataType, Long id);

    /**
     * 取数字段列表（可修改的列表）
     */
    List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String name, String subname,
            Map<String, String> rule);

    /**
     * 按取数规则汇总，返回 accessfield -> 金额
     */
    Map<String, BigDecimal> queryElementReturnMap(Long orgId, Date skssqq, Date skssqz, String type, Long taxtypeId,
            String businesssource, Map<String, Object> customFilterMap);
}
