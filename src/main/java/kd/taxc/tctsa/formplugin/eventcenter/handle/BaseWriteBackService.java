/*
 * Rebuilds rows of the tctb_tjsjb table for the declarations (sbbids) held in a WriteBackContext,
 * as an extract–transfer–load run that etl drives in that fixed order. A subclass supplies the
 * main-table query and the JoinConfig list for detail tables, and turns each main record plus its
 * detail data into one result object. The stages share state only through the context: extract
 * fills the main records, detail maps and org-to-tax-office map, transfer adds results and failed
 * ids, and load reads both. setContext must be called before etl. Helper methods read detail cells
 * as two-decimal BigDecimals or longs, falling back to zero.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tctsa.business.extpoint.PluginFacility;
import kd.taxc.tctsa.business.tjsjb.TjsjbBusiness;
import kd.taxc.tctsa.common.constant.TjsjbFieldConstant;
import kd.taxc.tctsa.common.enums.PluginMethodEnum;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.DetailCellMapper;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.DetailMap;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.DetailRowMapper;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.JoinConfig;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutableTriple;

/**
 * 基础处理类
 *
 */
public abstract class BaseWriteBackService extends TjsjbFieldConstant {

    private static final Log logger = LogFactory.getLog(BaseWriteBackService.class);

    /**
     * 操作上下文
     */
    private WriteBackContext writeBackContext;

    /**
     * 处理入口
     */
    public void etl() {
        // With no context there is nothing to work on, and a partial update with no ids has
        // nothing to rebuild.
        if(getContext() == null){
            return;
        }
        if(!getContext().getAllUpdate() && CollectionUtils.isEmpty(getContext().getSbbIds())){
            return;
        }
        try{
            // Pauses three seconds before any query; an interruption is only logged and the run
            // carries on.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // decideAllUpdate must run first, because switching to all-update changes what extract
        // queries and what load deletes.
        decideAllUpdate();
        extract();
        transfer();
        load();
    }

    /**
     * Compares the formno values of stored tctb_tjsjb rows of this type outside the run's ids with
     * the billno values of main records outside those ids. Example: stored {A, B} and main {A, C}
     * give the disjunction {B, C}, which is not empty, so the whole type is rebuilt. Equal sets
     * leave the run partial.
     */
    public void decideAllUpdate() {
        if(!getContext().getAllUpdate()){
           String type = getContext().getType();
           // sbbid in tctb_tjsjb is matched as a string, so the ids are converted here, while the
           // main table's id filter below uses the Long list.
           List<String> ids = getContext().getSbbIds().stream().map(String::valueOf).collect(Collectors.toList());
           QFilter qFilter = new QFilter("type", QCP.equals,type).and("sbbid", QCP.not_in,ids);
           DynamicObjectCollection tjsjbData = TjsjbBusiness.queryTjsjbData(Collections.singletonList(qFilter), "id,formno");
           List<String> formnos = tjsjbData.stream().map(m-> m.getString("formno")).distinct().collect(Collectors.toList());

            QFilter mainTableFilter = getMainTableSelectConfig().right;
            mainTableFilter.and("id",QCP.not_in,getContext().getSbbIds());
            DynamicObjectCollection mainDyoList = QueryServiceHelper.query(getMainTableSelectConfig().left, getMainTableSelectConfig().middle, mainTableFilter.toArray());

            List<String> billnoListOfMainDyo = mainDyoList.stream().map(m-> m.getString("billno")).distinct().collect(Collectors.toList());
            // disjunction is the symmetric difference, so a value missing on either side triggers
            // the full rebuild.
            Collection<String> disjunction = CollectionUtils.disjunction(formnos, billnoListOfMainDyo);
            if(CollectionUtils.isNotEmpty(disjunction)){
                getContext().setAllUpdate(true);
            }
        }
    }


    /**
     * 主表选取
     * @return 表名、表字段、主表过滤条件
     */
    public abstract MutableTriple<String,String,QFilter> getMainTableSelectConfig();

    /**
     * 从表过滤
     * @return 表名、表字段、过滤条件、主表分录所对应的key、从表数据和主表分录数据连接的字段名
     */
    public abstract List<JoinConfig> getJoinConfigList();


    /**
     * 获取扩展输出项
     * @return 扩展输出
     */
    public Map<String, Map<String,String>> getExtendOutputMap() {
        // Reads the main records stored by extract, so it must be called after setMainDyoList.
        List<DynamicObject> mainDyoList = getContext().getMainDyoList();
        List<Long> orgIds = mainDyoList.stream().map(m -> m.getLong("org")).distinct().collect(Collectors.toList());

        Map<Long, Long> orgTaxOfficeMap = queryTaxOfficeMap(orgIds);

        Map<String, String> map = new HashMap<>(8);

        for (Map.Entry<Long, Long> entry : orgTaxOfficeMap.entrySet()) {
            // Keys and values are ids turned into strings, e.g. org 100 with tax office 200 gives
            // "100" -> "200".
            map.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }

        Map<String, Map<String, String>> extendOutputMap = new HashMap<>(8);
        // Subclasses receive this map through extendOutputMap and look it up under the
        // "OrgTaxOfficeMap" key.
        extendOutputMap.put("OrgTaxOfficeMap", map);

        return extendOutputMap;
    }

    /**
     * 处理单个
     * @param mainDyo 数据
     * @param cellMap 分录映射
     * @param rowMap 行映射
     * @param extendOutputMap 扩展输出项
     * @return 单据实体
     */
    public abstract DynamicObject handleSingleExtractAndTransfer(DynamicObject mainDyo, Map<String, Map<String,String>> cellMap, Map<String, List<Map<String,String>>> rowMap,
                                                                  Map<String, Map<String,String>> extendOutputMap);

    /**
     * 提取所需要数据
     */
    public void extract() {
        long start = System.currentTimeMillis();
        WriteBackContext context = getContext();
        List<DynamicObject> mainDyoList = queryMainDyoList();
        if(context.getAllUpdate()){
            // In all-update mode the id list is replaced by every main record id found, so
            // queryDetailMap and transfer then cover all of them; this must happen before
            // queryDetailMap, which reads the ids.
            List<Long> sbbids = mainDyoList.stream().map(m -> m.getLong("ID")).distinct().collect(Collectors.toList());
            context.setSbbIds(sbbids);
        }

        // Collectors.toMap throws IllegalStateException if two main records share an ID.
        Map<Long, DynamicObject> mainDyosMap = mainDyoList.stream().collect(Collectors.toMap(k -> k.getLong("ID"), v -> v));

        List<DetailMap> detailMaps = queryDetailMap();

        context.setMainDyoList(mainDyoList);
        context.setMainDyosMap(mainDyosMap);
        context.setDetailMaps(detailMaps);

        Map<String, Map<String, String>> extendOutputMap = getExtendOutputMap();
        context.setExtendOutputMap(extendOutputMap);

        logger.info("获取数据完毕，耗时{}", System.currentTimeMillis() - start);
    }

    public List<DynamicObject> queryMainDyoList(){
        WriteBackContext context = getContext();
        QFilter mainTableFilter = getMainTableSelectConfig().right;

        // A partial run limits the main query to the context's ids; an all-update run uses the
        // subclass filter alone.
        if(!context.getAllUpdate()){
            mainTableFilter.and("id",QCP.in,context.getSbbIds());
        }
        DynamicObjectCollection mainDyoList = QueryServiceHelper.query(getMainTableSelectConfig().left, getMainTableSelectConfig().middle, mainTableFilter.toArray());
        return mainDyoList;
    }

    /**
     * 转换数据
     */
    public void transfer() {
        long start = System.currentTimeMillis();
        WriteBackContext context = getContext();
        Map<Long, DynamicObject> mainDyosMap = context.getMainDyosMap();
        List<DetailMap> detailMapList = context.getDetailMaps();

        // Walks the context's ids rather than the query result, skipping any id that has no main
        // record.
        for (Long sbbId : getContext().getSbbIds()) {
            String sbbidStr = String.valueOf(sbbId);
            DynamicObject mainDyo = mainDyosMap.get(sbbId);
            if(mainDyo == null){
                continue;
            }
            Map<String,Map<String,String>> cellMap = new HashMap<>(8);
            Map<String,List<Map<String,String>>> rowMap = new HashMap<>(8);

            for (DetailMap detailMap : detailMapList) {
                String name = detailMap.getName();
                if(detailMap.getCellMap() != null){
                    // An id with no detail data gets an empty map or list, so the subclass sees an
                    // entry for every detail table that returned rows at all. Entries are keyed by
                    // table name, so a later config on the same table replaces an earlier one.
                    Map<String, String> dataMap = detailMap.getCellMap().getOrDefault(sbbidStr, new HashMap<>(8));
                    cellMap.put(name,dataMap);
                }
                if(detailMap.getRowMap() != null){
                    List<Map<String, String>> row = detailMap.getRowMap().getOrDefault(sbbidStr,new ArrayList<>());
                    rowMap.put(name,row);
                }
            }
            DynamicObject resultDyo = null;
            // A failing record is logged and dropped while the others go on. Its id is kept, so
            // load leaves that record's old rows in place.
            try {
                resultDyo = handleSingleExtractAndTransfer(mainDyo,cellMap,rowMap,getContext().getExtendOutputMap());
            } catch (Exception e){
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error("数据转换异常:{}",exceptionStackTraceMessage);
                getContext().getFailSbbIds().add(sbbidStr);
            }
            // A null result without an exception is not recorded as a failure, so that record's
            // old rows are still deleted in load and nothing replaces them.
            if(resultDyo != null){
                getContext().getTransferResult().add(resultDyo);
            }
        }
        logger.info("转换数据完毕，得到{}条转换数据，耗时{}",getContext().getTransferResult().size(), System.currentTimeMillis() - start);
    }

    /**
     * 加载结果
     */
    public void load(){
        long start = System.currentTimeMillis();

        WriteBackContext context = getContext();

        Boolean allUpdate = context.getAllUpdate();

        List<DynamicObject> transferResult = context.getTransferResult();

        String type = context.getType();
        QFilter deleteFilter = new QFilter("type", QCP.equals, type);

        // A partial run deletes only this type's rows for its own ids; an all-update run deletes
        // every row of the type.
        if(!allUpdate){
            List<Long> sbbIds = context.getSbbIds();
            List<String> idStrs = sbbIds.stream().map(String::valueOf).distinct().collect(Collectors.toList());
            deleteFilter.and("sbbid", QCP.in,idStrs);
        }
        // Records whose conversion failed keep their old rows.
        if(CollectionUtils.isNotEmpty(context.getFailSbbIds())){
            deleteFilter.and("sbbid", QCP.not_in,context.getFailSbbIds());
        }
        // 清理旧数据
        int deleteSize = DeleteServiceHelper.delete("tctb_tjsjb", deleteFilter.toArray());

        // The BEFORE_SAVE extension gets the table name and the result list. If it returns a
        // config whose isbreak is true, nothing is saved, although the delete above has already
        // run.
        DynamicObject config = PluginFacility.runPluginMethod(PluginMethodEnum.BEFORE_SAVE, new Object[]{"tctb_tjsjb", transferResult});

        int addSize = 0;
        if(config != null && config.getBoolean("isbreak")){
        } else if(CollectionUtils.isNotEmpty(transferResult)){
            // 保存新数据
            List<List<DynamicObject>> partition = Lists.partition(transferResult,200);

            for (List<DynamicObject> list : partition) {
                Object[] save = SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                addSize += save.length;
            }
        }
        logger.info("加载到数据库完毕，删除旧数据条数{}，保存新数据条数{}，耗时{}",deleteSize,addSize, System.currentTimeMillis() - start);
    }

    /**
     * Adds one entryentity line per pay record with paystatus "1" matching the sbbid (as a string)
     * and sbbno. Each line holds the paid amount sjje rounded half-up to two decimals and its pay
     * date. The running total is rescaled to two decimals after each record and goes to sjsj, and
     * jkdate is cleared. With no matching records, sjsj is zero and no lines are added.
     */
    public void setPayRecordInfo(Long sbbid,String sbbno,DynamicObject tjsjbRecord) {
        QFilter recordFilter = new QFilter("sbbid", QCP.equals, String.valueOf(sbbid)).and("paystatus",QCP.equals,"1").and("sbbno",QCP.equals,sbbno);
        DynamicObjectCollection payDynamic = QueryServiceHelper.query("bdtaxr_pay_record", "billno,sbbid ,sjje ,paydate ,id", recordFilter.toArray());
        BigDecimal allTotal = BigDecimal.ZERO;
        DynamicObjectCollection entityCollection = tjsjbRecord.getDynamicObjectCollection("entryentity");
        if(payDynamic != null){
            for (DynamicObject payDyo : payDynamic) {
                DynamicObject entity = entityCollection.addNew();
                entity.set("djtsjsj", payDyo.getBigDecimal("sjje").setScale(2, RoundingMode.HALF_UP));
                entity.set("djtjkdate", payDyo.getDate("paydate"));
                allTotal = BigDecimalUtil.addObject(allTotal,payDyo.getBigDecimal("sjje")).setScale(2,RoundingMode.HALF_UP);
            }
        }
        tjsjbRecord.set("sjsj", allTotal);
        tjsjbRecord.set("jkdate", null);
    }


    /**
     * 根据键值对获取明细表的单元格的值
     * @param map 明细表
     * @param key 键值
     * @return 当前值
     */
    public BigDecimal getCellValue(Map<String,String> map, String key){
        // A null map, a missing or empty value, or text that does not parse all give zero; a parse
        // failure is also logged. Otherwise the value is rounded half-up to two decimals, e.g.
        // "12.345" becomes 12.35.
        if(map == null){
            return BigDecimal.ZERO;
        }
        String value = map.get(key);
        if(StringUtils.isEmpty(value)){
            return BigDecimal.ZERO;
        } else {
            try{
                return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
            } catch (Exception e){
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * 根据键值对获取明细表的单行中某单元格的值
     * @param row 行明细
     * @param colKey 列键值
     * @return 当前值
     */
    public BigDecimal getRowValue(List<Map<String,String>> row, String colKey){
        // Each row's cell is rounded before it is added, e.g. "1.005" and "2.004" give 1.01 + 2.00
        // = 3.01; an empty or null list gives zero.
        BigDecimal result = BigDecimal.ZERO;
        if(CollectionUtils.isEmpty(row)){
            return result;
        }
        for (Map<String, String> map : row) {
            BigDecimal cellValue = getCellValue(map, colKey);
            result = result.add(cellValue.setScale(2,RoundingMode.HALF_UP));
        }
        return result;
    }

    /**
     * 获取单元格长整型
     * @param map 明细表行转列表
     * @param key 键值
     * @return 当前值
     */
    public Long getLongValue(Map<String,String> map,String key){
        // Same fallbacks as getCellValue: a decimal text such as "12.5" fails Long.parseLong, is
        // logged, and gives 0.
        if(map == null){
            return 0L;
        }

        String value = map.get(key);

        if(StringUtils.isEmpty(value)){
            return 0L;
        } else {
            try{
                return Long.parseLong(value);
            } catch (Exception e){
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                return 0L;
            }
        }
    }

    /**
     * 查询主税务事项视图
     * @param orgIds 组织ids
     * @return 组织与税务机关映射
     */
    public Map<Long, Long> queryTaxOfficeMap(List<Long> orgIds) {
        // Looks up the CHN taxation-system main data for the orgs and maps orgid.id to
        // taxoffice.id; two entries for the same org make Collectors.toMap throw
        // IllegalStateException.
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsWithNoStatus(orgIds, TaxationsysMappingEnum.CHN.getId());
        List<DynamicObject> taxResultList = taxResult.getData();
        return taxResultList.stream().collect(Collectors.toMap(k->k.getLong("orgid.id"),v->v.getLong("taxoffice.id")));
    }

    /**
     * 查询明细实体
     * @return 明细映射
     */
    public List<DetailMap> queryDetailMap() {
        // Reads the context ids, so in all-update mode it depends on extract having replaced them
        // first.
        List<Long> sbbIds = getContext().getSbbIds();

        List<JoinConfig> joinConfigList = getJoinConfigList();
        if(CollectionUtils.isEmpty(joinConfigList)){
            return new ArrayList<>();
        }
        List<DetailMap> detailMaps = new ArrayList<>(8);
        for (JoinConfig joinConfig : joinConfigList) {
            DetailCellMapper cellMapper = joinConfig.getDetailCellMap();
            DetailRowMapper rowMapper = joinConfig.getDetailRowMapper();

            // A config with neither a cell nor a row mapper yields nothing and is skipped.
            if(cellMapper == null && rowMapper == null){
                continue;
            }

            List<String> idStrs = sbbIds.stream().map(String::valueOf).collect(Collectors.toList());

            // The config's pkMapper turns the id strings into the values matched against its
            // pkField, and the optional right-table filter narrows the query further.
            QFilter detailFilter =  new QFilter(joinConfig.getPkField(), QCP.in, joinConfig.getPkMapper().idMapper(idStrs));
            if(joinConfig.getRightTableFilter() != null){
                detailFilter.and(joinConfig.getRightTableFilter());
            }

            DynamicObjectCollection details = QueryServiceHelper.query(joinConfig.getRightTable(), joinConfig.getRightTableField(),detailFilter.toArray());
            // A detail table with no rows produces no DetailMap, so transfer gives no entry for
            // that table to any record.
            if(CollectionUtils.isEmpty(details)){
                continue;
            }
            DetailMap detailMap = new DetailMap();
            detailMap.setName(joinConfig.getRightTable());
            if(cellMapper != null){
                Map<String, Map<String, String>> detailMapBySbbId = cellMapper.detailMapper(details);
                detailMap.setCellMap(detailMapBySbbId);
            }

            if(rowMapper != null){
                Map<String, List<Map<String, String>>> map = rowMapper.detailMapper(details);
                detailMap.setRowMap(map);
            }

            detailMaps.add(detailMap);
        }
        return detailMaps;
    }


    public void setContext(WriteBackContext writeBackContext) {
        this.writeBackContext = writeBackContext;
    }

    public WriteBackContext getContext() {
        return writeBackContext;
    }

    public void clear(){
    }

    /**
     * 设置实际缴纳税率
     * @param tjsjbDyo 统计表实体
     */
    public void setSflRatio(DynamicObject tjsjbDyo) {
        // fsl is ynse divided by yssr with 4 passed as the scale argument. A zero yssr gives fsl
        // zero, so no division by zero occurs.
        tjsjbDyo.set("fsl", BigDecimal.ZERO.compareTo(tjsjbDyo.getBigDecimal("yssr")) != 0 ? BigDecimalUtil.divideObject(tjsjbDyo.getBigDecimal("ynse"), tjsjbDyo.getBigDecimal("yssr"), 4) : BigDecimal.ZERO);
    }
}
