/*
 * Sums configured statistics amounts per target field for one org and tax period.
 * queryElementReturnMap first loads a single rule config from tctsa_tjsjb_rule_config that matches
 * the date window, tax type, business source and optional type. It then parses each config entry's
 * source list from JSON and queries a sum for every source item through queryElementBigDecimal,
 * storing the entry's running total under its accessfield. V3 entities are summed from
 * tpo_col_member by field id. Other entities are first resolved by selectField to a custom
 * datasource field name, and items with no such mapping count as zero.
 */
package kd.taxc.tctsa.formplugin.eventcenter.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.EntityV3Constant;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.common.util.TctsaUtils;
import kd.taxc.tctsa.formplugin.eventcenter.service.TjsjbFetchSqlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class TjsjbFetchSqlServiceImplByMultiData implements TjsjbFetchSqlService {

    private static final Log logger = LogFactory.getLog(TjsjbFetchSqlServiceImplByMultiData.class);

    @Override
    public Map<String, BigDecimal> queryElementReturnMap(Long orgId, Date skssqq, Date skssqz, String type,
                                                         Long taxtypeId, String businesssource, Map<String, Object> customFilterMap) {
        logger.info("TjsjbFetchSqlServiceImplByMultiData.queryElementReturnMap,入参：orgId="+orgId+";skssqq="+skssqq+";skssqz="+skssqz
                +";type="+type+";taxtypeId="+taxtypeId+";businesssource="+businesssource);
        Map<String, BigDecimal> returnMap = new HashMap<>(8);
        // 条件数据
        QFilter effectdateQ = new QFilter("effectdate", "<=", skssqq);
        QFilter invaliddateQ = new QFilter("invaliddate", ">=", skssqz);
        QFilter typeQ = new QFilter("group", "=", taxtypeId);
        QFilter businesssourceQ = new QFilter("businesssource", "=", businesssource);
        Long taxareagroup = 0L;
        QFilter taxareagroupQ = null;
        // 该税种且业务来源为4时按主体类型过滤
        if (TsjsbWriteBackServiceImpl.USA_CIT_TAX_ID == taxtypeId && "4".equals(businesssource)) {
            taxareagroup = (Long) customFilterMap.get("taxareagroup");
            taxareagroupQ = new QFilter("taxareagroup", "=", taxareagroup);
        }
        // The tax area group condition is added only for the USA CIT tax id. Every other tax type
        // uses just the date, group and business source conditions.
        QFilter allQfilter =
                TsjsbWriteBackServiceImpl.USA_CIT_TAX_ID == taxtypeId
                        ? effectdateQ.and(invaliddateQ).and(typeQ).and(businesssourceQ).and(taxareagroupQ)
                        : effectdateQ.and(invaliddateQ).and(typeQ).and(businesssourceQ);

        // 如果type有值，则用type过滤
        if (StringUtils.isNotEmpty(type)) {
            // A non-empty type narrows the match to configs of that type; an empty type leaves it
            // out.
            allQfilter = allQfilter.and(new QFilter("type", "=", type));
        }

        QFilter[] qfilters = {allQfilter};
        // 查询出统计税金取数配置
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctsa_tjsjb_rule_config",
                "id,number,name,draftpurpose,entryentity.datasourcetext,entryentity.accessfield," +
                        "entryentity.datasourcejson,entryentity.datasourcejson_tag," +
                        "entryentity.recheck,entryentity.accessobject", qfilters);
        // 未查询到统计税金取数配置
        if (ObjectUtils.isEmpty(dynamicObject)) {
            logger.info("TjsjbFetchSqlServiceImplByMultiData未查询到统计税金取数配置");
            return new HashMap<>(8);
        }

        DynamicObjectCollection entryentitycol = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentitycol)) {
            logger.info("TjsjbFetchSqlServiceImplByMultiData未查询到统计税金取数配置的具体内容");
            return new HashMap<>(8);
        }

        // draftpurpose is passed into every custom-entity query below, where it becomes a filter
        // when it is non-empty.
        String draftpurpose = dynamicObject.getString("draftpurpose");

        //自定义取数表的字段，按分录id分组
        Map<String,List<DynamicObject>> fieldIdMap =  selectField(entryentitycol);
        //按取数规则逐项汇总
        for (DynamicObject object : entryentitycol) {
            String datasourcejsonTag = object.getString("datasourcejson_tag");
            // Only the first element of the parsed tag is used. Its "datasoucejson" value is
            // parsed again into the list of source items.
            List<Map<String, String>> list = TctsaUtils.parseJson(datasourcejsonTag);
            if (CollectionUtils.isNotEmpty(list)) {
                String datasourcejson = list.get(0).get("datasoucejson");
                List<Map<String, String>> mapList = TctsaUtils.parseJson(datasourcejson);
                // addtotal restarts at zero for each entry and collects that entry's items only.
                BigDecimal addtotal = BigDecimal.ZERO;
                for (Map<String, String> map : mapList) {
                    // Items without a tableid are skipped. For any other item, fieldid must be a
                    // number, or Long.parseLong throws.
                    if (null != map && !EmptyCheckUtils.isEmpty(map.get("tableid"))) {
                        Long tableId = Long.parseLong(map.get("tableid"));
                        Long fieldId = Long.parseLong(map.get("fieldid"));
                        BigDecimal selectValue = BigDecimal.ZERO;
                        if (EntityV3Constant.ENTITY_V3.containsKey(map.get("entityname"))){
                            // V3 entities are queried against tpo_col_member with the field id as
                            // the select key. A fresh empty map is passed, so the "id" branch of
                            // queryElementBigDecimal is never taken here.
                            selectValue = queryElementBigDecimal(orgId, skssqq, skssqz, tableId,
                                    fieldId.toString(), "tpo_col_member",
                                    map.get("filterjsond"), taxtypeId, draftpurpose, new HashMap<>(8));
                        }else if (fieldIdMap.containsKey(fieldId.toString()) && CollectionUtils.isNotEmpty(fieldIdMap.get(fieldId.toString()))){
                            //在自定义取数表分录中存在，按自定义取数字段查询
                            selectValue = queryElementBigDecimal(orgId, skssqq, skssqz, tableId,
                                    fieldIdMap.get(fieldId.toString()).get(0).getString("entryentity.fieldname"), map.get("entityname"),
                                    map.get("filterjsond"), taxtypeId, draftpurpose,customFilterMap);
                        }else{
                            selectValue =BigDecimal.ZERO;
                        }
                        // A null sum from the query adds nothing.
                        if (selectValue != null) {
                            addtotal = BigDecimalUtil.addObject(addtotal, selectValue);
                        }
                        // The map is updated after each item, so it ends with the entry's full
                        // total. For example, items summing to 10 and 5 leave 15. When two entries
                        // share an accessfield, the later entry overwrites the earlier one.
                        returnMap.put(object.getString("accessfield"), addtotal);
                    }
                }
            }
        }
        logger.info("TjsjbFetchSqlServiceImplByMultiData返回值，returnMap="+returnMap);
        return returnMap;
    }

    /*
     * 收集非V3实体的字段id，查询自定义取数配置并按分录id分组
     */
    public static Map<String,List<DynamicObject>> selectField(DynamicObjectCollection entryentitycol){

        // Field ids are gathered with the same parsing as queryElementReturnMap, and only for
        // items that have a tableid and a non-V3 entity name.
        Set<Long> fieldIdSet = new HashSet<>();
        for (DynamicObject object : entryentitycol) {
            String datasourcejsonTag = object.getString("datasourcejson_tag");
            List<Map<String, String>> list = TctsaUtils.parseJson(datasourcejsonTag);
            if (CollectionUtils.isNotEmpty(list)) {
                String datasourcejson = list.get(0).get("datasoucejson");
                List<Map<String, String>> mapList = TctsaUtils.parseJson(datasourcejson);
                for (Map<String, String> map : mapList) {
                    if (null != map && !EmptyCheckUtils.isEmpty(map.get("tableid"))) {
                        Long fieldId = Long.parseLong(map.get("fieldid"));
                        if (!EntityV3Constant.ENTITY_V3.containsKey(map.get("entityname"))) {
                            fieldIdSet.add(fieldId);
                        }
                    }
                }
            }

        }
        // The rows are grouped by the string form of entryentity, which is why the caller looks
        // them up with fieldId.toString().
        DynamicObjectCollection customDatasources = QueryServiceHelper.query
                ("tctb_custom_datasource","id,entryentity,entryentity.fieldname",new QFilter[]{new QFilter("entryentity", "in", fieldIdSet)});
        Map<String, List<DynamicObject>> listMap = customDatasources.stream().collect(
                Collectors.groupingBy(dyo -> dyo.getString("entryentity")));
        return listMap;
    }
    /**
     * 查询数据返回BigDecimal
     */
    public  BigDecimal queryElementBigDecimal(Long orgId, Date startDate, Date endDate, Long tableId, String selectKey,
                                              String selectKeyEntity,
                                              String whereFilter, Long categoryId, String draftpurpose, Map<String, Object> customFilterMap) {

        // When customFilterMap has an "id", the sum is restricted to that id with the category
        // passed as a separate argument, and the draftpurpose filter is not applied.
        if (customFilterMap != null && customFilterMap.containsKey("id")) {
            // 传入id时按id过滤数据
            QFilter customFilter = new QFilter("id", "=", customFilterMap.get("id"));
            return
                    TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(orgId, startDate, endDate, tableId, selectKey,
                            selectKeyEntity, whereFilter, null, categoryId, customFilter);
        }
        // Otherwise the sum is filtered by taxtype equal to categoryId. A non-empty draftpurpose
        // adds a filter on the draftpurpose field.
        Map<String,QFilter> customFilter = new HashMap<>(8);
        customFilter.put("taxtype",new QFilter("taxtype","=",categoryId));
        if (StringUtils.isNotEmpty(draftpurpose)){
            customFilter.put("trafttype",new QFilter("draftpurpose","=",draftpurpose));
        }
        return
                TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(orgId, startDate, endDate, tableId, selectKey,
                        selectKeyEntity, whereFilter, customFilter, null);
    }


    @Override
    public DynamicObjectCollection queryElement(Long orgid, Map<String, String> map, DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields, String tabletype, DynamicObject yearstate, DynamicObject monthstate, Date startDate, Date endDate, String dataType, Long id) {
        return null;
    }

    @Override
    public List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String name, String subname, Map<String, String> rule) {
        return Collections.emptyList();
    }

}
