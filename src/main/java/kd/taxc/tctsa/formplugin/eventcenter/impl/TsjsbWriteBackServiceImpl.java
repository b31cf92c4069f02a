/*
 * Rebuilds statistical tax records from write-back beans: rows of tctb_tjsjb, plus
 * tctsa_provision_tjsjb rows for accrual beans. The list entry point first sends beans of a few
 * types to the context-based overload, optionally runs a bulk delete, then dispatches every
 * remaining bean by its class to a handler. Each handler deletes the bean's earlier rows (the main
 * handler only after checking for a later-modified declaration) and writes new ones only when the
 * bill status is "C". New rows come from rule configs in tctsa_tjsjb_rule_config, whose datasource
 * JSON executeConfig runs through TjsjbFetchSqlService. The results are grouped by entity, passed
 * to a BEFORE_SAVE plugin and saved in batches; all methods are static and share no mutable state.
 */
package kd.taxc.tctsa.formplugin.eventcenter.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tctsa.business.extpoint.PluginFacility;
import kd.taxc.tctsa.common.entity.TjsjhwsWriteBackBean;
import kd.taxc.tctsa.common.entity.TjsjjtzjbWriteBackBean;
import kd.taxc.tctsa.common.entity.TsjsbTaxReportWriteBackBean;
import kd.taxc.tctsa.common.entity.TsjsbWriteBackBean;
import kd.taxc.tctsa.common.enums.PayRecordTaxTypeEnum;
import kd.taxc.tctsa.common.enums.PluginMethodEnum;
import kd.taxc.tctsa.common.enums.TctsaSysTaxTypeEnum;
import kd.taxc.tctsa.common.enums.TjsjbMetadataidEnum;
import kd.taxc.tctsa.common.enums.TjsjjtMetadataidEnum;
import kd.taxc.tctsa.common.enums.TysbDeclareEnum;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.TctsaUtils;
import kd.taxc.tctsa.formplugin.eventcenter.handle.BaseWriteBackService;
import kd.taxc.tctsa.formplugin.eventcenter.handle.WriteBackContext;
import kd.taxc.tctsa.formplugin.eventcenter.service.TjsjbFetchSqlService;
import kd.taxc.tctsa.formplugin.eventcenter.service.TjsjbFetchSqlServiceFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName TsjsbWriteBackServiceImpl
 * @Description 统计数据表数据反写数据处理
 */
public class TsjsbWriteBackServiceImpl {

    private static final Log logger = LogFactory.getLog(TsjsbWriteBackServiceImpl.class);

    // 增值税一般纳税人（分支机构）、增值税一般纳税人（总机构）
    private static final List<String> TYPE_LIST = Arrays.asList("zzsybnsr_fzjg", "zzsybnsr_zjg");
    // 增值税类税种
    private static final List<String> ZZSTYPE_LIST = Arrays.asList("1", "6", "19", "20");
    /**
     * Tax category ids used by saveDataByHws as the taxcategory filter on the pay/refund bill
     * query when the taxation system id equals the first of its two special values; RIBEN_LIST is
     * used for the other value.
     */
    private static final List<Long> DEG_LIST = Arrays.asList(1641488069766976512L, 1641486689354421248L);
    // 日本税类
    private static final List<Long> RIBEN_LIST = Arrays.asList(1641493001807107072L, 1641493399963997184L);
    /**
     * Field linking a statistics row back to its source declaration; values are stored as
     * String.valueOf(id), so filters on tctb_tjsjb use the string form of the id.
     */
    private static final String SBBID = "sbbid";
    private static final String TCTSA_TJSJB_RULE_CONFIG = "tctsa_tjsjb_rule_config";
    /**
     * Flattens header and entry into one row per config entry, aliasing the entry fields so
     * callers can read accessfield and datasourcejson_tag directly and group the rows by the
     * header number.
     */
    private static final String TCTSA_TJSJB_RULE_CONFIG_FIELD = "number,type" + ","
            + "businesssource ,"
            + "entryentity.accessfield as accessfield,"
            + "entryentity.datasourcetext as datasourcetext,"
            + "entryentity.datasourcejson_tag as datasourcejson_tag,"
            + "entryentity.recheck as recheck";

    /**
     * Tax type that makes handleHwsWriteBackBean split a draft per tax area group, and makes
     * saveDataByHws filter both the config lookup and the delete by tax area group.
     */
    public static final long USA_CIT_TAX_ID = 1641488655174373376L;

    /**
     * Amount fields that mergeTjsjb sums into the surviving record when several records share the
     * same period, tax type and tax item name.
     */
    public static final List<String> AMOUNT_KEY = Arrays.asList("bqybtse", "ynse", "jmse", "yssr", "sjsj", "yzse");

    /**
     * Entry point for the context-based path: it fills a WriteBackContext with ids, the
     * full-update flag, the type and the metadata id, and delegates all work to the service the
     * context resolves.
     */
    public static void startWriteBack(List<Long> sbbIds, Boolean allUpdate, String type, String metadataId) {
        // 公共信息设置到上下文
        WriteBackContext context = new WriteBackContext();
        context.setSbbIds(sbbIds);
        context.setAllUpdate(allUpdate);
        // Passed through the context's extension map; it may be null for groups keyed by type in
        // filterAndHandleByNewWriteBack.
        context.extendInputMap.put("metadataId", metadataId);
        context.setType(type);
        // 获取对应的反写实现类
        BaseWriteBackService baseWriteBackService = context.getWriteBackService();
        // No service for this context means the ids are ignored without any error or deletion.
        if (baseWriteBackService == null) {
            return;
        }
        baseWriteBackService.etl();
    }

    /**
     * 批量处理消息实体数据反写
     *
     * @param beanList         消息实体数据
     * @param isBatchReWriteBack  是否全量反写
     * @param taxTypeList       税种id
     * @param msgBody        消息体
     */
    public static void startWriteBack(List beanList, boolean isBatchReWriteBack, List<Long> taxTypeList, String msgBody) {
        if (CollectionUtils.isEmpty(beanList)) {
            return;
        }

        // 指定类型走新的反写逻辑
        filterAndHandleByNewWriteBack(beanList, isBatchReWriteBack);
        if (CollectionUtils.isEmpty(beanList)) { // 没有数据需要反写
            return;
        }

        // 同步反写时（allUpdate=true），清理旧数据
        deleteHisWhenBatchUpdate(isBatchReWriteBack, taxTypeList, beanList.get(0));

        // 按类型处理
        List<DynamicObject> totalResult = new ArrayList<>(8);
        // handleMsgBean returns null both for unknown bean classes and for beans whose handling
        // threw, so one failing bean does not stop the rest.
        for (Object bean : beanList) {
            List<DynamicObject> dyos = handleMsgBean(bean, msgBody);
            if (CollectionUtils.isNotEmpty(dyos)) {
                totalResult.addAll(dyos);
            }
        }

        // 排除null值
        List<DynamicObject> notNullResult = totalResult.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // 按实体分组
        Map<String, List<DynamicObject>> groupList = notNullResult.stream()
                .collect(Collectors.groupingBy(m -> m.getDataEntityType().getName()));

        // 执行保存前插件后分表保存
        for (Map.Entry<String, List<DynamicObject>> entry : groupList.entrySet()) {
            String key = entry.getKey();
            List<DynamicObject> transferResult = entry.getValue();

            // A null result means no plugin stopped the save; a returned object with isbreak true
            // skips saving for this whole entity group.
            DynamicObject config = PluginFacility.runPluginMethod(PluginMethodEnum.BEFORE_SAVE, new Object[]{key, transferResult});
            if (config == null || !config.getBoolean("isbreak")) {
                // Batches of 200 keep each save call bounded; for example 450 records are saved as
                // 200, 200 and 50.
                List<List<DynamicObject>> partition = Lists.partition(transferResult, 200);
                for (List<DynamicObject> list : partition) {
                    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * 过滤并处理数据
     *
     * @param beanList      消息实体数据
     * @param isBatchReWriteBack 是否全量反写
     */
    private static void filterAndHandleByNewWriteBack(List beanList, boolean isBatchReWriteBack) {
        List<TsjsbWriteBackBean> tsjsbWriteBackBeans = new ArrayList<>(8);

        // An explicit iterator is needed because matching beans are removed from the caller's list
        // while it is being scanned; removing through the list inside a for-each would throw
        // ConcurrentModificationException.
        Iterator it = beanList.iterator();
        Set<String> typeList = Stream.of("dkdj", "kjqysds", "totf_cjrjybzj").collect(Collectors.toSet());
        while (it.hasNext()) {
            Object data = it.next();
            if (data instanceof TsjsbWriteBackBean) {
                TsjsbWriteBackBean writeBackBean = (TsjsbWriteBackBean) data;
                String writeBackBeanType = writeBackBean.getType();
                // 只处理新反写类型，并从原列表中移除
                if (typeList.contains(writeBackBeanType)) {
                    tsjsbWriteBackBeans.add(writeBackBean);
                    it.remove();
                }
            }
        }

        // 按metaDataid分组
        Map<String, List<TsjsbWriteBackBean>> listMap = tsjsbWriteBackBeans.stream().collect(Collectors.groupingBy(tsjsbWriteBackBean -> {
            // Beans without a metadata id are grouped by their type, and such a group's write-back
            // receives a null metadata id.
            if (tsjsbWriteBackBean.getMetaDataid() != null) {
                return tsjsbWriteBackBean.getMetaDataid();
            }
            return tsjsbWriteBackBean.getType();
        }));

        // 新反写处理
        for (List<TsjsbWriteBackBean> values : listMap.values()) {
            // Duplicate ids are written back once, with the type of the group's own beans.
            List<Long> sbbids = values.stream().map(TsjsbWriteBackBean::getId).distinct().collect(Collectors.toList());
            // The type and metadata id passed on are read from the first bean of the group, so the
            // group's ids are all written back under that bean's type.
            startWriteBack(sbbids, isBatchReWriteBack, values.get(0).getType(), values.get(0).getMetaDataid());
        }
    }

    /**
     * 按类型处理消息实体数据
     *
     * @param bean 消息实体数据
     * @param msgBody 消息体
     * @return 处理后的结果数据
     */
    private static List<DynamicObject> handleMsgBean(Object bean, String msgBody) {
        // A null bean yields null, which the caller skips through its isNotEmpty check.
        if (bean == null) return null;
        try {
            if (bean instanceof TsjsbWriteBackBean) {
                return handleWriteBackBean((TsjsbWriteBackBean)bean, msgBody);
            } else if (bean instanceof TsjsbTaxReportWriteBackBean) {
                return handleTaxReportWriteBackBean((TsjsbTaxReportWriteBackBean) bean);
            } else if (bean instanceof TjsjjtzjbWriteBackBean) {
                return handleJtWriteBackBean((TjsjjtzjbWriteBackBean) bean);
            } else if (bean instanceof TjsjhwsWriteBackBean) {
                return handleHwsWriteBackBean((TjsjhwsWriteBackBean) bean);
            }
        } catch (Exception ex) {
            // The bean is logged as JSON with the stack trace, and the method falls through to
            // return null, so the caller just gets no records for it.
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("数据:{},数据反写出现异常:{}", JsonUtil.toJson(bean), exceptionStackTraceMessage);
        }
        return null;
    }

    /**
     * Main handler: sets the bill status from the message, skips beans superseded by a later
     * declaration, deletes earlier rows, then for status "C" builds records; ccxws and the two
     * qtsf types go through per-row handlerSpecialWriteBack followed by mergeTjsjb, and other
     * types get one record per config number.
     */
    private static List<DynamicObject> handleWriteBackBean(TsjsbWriteBackBean bean, String msgBody) {
        List<DynamicObject> result = new ArrayList<>(8);

        // 解析获取消息实体的单据状态
        if (StringUtils.isNotEmpty(msgBody)) {
            try {
                DeclareMQMessage message = SerializationUtils.fromJsonString(msgBody, DeclareMQMessage.class);
                String topic = message.getTopic();
                String event = message.getEvent();
                // Topic or event AUDIT sets status "C" and UNAUDIT sets "A"; any other value, or a
                // message that fails to parse, leaves the status the bean already carries.
                if ("AUDIT".equalsIgnoreCase(topic) || "AUDIT".equalsIgnoreCase(event)) {
                    bean.setBillStatus("C");
                } else if ("UNAUDIT".equalsIgnoreCase(topic) || "UNAUDIT".equalsIgnoreCase(event)) {
                    bean.setBillStatus("A");
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        // 同组织同所属期同类型存在更晚修改的申报表时，不进入反写
        boolean hasOtherLaterSameSbb = hasOtherLaterSameSbb(bean.getOrg(), bean.getSkssqq(), bean.getSkssqz(), bean.getType(), bean.getId());
        // Returning here also skips the delete below, so the superseded bean's existing rows stay
        // in place.
        if (hasOtherLaterSameSbb) {
            return result;
        }

        // These three types remove rows by form number, type and organization rather than by
        // declaration id, because their records carry a detail-row id in sbbid.
        if ("ccxws".equals(bean.getType()) || "qtsf_tysbb".equals(bean.getType()) || "qtsf_fsstysbb".equals(bean.getType())) {
            // 根据单据编号、类型和组织删除统计税费表历史数据
            QFilter deleteFilter = new QFilter("formno", "=", String.valueOf(bean.getBillno()))
                    .and("type", "=", bean.getType())
                    .and("org", "=", bean.getOrg());
            deleteTjsjbData(deleteFilter.toArray());
        } else {
            // 删除统计税费表历史数据
            QFilter sbbidFilter = new QFilter(SBBID, "=", String.valueOf(bean.getId()));
            QFilter typeFilter = new QFilter("type", "=", bean.getType());
            // A taxtype that is not numeric makes parseLong throw; handleMsgBean catches this, so
            // the bean produces no records.
            QFilter taxTypeFilter = new QFilter("taxtype", "=", Long.parseLong(bean.getTaxtype()));
            QFilter sourceFilter = new QFilter("businesssource", "=", bean.getBusinesssource());
            deleteTjsjbData(new QFilter[]{sbbidFilter, typeFilter, taxTypeFilter, sourceFilter});
        }

        // Only status "C" writes new rows; for "A" or any other status the handler ends with the
        // old rows deleted and nothing added.
        if ("C".equals(bean.getBillStatus())) {
            if ("ccxws".equals(bean.getType())) {
                String name = "tcret_ccxws_zb_hb";
                QFilter qfilter = new QFilter(SBBID, "=", String.valueOf(bean.getId()));
                DynamicObjectCollection dyos = QueryServiceHelper.query(name, "id,startdate,enddate,ybse,taxtype,sm", qfilter.toArray());

                // Rows are grouped by getUniKey so every row knows its group total; for example
                // two rows with the same period, tax type and sm and ybse 30 and 70 both get
                // groupYbse 100.
                Map<String, List<DynamicObject>> hzDyoMap = dyos.stream().collect(Collectors.groupingBy(m -> getUniKey(m, name)));
                List<DynamicObject> resultOfOneSbb = new ArrayList<>(8);
                for (DynamicObject rowDyo : dyos) {
                    Long id = rowDyo.getLong("id");
                    Date skssqq = rowDyo.getDate("startdate");
                    Date skssqz = rowDyo.getDate("enddate");
                    BigDecimal ybse = rowDyo.getBigDecimal("ybse");
                    // Rows whose taxtype code maps to no tax type id produce no record.
                    Long taxTypeId = TctsaSysTaxTypeEnum.getTaxTypeId(rowDyo.getString("taxtype"));
                    if (taxTypeId == null) {
                        continue;
                    }

                    String key = getUniKey(rowDyo, name);
                    // The key always comes from the same rows that built the map; the empty-list
                    // default only makes a missing group add up to zero.
                    BigDecimal groupYbse = hzDyoMap.getOrDefault(key, new ArrayList<>(8))
                            .stream()
                            .filter(m -> m.get("ybse") != null)
                            .map(m -> m.getBigDecimal("ybse"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    List<DynamicObject> list = handlerSpecialWriteBack(id, skssqq, skssqz, bean.getType(),
                            taxTypeId, bean, ybse, "", groupYbse);
                    resultOfOneSbb.addAll(list);
                }

                // 合并
                List<DynamicObject> list = mergeTjsjb(resultOfOneSbb);
                result.addAll(list);
            } else if ("qtsf_tysbb".equals(bean.getType()) || "qtsf_fsstysbb".equals(bean.getType())) {
                // Unlike the other sbbid filters, this one compares against the id value itself
                // rather than its string form.
                QFilter qfilter = new QFilter(SBBID, "=", bean.getId());
                String name = "totf_sjfzsf_dtb";
                DynamicObjectCollection dyos = QueryServiceHelper.query(name, "id,startdate,enddate,ybse,zspm", new QFilter[]{qfilter});

                Map<String, List<DynamicObject>> hzDyoMap = dyos.stream().collect(Collectors.groupingBy(m -> getUniKey(m, name)));
                List<DynamicObject> resultOfOneSbb = new ArrayList<>(8);
                for (DynamicObject rowDyo : dyos) {
                    Long id = rowDyo.getLong("id");
                    Date skssqq = rowDyo.getDate("startdate");
                    Date skssqz = rowDyo.getDate("enddate");
                    BigDecimal ybse = rowDyo.getBigDecimal("ybse");
                    // If zspm maps to no tax type, the null id simply drops the group filter from
                    // the config query in handlerSpecialWriteBack.
                    Long taxtypeId = TysbDeclareEnum.getTaxType(rowDyo.getString("zspm"));

                    String key = getUniKey(rowDyo, name);
                    BigDecimal groupYbse = hzDyoMap.getOrDefault(key, new ArrayList<>(8))
                            .stream()
                            .filter(m -> m.get("ybse") != null)
                            .map(m -> m.getBigDecimal("ybse"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    List<DynamicObject> list = handlerSpecialWriteBack(id, skssqq, skssqz, bean.getType(), taxtypeId, bean, ybse, rowDyo.getString("zspm"), groupYbse);
                    resultOfOneSbb.addAll(list);
                }

                // 合并
                List<DynamicObject> list = mergeTjsjb(resultOfOneSbb);
                result.addAll(list);
            } else {
                // Beans with an empty tax type, or VAT general or prepaid types whose period
                // starts before the cutoff date, produce no records.
                if (!checkBeanDate(bean)) {
                    return result;
                }
                // Configs are matched on period, type and tax type with business source "0" and no
                // tax area group; each config number becomes one record.
                Map<String, List<DynamicObject>> tjsjbConfigMap = queryTjsjbConfigMapByNotNullField(bean.getSkssqq(), bean.getSkssqz(),
                        bean.getType(), Long.parseLong(bean.getTaxtype()), "0", null);
                if (MapUtils.isEmpty(tjsjbConfigMap)) {
                    return result;
                }

                for (Map.Entry<String, List<DynamicObject>> entry : tjsjbConfigMap.entrySet()) {
                    // Both sbbid and sourceid are the bean id here, unlike
                    // handlerSpecialWriteBack, where sbbid holds the detail-row id.
                    DynamicObject saveDyo = genTjsjbByCommonField(bean.getOrg(), bean.getSkssqq(), bean.getSkssqz(),
                            bean.getDatatype(), bean.getBusinesssource(), bean.getType(), Long.parseLong(bean.getTaxtype()),
                            String.valueOf(bean.getId()), String.valueOf(bean.getId()), bean.getMetaDataid(),
                            false, AccrualConstant.TAXAREAGROUP_CHINA, 1L);
                    setTaxOffice(bean.getSerialno(), bean.getOrg(), bean.getType(), bean.getTaxtype(), bean.getId(), false, saveDyo);

                    // 遍历配置信息，获取金额字段
                    String sm = "";// 税目名称
                    // The VAT prepayment type uses the declaration serial number as its form
                    // number, because setTaxOffice also resolves the tax office from that serial
                    // number.
                    if ("zzsyjskb".equals(bean.getType())) {
                        saveDyo.set("formno", String.valueOf(bean.getSerialno()));
                    } else {
                        saveDyo.set("formno", String.valueOf(bean.getBillno()));
                    }
                    // Each config entry fills one accessfield with the sum of the first column of
                    // its query rows; for example rows 10.00 and 5.50 give 15.50, and no rows give
                    // zero.
                    for (DynamicObject config : entry.getValue()) {
                        List<BigDecimal> vals = new ArrayList<>(256);
                        String accessfield = config.getString("accessfield");

                        DynamicObjectCollection collection = executeConfig(config, bean.getOrg(), bean.getSkssqq(), bean.getSkssqz(),
                                bean.getType(), bean.getTaxtype(), bean.getId());
                        // sm lives outside the config loop, so taxitemname ends up as the value
                        // from the last row read across all configs, or empty when none supplied
                        // one.
                        for (DynamicObject dynamic : collection) {
                            vals.add(dynamic.getBigDecimal(0));
                            if ("ccxws".equals(bean.getType())) {
                                sm = dynamic.getString("sm");
                            } else if ("yhs".equals(bean.getType())) {
                                sm = dynamic.getString("ewblname");
                            }
                        }
                        saveDyo.set(accessfield, vals.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
                        saveDyo.set("taxitemname", sm);
                    }

                    // 设置实缴金额
                    setPayRecordInfo(bean, saveDyo);
                    // 计算附加税费率
                    calSflRatio(saveDyo);
                    result.add(saveDyo);
                }
            }
        }
        return result;
    }

    /**
     * 判断是否存在相同组织、相同所属期、相同类型且修改时间晚于当前记录的其他申报表
     */
    private static boolean hasOtherLaterSameSbb(Long orgId, Date skssqq, Date skssqz, String type, Long id) {
        // The bean's own modify time comes from tcvat_nsrxx; a missing row or a null time means
        // nothing can be compared, so the write-back goes ahead.
        DynamicObject localDyo = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,modifytime",
                new QFilter("id", "=", id).toArray());
        if (localDyo == null || localDyo.getDate("modifytime") == null) {
            return false;
        }

        // orgId and id are unboxed here, so both must be non-null. A zero organization or id skips
        // the check.
        boolean failedArg = orgId == 0L || skssqq == null || skssqz == null || StringUtils.isEmpty(type) || id == 0L;
        if (failedArg) {
            return false;
        }
        // Only a strictly later modify time counts; for example if this declaration changed at
        // 10:00 and another one for the same org, type and period at 10:05, this bean is skipped.
        QFilter otherSameFilter = new QFilter("org", "=", orgId)
                .and("type", "=", type)
                .and("id", "!=", id)
                .and("skssqq", "=", skssqq)
                .and("skssqz", "=", skssqz)
                .and("modifytime", ">", localDyo.getDate("modifytime"));

        return QueryServiceHelper.exists("tcvat_nsrxx", otherSameFilter.toArray());
    }

    /**
     * Groups by day-formatted period, tax type and tax item name; in a group of several, the first
     * record gets the summed AMOUNT_KEY fields and the other records' payment entry rows, and only
     * the first is returned.
     */
    private static List<DynamicObject> mergeTjsjb(List<DynamicObject> resultOfOneSbb) {
        Map<String, List<DynamicObject>> groupTjsjbList = resultOfOneSbb.stream().collect(Collectors.groupingBy(dyo -> {
            String localStartdate = DateUtils.format(dyo.getDate("skssqq"), "yyyy-MM-dd");
            String localEnddate = DateUtils.format(dyo.getDate("skssqz"), "yyyy-MM-dd");
            String localTaxtype = dyo.getString("taxtype") == null ? "" : dyo.getString("taxtype");
            String localSm = dyo.getString("taxitemname") == null ? "" : dyo.getString("taxitemname");
            return localStartdate + "#" + localEnddate + "#" + localTaxtype + "#" + localSm;
        }));

        List<DynamicObject> mergeResult = new ArrayList<>(8);
        for (List<DynamicObject> list : groupTjsjbList.values()) {
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }

            // A record alone in its group is returned unchanged, so its fsl stays as the handler
            // computed it.
            if (list.size() == 1) {
                mergeResult.add(list.get(0));
                continue;
            }

            DynamicObject firstDyo = list.get(0);
            for (String key: AMOUNT_KEY) {
                BigDecimal amount = list.stream().filter(m -> m.get(key) != null)
                        .map(m -> m.getBigDecimal(key))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                firstDyo.set(key, amount);
            }

            // Ids come from DBUtils.getLongId in genTjsjbByCommonField, so this keeps every record
            // except the first, whose own entry rows are already in place.
            List<DynamicObject> otherTjsjbList = list.stream()
                    .filter(m -> m.getLong("id") != firstDyo.getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection firstDyoEntity = firstDyo.getDynamicObjectCollection("entryentity");

            for (DynamicObject tjsjbDyo : otherTjsjbList) {
                DynamicObjectCollection entryentity = tjsjbDyo.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(entryentity)) {
                    continue;
                }
                for (DynamicObject dynamicObject : entryentity) {
                    DynamicObject entity = firstDyoEntity.addNew();
                    entity.set("djtsjsj", dynamicObject.get("djtsjsj"));
                    entity.set("djtjkdate", dynamicObject.get("djtjkdate"));
                }
            }
            // fsl is recomputed because summing changed ynse and yssr; for example ynse 60 and 40
            // over yssr 1000 and 1000 gives 100 over 2000.
            calSflRatio(firstDyo);

            mergeResult.add(firstDyo);
        }
        return mergeResult;
    }

    /**
     * Builds the grouping key that handleWriteBackBean uses to compute group ybse totals, as
     * startdate#enddate#taxtype#sm for the ccxws summary table and startdate#enddate#zspm for the
     * other table.
     */
    private static String getUniKey(DynamicObject dyo, String name) {
        if ("tcret_ccxws_zb_hb".equals(name)) {
            String localStartdate = DateUtils.format(dyo.getDate("startdate"), "yyyy-MM-dd");
            String localEnddate = DateUtils.format(dyo.getDate("enddate"), "yyyy-MM-dd");
            String localTaxtype = dyo.getString("taxtype") == null ? "" : dyo.getString("taxtype");
            String localSm = dyo.getString("sm") == null ? "" : dyo.getString("sm");
            return localStartdate + "#" + localEnddate + "#" + localTaxtype + "#" + localSm;
        } else if ("totf_sjfzsf_dtb".equals(name)) {
            String localStartdate = DateUtils.format(dyo.getDate("startdate"), "yyyy-MM-dd");
            String localEnddate = DateUtils.format(dyo.getDate("enddate"), "yyyy-MM-dd");
            String localZspm = dyo.getString("zspm") == null ? "" : dyo.getString("zspm");
            return localStartdate + "#" + localEnddate + "#" + localZspm;
        }
        // Any other entity name gives an empty key, which would place all of its rows in a single
        // group.
        return "";
    }

    /**
     * The VAT general types fail only before the cutoff date and otherwise fall through to true;
     * the prepaid type returns the cutoff comparison directly.
     */
    private static boolean checkBeanDate(TsjsbWriteBackBean bean) {
        if (StringUtil.isEmpty(bean.getTaxtype())){
            return false;
        }
        if (StringUtil.isNotEmpty(bean.getType()) && TYPE_LIST.contains(bean.getType())) {
            // 增值税一般纳税人：
            // 1、增值税一般纳税人（分支机构）
            // 2、增值税一般纳税人（总机构）
            // 只有2019-04-01及以后的期间才反写
            if (DateUtils.stringToDate2("2019-04-01").compareTo(bean.getSkssqq()) > 0) {
                return false;
            }
        }
        if (StringUtil.isNotEmpty(bean.getType()) && "zzsyjskb".equals(bean.getType())) {
            // 增值税预缴申报表 只反写2019-04-01及以后的期间
            return DateUtils.stringToDate2("2019-04-01").compareTo(bean.getSkssqq()) <= 0;
        }
        return true;
    }

    /**
     * Accrual handler: deletes earlier provision rows for the id, tax type and tax area group,
     * then for status "C" builds one provision record per config number, copying detail lines from
     * itp_proviston_taxes and amounts from the fetch service.
     */
    private static List<DynamicObject> handleJtWriteBackBean(TjsjjtzjbWriteBackBean bean){
        List<DynamicObject> result = new ArrayList<>(8);

        // 删除计提统计表历史数据
        QFilter deleteFilter = new QFilter(SBBID, "=", String.valueOf(bean.getId()))
                .and("taxtype", "=", bean.getTaxtype())
                .and("taxareagroup", "=", bean.getTaxationsys() == 1L ? AccrualConstant.TAXAREAGROUP_CHINA : bean.getTaxareagroup());
        DeleteServiceHelper.delete("tctsa_provision_tjsjb", deleteFilter.toArray());
        if ("C".equals(bean.getBillStatus())) {
            if (EmptyCheckUtils.isEmpty(bean.getTaxtype())){
                return result;
            }
            Map<String, List<DynamicObject>> tjsjbConfigMap = queryTjsjbConfigMapByNotNullField(bean.getSkssqq(), bean.getSkssqz(),
                    null, bean.getTaxtype(), bean.getBusinesssource(), null);
            if (MapUtils.isEmpty(tjsjbConfigMap)){
                return result;
            }
            for (Map.Entry<String, List<DynamicObject>> entry : tjsjbConfigMap.entrySet()) {
                DynamicObject provisionRecord =  BusinessDataServiceHelper.newDynamicObject("tctsa_provision_tjsjb");
                provisionRecord.set("org", bean.getOrg());
                provisionRecord.set("hsorg", bean.getHsorg());
                provisionRecord.set("skssqq", bean.getSkssqq());
                provisionRecord.set("skssqz", bean.getSkssqz());

                // 来源为报税底稿时，按业务来源和计税体系改写业务单据类型
                if ("tpo_declare_main_tsd".equalsIgnoreCase(bean.getMetadataid())) {
                    if ("3".equals(bean.getBusinesssource())){
                        bean.setMetadataid("itp_proviston_taxes");
                    } else {
                        String metaDataId = 1L != bean.getTaxationsys() ?
                                "gtcp_normal_jt_list" : TjsjjtMetadataidEnum.getMetaDataidByType(String.valueOf(bean.getTaxtype()));
                        bean.setMetadataid(metaDataId);
                    }
                }
                provisionRecord.set("metadataid", bean.getMetadataid());
                provisionRecord.set("taxationsys", bean.getTaxationsys());
                provisionRecord.set("taxtype", bean.getTaxtype());
                provisionRecord.set("taxareagroup", bean.getTaxationsys() == 1L ? AccrualConstant.TAXAREAGROUP_CHINA : bean.getTaxareagroup());
                provisionRecord.set("provisionmatter", bean.getProvisionmatter());
                provisionRecord.set("currency", bean.getCurrency());
                provisionRecord.set("sjtotal", bean.getSjtotal());
                provisionRecord.set("booktype", bean.getBooktype());
                provisionRecord.set(SBBID, String.valueOf(bean.getId()));
                // 计提事项明细
                QFilter idQ = new QFilter("id", "=", bean.getId());
                // Each provision record gets the same detail lines copied from the accrual bill
                // with this bean's id.
                DynamicObjectCollection reloads = QueryServiceHelper.query("itp_proviston_taxes","id,taxesentryentity.taxitem as taxitem,taxesentryentity.bizdimensiontype as bizdimensiontype,taxesentryentity.bizdimensionname as bizdimensionname,taxesentryentity.jtsj as jtsj", idQ.toArray());
                DynamicObjectCollection entityCollection = provisionRecord.getDynamicObjectCollection("entryentity");
                if (reloads != null && reloads.size() > 0){
                    for (DynamicObject object : reloads) {
                        DynamicObject dynamic = entityCollection.addNew();
                        dynamic.set("sm", object.getString("taxitem"));
                        dynamic.set("bizdimensiontype", object.getString("bizdimensiontype"));
                        dynamic.set("bizdimensionname", object.getString("bizdimensionname"));
                        dynamic.set("jtsj", object.getBigDecimal("jtsj"));
                    }
                }
                // sjhjMap is replaced for each datasource entry, so only the last usable entry's
                // map is read; with no usable entry the map stays empty and accessField is set to
                // null.
                for (DynamicObject config : entry.getValue()) {
                    Map<String, BigDecimal> sjhjMap = new HashMap<>(16);
                    String accessField = config.getString("accessfield");
                    String datasourcejsonTag = config.getString("datasourcejson_tag");
                    List<Map<String, String>> list = TctsaUtils.parseJson(datasourcejsonTag);
                    if (CollectionUtils.isNotEmpty(list)){
                        String datasourcejson = list.get(0).get("datasoucejson");
                        List<Map<String, String>> mapList = TctsaUtils.parseJson(datasourcejson);
                        for (Map<String, String> map : mapList) {
                            if (null == map){
                                continue;
                            }
                            if (EmptyCheckUtils.isEmpty(map.get("tableid"))){
                                continue;
                            }
                            TjsjbFetchSqlService fetchSqlService = TjsjbFetchSqlServiceFactory.factory(true, map.get("entityname"));
                            Map<String, Object> customFilterMap = new HashMap<>(16);
                            customFilterMap.put("id", bean.getId());
                            sjhjMap = fetchSqlService.queryElementReturnMap(bean.getOrg(), bean.getSkssqq(), bean.getSkssqz(), null, bean.getTaxtype(), bean.getBusinesssource(),customFilterMap);
                        }
                    }
                    provisionRecord.set(accessField, sjhjMap.get(accessField));
                }
                result.add(provisionRecord);
            }
        }
        return result;
    }

    /**
     * Overseas handler: deletes earlier non-deduction rows, and for status "C" hands saveDataByHws
     * either the bean itself or one copy per tax area group.
     */
    private static List<DynamicObject> handleHwsWriteBackBean(TjsjhwsWriteBackBean bean){
        List<DynamicObject> result = new ArrayList<>(8);
        // 删除之前的数据信息
        deleteOldTjsjbData(bean.getId(), bean.getType(), bean.getTaxtype(), bean.getBusinesssource());
        if ("C".equals(bean.getBillStatus())) {
            List<TjsjhwsWriteBackBean> list = new ArrayList<>(16);
            boolean isUsaCit = false;
            // A USA CIT draft with datatype "1000" is not split and is handled as a single bean
            // like other tax types.
            if (USA_CIT_TAX_ID == bean.getTaxtype() && !"1000".equals(bean.getDatatype())) {
                // 美国-CIT：一张底稿可能对应多个税区组，按税区组拆分成多条处理
                isUsaCit = true;
                QFilter draftIdFilter = new QFilter("draftid", "=", bean.getId());
                DynamicObjectCollection taxareaDynamicObjects = QueryServiceHelper.query("gtcp_draft_tab",
                        "id,draftid,tab,taxareagroup", new QFilter[]{draftIdFilter});
                List<Long> taxAreaGroupList = taxareaDynamicObjects.stream().map(s -> s.getLong("taxareagroup")).collect(Collectors.toList());
                // Copies differ from the bean only in tax area group; if gtcp_draft_tab has no
                // rows for the draft, the list stays empty and nothing is written.
                taxAreaGroupList.forEach(s -> list.add(new TjsjhwsWriteBackBean(bean.getBillno(), bean.getOrg(), bean.getTaxationsys(),
                        bean.getTaxtype(), s, bean.getSkssqq(), bean.getSkssqz(), bean.getBusinesssource(),
                        bean.getType(), bean.getId(), bean.getBillStatus(), bean.getDatatype())));
            }

            if (!isUsaCit) {
                list.add(bean);
            }

            // 分成多条处理
            for (TjsjhwsWriteBackBean backBean : list) {
                List<DynamicObject> dynamicObjects = saveDataByHws(backBean);
                result.addAll(dynamicObjects);
            }
        }
        return result;
    }

    /**
     * Tax report handler: deletes by id and business source, then builds one record per config
     * number without a type filter, keeping a record only when some config returned rows.
     */
    private static List<DynamicObject> handleTaxReportWriteBackBean(TsjsbTaxReportWriteBackBean bean) {
        List<DynamicObject> result = new ArrayList<>(8);
        // 删除之前的数据信息
        QFilter deleteFilter = new QFilter(SBBID, "=", String.valueOf(bean.getId()))
                .and("businesssource", "=", bean.getBusinesssource());
        deleteTjsjbData(deleteFilter.toArray());

        if ("C".equals(bean.getBillStatus())) {
            if (StringUtil.isEmpty(bean.getTaxtype())){
                return result;
            }
            Map<String, List<DynamicObject>> tjsjbConfigMap = queryTjsjbConfigMapByNotNullField(bean.getSkssqq(), bean.getSkssqz(),
                    null, Long.parseLong(bean.getTaxtype()), bean.getBusinesssource(), null);
            if (MapUtils.isEmpty(tjsjbConfigMap)){
                return result;
            }
            for (Map.Entry<String, List<DynamicObject>> entry : tjsjbConfigMap.entrySet()) {
                boolean ishasData = false;
                DynamicObject saveDyo = genTjsjbByCommonField(bean.getOrg(), bean.getSkssqq(), bean.getSkssqz(),
                        bean.getDatatype(), bean.getBusinesssource(), null, Long.parseLong(bean.getTaxtype()),
                        String.valueOf(bean.getId()), String.valueOf(bean.getId()), null,
                        false, AccrualConstant.TAXAREAGROUP_CHINA, 1L);
                setTaxOffice(null, bean.getOrg(), null, bean.getTaxtype(), bean.getId(), false, saveDyo);

                for (DynamicObject dynamicObject : entry.getValue()) {
                    List<BigDecimal> vals = new ArrayList<>(256);
                    String accessField = dynamicObject.getString("accessfield");
                    // 遍历配置信息，获取金额字段
                    DynamicObjectCollection resultDyos = executeConfig(dynamicObject, bean.getOrg(), bean.getSkssqq(),
                            bean.getSkssqz(), null, bean.getTaxtype(), bean.getId());
                    // ishasData is set as soon as any config returns rows; if every config is
                    // empty the record is dropped, and the rows deleted above are not replaced.
                    if (resultDyos.size() > 0){
                        for (DynamicObject dynamic : resultDyos) {
                            vals.add(dynamic.getBigDecimal(0));
                        }
                        ishasData = true;
                    }
                    setValue(saveDyo, vals, accessField);
                }

                if (ishasData) {
                    result.add(saveDyo);
                }
            }
        }
        return result;
    }

    /**
     * djtsjsj is an entry field, so its sum becomes a new entry row and is also copied to sjsj
     * with jkdate cleared; any other field takes the sum directly on the record.
     */
    private static void setValue(DynamicObject saveDyo, List<BigDecimal> vals, String accessField) {
        if ("djtsjsj".equalsIgnoreCase(accessField)) {
            DynamicObjectCollection firstDyoEntity = saveDyo.getDynamicObjectCollection("entryentity");
            DynamicObject entity = firstDyoEntity.addNew();
            entity.set("djtsjsj",vals.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
            saveDyo.set("sjsj",vals.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
            saveDyo.set("jkdate", null);
        } else {
            saveDyo.set(accessField, vals.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        }
    }

    /**
     * 同步反写时（allUpdate=true），清理旧数据
     */
    private static void deleteHisWhenBatchUpdate(boolean isBatchReWriteBack, List<Long> taxTypeList, Object bean) {
        if (!isBatchReWriteBack) {
            return;
        }
        if (bean instanceof TjsjjtzjbWriteBackBean) {
            // The provision table is deleted with an empty filter array, so no condition narrows
            // this delete; the other tables are not touched.
            DeleteServiceHelper.delete("tctsa_provision_tjsjb", new QFilter[0]);
            return;
        }
        QFilter qFilter;
        // Tax report beans clear business source "1"; all other beans clear the given tax types;
        // in both cases dkdj rows stay.
        if (bean instanceof TsjsbTaxReportWriteBackBean) {
            qFilter = new QFilter("businesssource", "=", "1");
        } else {
            qFilter = new QFilter("taxtype", "in", taxTypeList);
        }
        // 保留抵扣数据
        qFilter.and("levytype", "!=", "dkdj");
        deleteTjsjbData(new QFilter[]{qFilter});
    }

    /**
     * 按海外税种配置生成统计数据表记录
     */
    private static List<DynamicObject> saveDataByHws(TjsjhwsWriteBackBean bean) {
        List<DynamicObject> saveDyoList = new ArrayList<>(8);
        if (EmptyCheckUtils.isEmpty(bean.getTaxtype())){
            return saveDyoList;
        }

        // Only USA CIT narrows the config lookup by tax area group; a null or zero group adds no
        // filter.
        Long taxareagroup = USA_CIT_TAX_ID == bean.getTaxtype() ? bean.getTaxareagroup() : null;
        Map<String, List<DynamicObject>> tjsjbConfigMap = queryTjsjbConfigMapByNotNullField(bean.getSkssqq(), bean.getSkssqz(),
                null, bean.getTaxtype(), bean.getBusinesssource(), taxareagroup);
        if (MapUtils.isEmpty(tjsjbConfigMap)){
            return saveDyoList;
        }

        // 在该条数据添加前，先删除掉之前的统计信息
        QFilter sbbidFilter = new QFilter(SBBID, "=", String.valueOf(bean.getId()));
        // For one particular tax area group a different tax type id is used, matching the taxType
        // written on the new record below, so the delete finds rows from earlier runs.
        QFilter taxTypeFilter = new QFilter("taxtype", "=",
                bean.getTaxareagroup() == 1681071243350195200L ? Long.valueOf(1682650334692126720L) : bean.getTaxtype());
        QFilter taxAreaFilter = new QFilter("taxareagroup", "=", bean.getTaxareagroup());
        deleteTjsjbData(USA_CIT_TAX_ID == bean.getTaxtype() ? new QFilter[]{sbbidFilter, taxTypeFilter, taxAreaFilter}
                : new QFilter[]{sbbidFilter, taxTypeFilter});

        for (Map.Entry<String, List<DynamicObject>> entry: tjsjbConfigMap.entrySet()){
            String type;
            if (bean.getType() != null) {
                type = bean.getType();
            } else {
                // Without a bean type the record takes the type stored on the first config row of
                // the group.
                type = String.valueOf(entry.getValue().get(0).get("type"));
            }

            Long taxType = bean.getTaxareagroup() == 1681071243350195200L ? Long.valueOf(1682650334692126720L):
                    bean.getTaxtype();
            String metadataid = "1000".equals(bean.getDatatype()) ? "gtcp_taxpay_refund_bill" : "gtcp_normal_draft_list";
            DynamicObject saveDyo = genTjsjbByCommonField(bean.getOrg(), bean.getSkssqq(), bean.getSkssqz(),
                    bean.getDatatype(), bean.getBusinesssource(), type, taxType, String.valueOf(bean.getId()),
                    String.valueOf(bean.getId()), metadataid, true, bean.getTaxareagroup(), bean.getTaxationsys());

            // 取缴退税单数据
            QFilter draftidFilter = new QFilter("draftid", "=", bean.getId());
            QFilter statusFilter = new QFilter("payrefstatus", "in", Arrays.asList("pay", "refund"));
            QFilter taxAreaGroupFilter = new QFilter("taxareagroup", "=", bean.getTaxareagroup());
            QFilter taxCategoryFilter = new QFilter("taxcategory", "in",
                    bean.getTaxationsys() == 1641474108371800064L ? DEG_LIST : RIBEN_LIST);
            QFilter sgIdFilter = new QFilter("id", "=", bean.getId());
            // Datatype "1000" fetches the bill by its own id; otherwise by draft id, tax area
            // group and status, adding the tax category filter only for the two listed taxation
            // systems; queryOne yields at most one bill.
            DynamicObject payDynamic = QueryServiceHelper.queryOne("gtcp_taxpay_refund_bill",
                    "id,amount,payrefunddate,taxestype",
                    "1000".equals(bean.getDatatype()) ? new QFilter[]{sgIdFilter,statusFilter} :
                            (bean.getTaxationsys() != 1641474108371800064L &&
                                    bean.getTaxationsys() != 1639891185130547200L) ?
                                    new QFilter[]{draftidFilter, taxAreaGroupFilter, statusFilter}:
                                    new QFilter[]{draftidFilter, taxAreaGroupFilter, statusFilter, taxCategoryFilter});

            // 缴税为正数，退税取负数
            BigDecimal sjsj = BigDecimal.ZERO;
            Date jkdate = null;
            if (payDynamic != null) {
                // Payments keep their amount and anything else is negated; for example pay 100
                // gives 100, a refund of 100 gives -100, and a refund with an empty amount gives
                // null.
                sjsj = "pay".equals(payDynamic.getString("taxestype")) ? payDynamic.getBigDecimal("amount") :
                        EmptyCheckUtils.isNotEmpty(payDynamic.getBigDecimal("amount")) ?
                        payDynamic.getBigDecimal("amount").negate() : null;
                jkdate = payDynamic.getDate("payrefunddate");
            }

            // 明细行实缴金额/缴款日期
            DynamicObjectCollection entityCollection = saveDyo.getDynamicObjectCollection("entryentity");
            DynamicObject entity = entityCollection.addNew();
            entity.set("djtsjsj", sjsj);
            entity.set("djtjkdate", jkdate);

            //设置实缴金额/实缴扣款日期
            saveDyo.set("sjsj", sjsj);
            saveDyo.set("jkdate", jkdate);

            saveDyo.set("taxareagroup", bean.getTaxareagroup());

            saveDyo.set("taxationsys", bean.getTaxationsys());

            // 设置税务所信息
            setTaxOffice(null, bean.getOrg(), bean.getType(), String.valueOf(bean.getTaxtype()), bean.getId(), true, saveDyo);

            saveDyo.set("formno", String.valueOf(bean.getBillno()));

            // 遍历配置信息，获取金额字段
            for (DynamicObject dynamicObject : entry.getValue()) {
                String accessfield = dynamicObject.getString("accessfield");
                // Every config entry queries the same fetch service with the same arguments and
                // reads only the value stored under its own accessfield, which is null when that
                // key is missing.
                TjsjbFetchSqlService fetchSqlService = TjsjbFetchSqlServiceFactory.factory(true, "tpo_declare_main_tsd");
                Map<String, Object> customFilterMap = new HashMap<>(16);
                customFilterMap.put("taxareagroup", bean.getTaxareagroup());
                Map<String, BigDecimal> sjjeMap = fetchSqlService.queryElementReturnMap(bean.getOrg(),
                        bean.getSkssqq(), bean.getSkssqz(), null, bean.getTaxtype(), bean.getBusinesssource(),customFilterMap);
                saveDyo.set(accessfield, sjjeMap.get(accessfield));
            }

            calSflRatio(saveDyo);
            saveDyoList.add(saveDyo);
        }

        return saveDyoList;
    }

    /**
     * Each non-null argument adds a filter, and a zero tax area group counts as absent; effectdate
     * <= start and invaliddate >= end select configs valid for the whole period. The result is
     * grouped by config number, and callers build one record per group.
     */
    private static Map<String, List<DynamicObject>> queryTjsjbConfigMapByNotNullField(Date skssqq, Date skssqz, String type,
                                                             Long taxtypeId, String businessSource, Long taxAreaGroup) {
        List<QFilter> filters = new ArrayList<>(8);
        if (skssqq != null) {
            QFilter qFilter = new QFilter("effectdate", "<=", skssqq);
            filters.add(qFilter);
        }
        if (skssqz != null) {
            QFilter qFilter = new QFilter("invaliddate", ">=", skssqz);
            filters.add(qFilter);
        }
        if (type != null) {
            QFilter qFilter = new QFilter("type", "=", type);
            filters.add(qFilter);
        }
        if (taxtypeId != null) {
            QFilter qFilter = new QFilter("group", "=", taxtypeId);
            filters.add(qFilter);
        }
        if (businessSource != null) {
            QFilter filter = new QFilter("businesssource", "=", businessSource);
            filters.add(filter);
        }
        if (taxAreaGroup != null && taxAreaGroup != 0) {
            QFilter qFilter = new QFilter("taxareagroup", "=", taxAreaGroup);
            filters.add(qFilter);
        }

        DynamicObjectCollection configs = QueryServiceHelper.query(TCTSA_TJSJB_RULE_CONFIG,
                TCTSA_TJSJB_RULE_CONFIG_FIELD, filters.toArray(new QFilter[]{}));

        // 按编码分组
        Map<String, List<DynamicObject>> numberGroups = configs.stream().collect(Collectors.groupingBy(s -> s.getString("number")));
        if (MapUtils.isEmpty(numberGroups)) {
            logger.info("未查询到统计税金表取数配置，skssqq:{},skssqz:{},type:{},taxtypeId:{},businessSource:{},taxAreaGroup:{}",
                    skssqq, skssqz, type, taxtypeId, businessSource, taxAreaGroup);
        } else if (numberGroups.size() > 1) { // 可能存在多个有效的配置
            logger.info("查询到统计税金表取数配置不唯一，skssqq:{},skssqz:{},type:{},taxtypeId:{},businessSource:{},taxAreaGroup:{}",
                    skssqq, skssqz, type, taxtypeId, businessSource, taxAreaGroup);
        }
        return numberGroups;
    }

    /**
     * @param id 明细行id
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @param type 单据类型
     * @param taxtypeId 税种id
     * @param bean 统计表反写数据实体
     * @param ybse 本行应补（退）税额
     * @param zspm 征收品目
     * @param groupYbse 同组应补（退）税额合计
     * */
    private static List<DynamicObject> handlerSpecialWriteBack(Long id, Date skssqq, Date skssqz, String type,
                                              Long taxtypeId, TsjsbWriteBackBean bean, BigDecimal ybse, String zspm, BigDecimal groupYbse) {
        List<DynamicObject> specialResult = new ArrayList<>(8);

        // 查询出统计税费配置
        Map<String, List<DynamicObject>> configMap = queryTjsjbConfigMapByNotNullField(skssqq, skssqz, type,
                taxtypeId, "0", null);
        if (MapUtils.isEmpty(configMap)) {
            return specialResult;
        }

        for (Map.Entry<String, List<DynamicObject>> entry : configMap.entrySet()) {
            String sbbid = String.valueOf(id);
            String metadataid = "ccxws".equals(type) ? TjsjbMetadataidEnum.getMetaDataidByType(String.valueOf(taxtypeId),
                    "ccxws"):
                    TjsjbMetadataidEnum.getMetaDataidByType(String.valueOf(taxtypeId), "");
            DynamicObject saveDyo = genTjsjbByCommonField(bean.getOrg(), skssqq, skssqz,
                    bean.getDatatype(), bean.getBusinesssource(), bean.getType(), taxtypeId,
                    sbbid, String.valueOf(bean.getId()),
                    metadataid, false, AccrualConstant.TAXAREAGROUP_CHINA, 1L);
            // 设置税务所信息
            setTaxOffice(bean.getSerialno(), bean.getOrg(), bean.getType(), String.valueOf(bean.getTaxtype()),
                    bean.getId(), false, saveDyo);

            // 遍历配置信息，获取金额字段
            String sm = "";
            saveDyo.set("formno", bean.getBillno());
            for (DynamicObject config : entry.getValue()) {
                List<BigDecimal> vals = new ArrayList<>(256);
                String accessfield = config.getString("accessfield"); //明细区对应的字段
                // The detail-row id is passed, so the datasource query is limited to this row's
                // data.
                DynamicObjectCollection result = executeConfig(config, bean.getOrg(), skssqq,
                        skssqz, bean.getType(), String.valueOf(taxtypeId), id);
                for (DynamicObject dynamic : result) {
                    vals.add(dynamic.getBigDecimal(0));
                    // 税目
                    if ("ccxws".equals(bean.getType())) {
                        sm = dynamic.getString("sm");
                    } else if ("yhs".equals(bean.getType())){ // 印花税
                        sm = dynamic.getString("ewblname");
                    } else if ("qtsf_tysbb".equals(bean.getType())
                            || "qtsf_fsstysbb".equals(bean.getType())) {
                        sm = zspm;
                    }
                }

                saveDyo.set(accessfield, vals.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            // 税目
            saveDyo.set("taxitemname", sm);
            // 设置实缴金额-缴纳日期
            QFilter sbbidFilter = new QFilter(SBBID, "=", String.valueOf(bean.getId()));
            QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
            QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

            // Rows with a zspm look up the tax item by its mapped id; ccxws rows pass an empty
            // zspm and so use the sm read from the query.
            String smFilterValue = StringUtils.isNotEmpty(zspm) ? TysbDeclareEnum.gettaxitemIdByzspm(zspm) : sm;
            QFilter smFilter = new QFilter("entryentity.taxitem", "=", smFilterValue);
            DynamicObjectCollection payCollection = QueryServiceHelper.query("bdtaxr_pay_record",
                    "sbbid ,entryentity.sjjemx as sjjemx ,entryentity.yjjemx as yjjemx ,paydate ,id",
                    new QFilter[]{sbbidFilter, skssqqFilter, skssqzFilter, smFilter});
            DynamicObjectCollection entityCollection = saveDyo.getDynamicObjectCollection("entryentity");
            BigDecimal sjjsTotal = BigDecimal.ZERO;
            if (CollectionUtils.isNotEmpty(payCollection)) {
                for (DynamicObject payDyo: payCollection) {
                    // 只取第一条实缴明细金额等于本行应补（退）税额或同组合计的缴款记录
                    BigDecimal payDyoSjjemx = payDyo.getBigDecimal("sjjemx");
                    if (EmptyCheckUtils.isEmpty(payDyoSjjemx)
                            || ((payDyoSjjemx.compareTo(groupYbse) != 0)
                            && (payDyoSjjemx.compareTo(ybse) != 0))) {
                        continue;
                    }

                    DynamicObject dynamic = entityCollection.addNew();
                    // The entry stores this row's ybse, not the paid amount; for example with
                    // group rows 30 and 70 and one payment of 100, the rows record 30 and 70, and
                    // mergeTjsjb later sums sjsj to 100.
                    BigDecimal sjjemx = ybse;
                    Date paydate = payDyo.getDate("paydate");
                    dynamic.set("djtsjsj", sjjemx.setScale(2, RoundingMode.HALF_UP));
                    dynamic.set("djtjkdate", paydate);
                    sjjsTotal = BigDecimalUtil.addObject(sjjsTotal, sjjemx).setScale(2, RoundingMode.HALF_UP);
                    break;
                }
            }

            // sjsj stays zero when no payment matches this row's ybse or the group total.
            saveDyo.set("sjsj", sjjsTotal);
            saveDyo.set("jkdate", null);
            // 计算附加税费率
            calSflRatio(saveDyo);
            specialResult.add(saveDyo);
        }
        return specialResult;
    }

    /**
     * Creates an unsaved tctb_tjsjb with a fresh id and levytype "zxsb", which lets the delete
     * filters that exclude "dkdj" remove it on the next run. The tax area group and taxation
     * system arguments apply only when isOverseas is true.
     */
    private static DynamicObject genTjsjbByCommonField(Long orgId, Date skssqq, Date skssqz, String datatype,
                                                String businessSource, String type, Long taxtype, String sbbid,
                                                String sourceid, String metadataid,
                                                boolean isOverseas, Long taxareagroup, Long taxationsys) {
        DynamicObject tjsjbRecord = BusinessDataServiceHelper.newDynamicObject("tctb_tjsjb");
        tjsjbRecord.set("id", DBUtils.getLongId("tctb_tjsjb"));
        tjsjbRecord.set("org", orgId);
        tjsjbRecord.set("hsorg", orgId);
        tjsjbRecord.set("skssqq", skssqq);
        tjsjbRecord.set("skssqz", skssqz);
        tjsjbRecord.set("datatype", datatype);
        tjsjbRecord.set("businesssource", businessSource);
        tjsjbRecord.set("type", type);
        tjsjbRecord.set("taxtype", taxtype);
        tjsjbRecord.set(SBBID, sbbid);
        tjsjbRecord.set("metadataid", metadataid);
        tjsjbRecord.set("levytype", "zxsb");
        if (!isOverseas) {
            tjsjbRecord.set("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
            tjsjbRecord.set("taxationsys", 1L);
        } else {
            tjsjbRecord.set("taxareagroup", taxareagroup);
            tjsjbRecord.set("taxationsys", taxationsys);
        }
        tjsjbRecord.set("sourceid", sourceid);
        return tjsjbRecord;
    }

    /**
     * fsl is ynse divided by yssr with 4 passed as the scale argument; for example ynse 6 and yssr
     * 100 give 0.0600, and a zero yssr gives 0.
     */
    private static void calSflRatio(DynamicObject tjsjbDyo) {
        tjsjbDyo.set("fsl", BigDecimal.ZERO.compareTo(tjsjbDyo.getBigDecimal("yssr")) != 0 ?
                BigDecimalUtil.divideObject(tjsjbDyo.getBigDecimal("ynse"),
                        tjsjbDyo.getBigDecimal("yssr"), 4) : BigDecimal.ZERO);
    }

    /**
     * Runs one config entry: reads the first element's datasoucejson list, and for each item with
     * a tableid loads the custom datasource fields, keeps those listed in fieldid, then queries
     * through the fetch service. Callers read column 0 of each returned row as the amount.
     */
    private static DynamicObjectCollection executeConfig(DynamicObject config, Long orgId, Date skssqq, Date skssqz,
                                                         String type, String taxtype, Long id) {
        DynamicObjectCollection resultList = new DynamicObjectCollection();
        String datasourceJsonTag = config.getString("datasourcejson_tag");
        List<Map<String, String>> list = TctsaUtils.parseJson(datasourceJsonTag);
        if (CollectionUtils.isEmpty(list)){
            return resultList;
        }

        String datasourcejson = list.get(0).get("datasoucejson");
        List<Map<String, String>> mapList = TctsaUtils.parseJson(datasourcejson);
        for (Map<String, String> map : mapList) {
            if (null == map){
                continue;
            }
            if (EmptyCheckUtils.isEmpty(map.get("tableid"))){
                continue;
            }
            String tableId = map.get("tableid");
            QFilter tableFilter = new QFilter("id", "=", Long.parseLong(tableId));
            DynamicObjectCollection datasourceCollection = QueryServiceHelper.query("tctb_custom_datasource",
                    "name,type,subname as zbsubname,ischild," +
                            "entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate," +
                            "entryentity.monthstate",
                    tableFilter.toArray());

            List<DynamicObject> fields = new ArrayList<>(8);
            DynamicObject orgstate = null;
            DynamicObject datestate = null;
            DynamicObject yearstate = null;
            DynamicObject monthstate = null;

            for (DynamicObject d : datasourceCollection) {
                // fieldid is a comma-separated list of datasource entry ids; each loaded row is
                // kept once for each position where its entry id appears.
                String[] fieldIdArr = map.get("fieldid").split(",");
                for (String field : fieldIdArr) {
                    if (d.getString("entryentity.id").equals(field)) {
                        fields.add(d);
                    }
                }
                // Later rows overwrite earlier ones, so when several entries carry a flag the last
                // one read is used.
                if ("true".equals(d.getString("entryentity.orgstate"))) {
                    orgstate = d;
                }
                if ("true".equals(d.getString("entryentity.datastate"))) {
                    datestate = d;
                }
                if ("true".equals(d.getString("entryentity.yearstate"))) {
                    yearstate = d;
                }
                if ("true".equals(d.getString("entryentity.monthstate"))) {
                    monthstate = d;
                }
            }

            if (fields.size() > 0){
                // All rows come from one datasource id, so the header values are read from the
                // first matched row.
                boolean ischild = fields.get(0).getBoolean("ischild");
                String name = fields.get(0).getString("name");
                String subname = fields.get(0).getString("zbsubname");
                String tabletype = fields.get(0).getString("type");

                // 如果没有配组织字段，暂停配置执行，提示用户
                if (EmptyCheckUtils.isEmpty(orgstate)){
                    // The exception leaves this method and ends the whole bean in handleMsgBean,
                    // where it is logged and the bean yields no records.
                    throw new KDBizException(String.format(ResManager.loadKDString("政策运维取数表配置出错， 实体名称为“%1$s”，字表名称为“ %2$s ”组织字段为空。","TsjsbWriteBackServiceImpl_1","taxc-tctsa-formplugin",
                                    new Object[0]),
                            name, subname));
                }
                TjsjbFetchSqlService fetchSqlService = TjsjbFetchSqlServiceFactory.factory(ischild, name);
                List<String> selectFieldList = fetchSqlService.findSelectFieldList(ischild, fields, name, subname, map);
                // The extra column gives the handlers the tax item name they read into sm.
                if ("ccxws".equals(type)) {
                    selectFieldList.add("sm");
                } else if ("yhs".equals(type)){
                    selectFieldList.add("ewblname");
                }

                // The list is de-duplicated because the fetch service may already select sm or
                // ewblname.
                selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
                String selectFields = String.join(",", selectFieldList);

                DynamicObjectCollection collection = fetchSqlService.queryElement(orgId, map, orgstate, datestate, name, subname, selectFields, tabletype,
                        yearstate, monthstate, skssqq, skssqz, taxtype, id);

                resultList.addAll(collection);
            }
        }
        return resultList;
    }

    /**
     * Sets taxoffice by case: VAT prepaid declarations by project, ccxws and qtsf types from the
     * declaration's tax authority, other domestic records from the org's main tax data; overseas
     * records outside the first two cases keep 0.
     */
    private static void setTaxOffice(String serialno, Long orgId, String type, String taxType, Long sbbid,
                                     boolean isOverseas,  DynamicObject tjsjbRecord) {
        long taxofficeid = 0;
        if (ZZSTYPE_LIST.contains(taxType) && "zzsyjskb".equals(type)){
            // 提取预缴项目对应的税务所
            Long projectid = null;
            // 新版
            DynamicObject declare = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill",
                    "declareserialno,prepayproject",
                    new QFilter("declareserialno", "=", String.valueOf(serialno)).toArray());
            if (declare != null) {
                projectid = declare.getLong("prepayproject");
            }

            //旧版本
            if (projectid == null || projectid == 0){
                DynamicObject accountDynamic = QueryServiceHelper.queryOne("tcvat_project_account",
                        "declareserialno,projectid",
                        new QFilter[]{new QFilter("declareserialno", "=", String.valueOf(serialno))});
                if (accountDynamic != null) {
                    projectid = accountDynamic.getLong("projectid");
                }
            }
            if (projectid != null && projectid != 0){
                DynamicObject infoDynamic = QueryServiceHelper.queryOne("tcvat_prepay_project_info",
                        "taxoffice.id as taxofficeid,id", new QFilter("id", "=", projectid).toArray());
                if (!ObjectUtils.isEmpty(infoDynamic)){
                    taxofficeid = infoDynamic.get("taxofficeid") == null ? 0: infoDynamic.getLong("taxofficeid");
                }
            }
        } else if ("ccxws".equals(type) || "qtsf_tysbb".equals(type) || "qtsf_fsstysbb".equals(type)) { // 直接取纳税人信息的税务机关
            QFilter idFilter = new QFilter("id", "=", sbbid);
            DynamicObject nxxDynamic = QueryServiceHelper.queryOne("tcvat_nsrxx",
                    "taxauthority.id as taxofficeid",
                    new QFilter[]{idFilter});
            taxofficeid = EmptyCheckUtils.isNotEmpty(nxxDynamic) ? nxxDynamic.getLong("taxofficeid"): 0L;
        }  else if (!isOverseas) {
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsWithNoStatus(Collections.singletonList(orgId),
                    TaxationsysMappingEnum.CHN.getId());
            List<DynamicObject> taxResultList = taxResult.getData();
            // Only the first main-data row is used when the org has several.
            if (EmptyCheckUtils.isNotEmpty(taxResultList) && taxResultList.size() > 0){
                taxofficeid = taxResultList.get(0).getLong("taxoffice.id");
            }
        }
        tjsjbRecord.set("taxoffice", taxofficeid);
    }

    /**
     * Each paid record for the declaration adds an entry row with sjje rounded HALF_UP to 2
     * places, and sjsj is the running total rounded after each step; for example 10.005 and 2.004
     * give entries 10.01 and 2.00 and a total of 12.01.
     */
    private static void setPayRecordInfo(TsjsbWriteBackBean bean, DynamicObject tjsjbRecord) {
        QFilter sbbidFilter = new QFilter(SBBID, "=", String.valueOf(bean.getId()));
        QFilter paystatusFilter = new QFilter("paystatus", "=", "1");

        // The pay record stores the tax type as a name, so the code is mapped first; this filter
        // is used only for the VAT tax types.
        QFilter taxTypeFilter = new QFilter("taxtype", "=", PayRecordTaxTypeEnum.getTaxNameByType(bean.getTaxtype()));
        // 增值税类税种额外按税种过滤
        QFilter[] qFilters = ZZSTYPE_LIST.contains(bean.getTaxtype()) ? new QFilter[]{sbbidFilter, taxTypeFilter, paystatusFilter}
                : new QFilter[]{sbbidFilter, paystatusFilter};
        DynamicObjectCollection payDynamic = QueryServiceHelper.query("bdtaxr_pay_record",
                "billno,sbbid ,sjje ,paydate ,id", qFilters);
        // 设置实缴金额-缴纳日期
        BigDecimal allTotal = BigDecimal.ZERO;
        DynamicObjectCollection entityCollection = tjsjbRecord.getDynamicObjectCollection("entryentity");
        if (payDynamic != null) {
            for (DynamicObject payDyo: payDynamic) {
                DynamicObject entity = entityCollection.addNew();
                entity.set("djtsjsj", payDyo.getBigDecimal("sjje").setScale(2, RoundingMode.HALF_UP));
                entity.set("djtjkdate", payDyo.getDate("paydate"));
                allTotal = BigDecimalUtil.addObject(allTotal, payDyo.getBigDecimal("sjje")).setScale(2, RoundingMode.HALF_UP);
            }
        }

        tjsjbRecord.set("sjsj", allTotal);
        tjsjbRecord.set("jkdate", null);
    }

    /**
     * Removes the earlier rows of one declaration for a given type, tax type and business source,
     * leaving deduction rows in place.
     */
    private static void deleteOldTjsjbData(Long sbbid, String type, Long taxtypeId, String businesssource) {
        QFilter sbbidQFilter = new QFilter(SBBID, "=", String.valueOf(sbbid));
        QFilter typeQFilter = new QFilter("type", "=", type);
        QFilter taxtypeQFilter = new QFilter("taxtype", "=", taxtypeId);
        QFilter businesssourceFilter = new QFilter("businesssource", "=", businesssource);
        QFilter levytypeFilter = new QFilter("levytype","!=","dkdj");

        // 抵扣数据不删除
        deleteTjsjbData(new QFilter[]{sbbidQFilter, taxtypeQFilter, typeQFilter, businesssourceFilter, levytypeFilter});
    }

    /**
     * All deletions of tctb_tjsjb in this class go through this method with the caller's filters.
     */
    private static void deleteTjsjbData(QFilter[] deleteFilters) {
        DeleteServiceHelper.delete("tctb_tjsjb", deleteFilters);
    }

}
