/*
 * Copies audited source documents from several tax modules into statistics tables by turning each
 * source row into a write-back bean and passing the beans to
 * TsjsbWriteBackServiceImpl.startWriteBack. The upgrade entry point runs the full copy for one
 * tax-type selection inside a new transaction. updateTjsjbBySelectType can also be called with
 * isTimer true for incremental runs. Each handler queries its source entity, optionally narrows
 * the rows through getDiffSourceDyoListByTimer, maps each row to a bean and starts the write-back.
 * In timer mode that helper rewrites the handler's row list in place, keeping ids missing on
 * either side of the comparison plus rows modified since the start of the previous day.
 */
package kd.taxc.tctsa.formplugin.eventcenter.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctsa.business.tjsjb.TjsjbBusiness;
import kd.taxc.tctsa.common.entity.TjsjhwsWriteBackBean;
import kd.taxc.tctsa.common.entity.TjsjjtzjbWriteBackBean;
import kd.taxc.tctsa.common.entity.TsjsbTaxReportWriteBackBean;
import kd.taxc.tctsa.common.entity.TsjsbWriteBackBean;
import kd.taxc.tctsa.common.enums.TctsaTypeEnum;
import kd.taxc.tctsa.common.enums.TjsjbFetchEnum;
import kd.taxc.tctsa.common.enums.TjsjbMetadataidEnum;
import kd.taxc.tctsa.common.enums.TjsjjtMetadataidEnum;
import kd.taxc.tctsa.common.enums.ZzsUpdateEnum;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TsjsbWriteBackServiceImpl;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 统计数据升级服务类
 */
public class TjsjbDataMigrationUpgradeService implements IUpgradeService {


    private static final Log logger = LogFactory.getLog(TjsjbDataMigrationUpgradeService.class);
    /**
     * Declaration types that, for stamp tax, are expanded into one bean per tax type id when their
     * taxtypes entry value is "2", instead of producing a single bean.
     */
    private static final List<String> TYPE_LIST = Arrays.asList("fjsf", "zzsxgmnsr", "zzsybnsr", "zzsybnsr_ybhz");


    /**
     * 升级服务执行接口
     *
     * @param taxTypeSelect 税种选择
     * @param iteration     版本
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String taxTypeSelect, String iteration, String dbKey, String sqlFileName) {
        // The result starts as success, so an empty selection returns success without touching
        // data; dbKey and sqlFileName are not read here.
        long startTime = System.currentTimeMillis();
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        if (StringUtils.isEmpty(taxTypeSelect)) {
            return result;
        }

        // Runs the write-back in its own transaction with isTimer false, so each handler processes
        // its full audited source list rather than a daily diff.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                logger.info("升级开始执行");
                updateTjsjbBySelectType(taxTypeSelect, false);
                result.setLog(ResManager.loadKDString("当前数据升级完毕。", "TjsjbDataMigrationUpgradeService_1",
                        "taxc-tctsa-formplugin", new Object[0]));
                result.setSuccess(true);
            } catch (Exception ex) {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("数据反写出现异常:" + exceptionStackTraceMessage);
                result.setLog(exceptionStackTraceMessage);
                result.setSuccess(false);
                // On failure the transaction is marked for rollback and the exception is rethrown,
                // so the caller receives the exception rather than the failed result built just
                // above, and the elapsed-time log is skipped.
                txHandle.markRollback();
                throw ex;
            }
        }

        logger.info("升级总体耗时：" + (System.currentTimeMillis() - startTime));
        return result;
    }


    /**
     * 根据税种选择以及处理类型执行后续的处理
     *
     * @param taxTypeSelect 税种选择
     * @param isTimer       是否定时器方式
     */
    public static void updateTjsjbBySelectType(String taxTypeSelect, boolean isTimer) {
        // Codes 6, 14, 15, the two tcnfep codes and totf_cjrjybzj have dedicated handlers; every
        // other code, including 1, 2 and 3, goes to the generic tcvat_nsrxx handler, which
        // resolves declaration types through TjsjbFetchEnum.
        if ("6".equals(taxTypeSelect)) {
            //土地增值
            handleTaxReportWriteBack(isTimer);
        } else if ("14".equals(taxTypeSelect)) {
            //集团总机构
            handleJtWriteBack(isTimer);
        } else if ("15".equals(taxTypeSelect)) {
            //海外所
            handleHwsWriteBack(isTimer);
        } else if ("tcnfep_2".equals(taxTypeSelect) || "tcnfep_3".equals(taxTypeSelect)) {
            //分享所得贷款贴息
            handleTcnfepWriteBack(taxTypeSelect, isTimer);
        } else if ("totf_cjrjybzj".equals(taxTypeSelect)) {
            handleTotfWriteBack(isTimer);
        } else {
            handleWriteBack(taxTypeSelect, isTimer);
        }

    }

    /**
     * 特定基金征收单反写
     *
     * @param isTimer 是否定时器方式
     */
    private static void handleTotfWriteBack(boolean isTimer) {
        String selectFields = "id,billstatus,skssqq,skssqz,org,datatype,billno,templatetype";
        // Only audited (status C) declarations of the totf_cjrjybzj template are taken.
        QFilter mainFilter = new QFilter("templatetype", "=", "totf_cjrjybzj")
                .and("billstatus", "=", "C");
        List<DynamicObject> mainDyos = QueryServiceHelper.query("tpo_declare_main_tsc",
                selectFields, mainFilter.toArray());

        // In timer mode mainDyos is replaced in place by the rows that differ from statistics rows
        // with levy type zxsb and this metadata id, plus recently modified declarations.
        if (isTimer) {
            QFilter tjsjbFilter = new QFilter("levytype", "=", "zxsb")
                    .and("metadataid", "=", "totf_jybz_declare_query");
            QFilter sourceFilter = new QFilter("templatetype", "=", "totf_cjrjybzj");
            getDiffSourceDyoListByTimer("tpo_declare_main_tsc", selectFields,
                    sourceFilter, "tctb_tjsjb", tjsjbFilter, "sourceid", mainDyos);

        }

        // Each declaration becomes a bean carrying only its template type, org, id and the fixed
        // metadata id; period, status and amount arguments are left null or empty.
        List<TsjsbWriteBackBean> writeBackBeans = mainDyos.stream()
                .map(dyo -> new TsjsbWriteBackBean(null, null, "0",
                        dyo.getString("templatetype"), dyo.getLong("org"), null,
                        dyo.getLong("id"),
                        null, null, null, null, "", null, "totf_jybz_declare_query"))
                .collect(Collectors.toList());
        // startWriteBack receives the negation of isTimer, so upgrade runs pass true and timer
        // runs pass false.
        TsjsbWriteBackServiceImpl.startWriteBack(writeBackBeans, !isTimer,
                null, null);
    }

    /**
     * Handles the two shared-income codes: tcnfep_2 reads taxpayer records from tcvat_nsrxx by
     * type, the other code reads declarations from tpo_declare_main_tsc by template type, and both
     * map dkdj rows to one metadata id and kjqysds rows to another.
     */
    private static void handleTcnfepWriteBack(String taxTypeSelect, boolean isTimer) {
        List<TsjsbWriteBackBean> writeBackBeans = new ArrayList<>(8);
        if ("tcnfep_2".equals(taxTypeSelect)) {
            //分享所得贷款贴息登记、分享所得财务和账户报备
            String selectFields = "id,billstatus,skssqq,skssqz,org,datatype,billno,type";
            QFilter mainFilter = new QFilter("type", "in", Arrays.asList("dkdj", "kjqysds"))
                    .and("billstatus", "=", "C");
            List<DynamicObject> nsrxxList = QueryServiceHelper.query("tcvat_nsrxx",
                    selectFields, mainFilter.toArray());
            if (isTimer) {
                QFilter tjsjbFilter = new QFilter("levytype", "=", "dkdj")
                        .and("metadataid", "in",
                                Arrays.asList("tcnfep_dkdj_declare_main", "tcnfep_kj_declare_main"));
                QFilter sourceFilter = new QFilter("type", "in", Arrays.asList("dkdj", "kjqysds"));
                getDiffSourceDyoListByTimer("tcvat_nsrxx", selectFields,
                        sourceFilter, "tctb_tjsjb", tjsjbFilter, "sourceid", nsrxxList);
            }
            // Any row whose type is not dkdj gets the kj metadata id, so a kjqysds row maps to
            // tcnfep_kj_declare_main.
            writeBackBeans = nsrxxList.stream()
                    .map(dyo -> new TsjsbWriteBackBean(null, null, "0",
                            dyo.getString("type"), dyo.getLong("org"), null,
                            dyo.getLong("id"),
                            null, null, null, null, "", null, "dkdj".equals(dyo.getString("type")) ?
                            "tcnfep_dkdj_declare_main" : "tcnfep_kj_declare_main"))
                    .collect(Collectors.toList());
        } else {
            //分享所得上半年期所得税（预缴)申报表 、分享所得上半年期所得税（预缴)申报表(十四五新模型) 、
            //分享所得第四季度及年度所得税（应纳）申报表  、分享所得第四季度及年度所得税（应纳）申报表(十四五新模型)
            String selectFields = "id,billstatus,skssqq,skssqz,org,datatype,billno,templatetype";
            QFilter mainFilter = new QFilter("templatetype", "in", Arrays.asList("dkdj", "kjqysds"))
                    .and("billstatus", "=", "C");
            List<DynamicObject> nsrxxList = QueryServiceHelper.query("tpo_declare_main_tsc",
                    selectFields, mainFilter.toArray());
            if (isTimer) {
                QFilter tjsjbFilter = new QFilter("levytype", "=", "dkdj")
                        .and("metadataid", "in",
                                Arrays.asList("tcnfep_dkdj_decl_main_new", "tcnfep_kj_decl_main_new"));
                QFilter sourceFilter = new QFilter("templatetype", "in", Arrays.asList("dkdj", "kjqysds"));
                getDiffSourceDyoListByTimer("tpo_declare_main_tsc", selectFields,
                        sourceFilter, "tctb_tjsjb", tjsjbFilter, "sourceid", nsrxxList);
            }
            writeBackBeans = nsrxxList.stream()
                    .map(dyo -> new TsjsbWriteBackBean(null, null, "0",
                            dyo.getString("templatetype"), dyo.getLong("org"), null,
                            dyo.getLong("id"),
                            null, null, null, null, "", null, "dkdj".equals(dyo.getString("templatetype")) ?
                            "tcnfep_dkdj_decl_main_new" : "tcnfep_kj_decl_main_new"))
                    .collect(Collectors.toList());
        }

        // Beans are grouped by metadata id and written back one group per call, so dkdj and
        // kjqysds beans never share a startWriteBack batch.
        Map<String, List<TsjsbWriteBackBean>> collect = writeBackBeans.stream().collect(Collectors.groupingBy(TsjsbWriteBackBean::getMetaDataid));
        for (Map.Entry<String, List<TsjsbWriteBackBean>> entry : collect.entrySet()) {
            TsjsbWriteBackServiceImpl.startWriteBack(entry.getValue(), !isTimer,
                    null, null);
        }
    }


    /**
     * 城建税、资源税、印花税表单数据反写
     *
     * @param taxTypeSelect 税种选择
     * @param isTimer       是否定时器方式
     */
    private static void handleWriteBack(String taxTypeSelect, boolean isTimer) {
        // Selecting entryentity.taxtypes joins the entry rows, so a record with several entries
        // appears once per entry, each row carrying one taxtypes value.
        String fields = "id,type,billstatus,skssqq,skssqz,org,datatype,billno,entryentity.taxtypes as taxtypes,serialno";
        QFilter mainFilter = new QFilter("type", "in", Arrays.asList(TjsjbFetchEnum.getDeclarationType(taxTypeSelect)))
                .and("billstatus", "=", "C");
        List<DynamicObject> mainDyos = QueryServiceHelper.query("tcvat_nsrxx", fields, mainFilter.toArray());
        if (isTimer) {
            // The timer comparison only looks at statistics rows from business source 0 whose levy
            // type is not dkdj, leaving out the rows the tcnfep handler compares under levy type
            // dkdj.
            QFilter tjsjbFilter = new QFilter("type", "in", Arrays.asList(TjsjbFetchEnum.getDeclarationType(taxTypeSelect)))
                    .and("businesssource", "=", "0").and("levytype", "!=", "dkdj");
            QFilter sourceFilter = new QFilter("type", "in", Arrays.asList(TjsjbFetchEnum.getDeclarationType(taxTypeSelect)));
            getDiffSourceDyoListByTimer("tcvat_nsrxx", fields, sourceFilter,
                    "tctb_tjsjb", tjsjbFilter, "sourceid", mainDyos);
        }
        // The emptiness check comes after the timer step because that step can refill the list
        // from the diff.
        if (CollectionUtils.isEmpty(mainDyos)) {
            return;
        }


        //准备传入的写回对象
        List<TsjsbWriteBackBean> writeBackBeans = new ArrayList<>(16);
        for (DynamicObject dyo : mainDyos) {
            if ("1".equals(taxTypeSelect)) { //印花税
                //fjsf  zzsxgmnsr  zzsybnsr zzsybnsr_ybhz 且存在上述类型且存在税目为建筑安装工程承包合同的要反写两条不同的数据，一个电子印花，一个缴花
                //fjsf（所附卖契）、zzsxgmnsr（产权转移书据）是拆分为两条数据:一条为电子印花，一条是缴花
                if (TYPE_LIST.contains(dyo.getString("type")) && "2".equals(dyo.getString("taxtypes"))) {
                    setWriteBackBeans(dyo, writeBackBeans, taxTypeSelect, true, false);
                } else {
                    // Rows with no taxtypes value are skipped because both the tax type and the
                    // metadata id of the bean are derived from it.
                    if (StringUtils.isEmpty(dyo.getString("taxtypes"))) {
                        continue;
                    }
                    writeBackBeans.add(new TsjsbWriteBackBean(dyo.getDate("skssqq"), dyo.getDate("skssqz"), "0", dyo.getString("type"),
                            dyo.getLong("org"), ZzsUpdateEnum.getTaxTypeByCode(dyo.getString("taxtypes")),
                            dyo.getLong("id"), dyo.getString("billstatus"), dyo.getString("datatype"),
                            dyo.getString("billno"), BigDecimal.ZERO, "", dyo.getString("serialno"),
                            TjsjbMetadataidEnum.getMetaDataidByType(ZzsUpdateEnum.getTaxTypeByCode(dyo.getString("taxtypes")),
                                    dyo.getString("type"))));
                }
            } else if ("2".equals(taxTypeSelect)) {  //资源税
                // Resource tax rows are passed with code "3"; with neither flag set and "3" not
                // equal to "7", each row yields a single bean with tax type id "3".
                setWriteBackBeans(dyo, writeBackBeans, "3", false, false);
            } else if ("3".equals(taxTypeSelect)) { //城建税
                // ccxws rows keep code "3" and set isccxws, so their metadata id is looked up with
                // type ccxws rather than the row's own type.
                if ("ccxws".equals(dyo.getString("type"))) {
                    setWriteBackBeans(dyo, writeBackBeans, taxTypeSelect, false, true);
                } else {
                    setWriteBackBeans(dyo, writeBackBeans, TctsaTypeEnum.getTaxTypeByTaxPre(dyo.getString("type")),
                            false, false);
                }
            } else {
                // Other codes derive the tax type from the declaration type; when that gives "7"
                // the row becomes two beans, for 7 and 9.
                setWriteBackBeans(dyo, writeBackBeans, TctsaTypeEnum.getTaxTypeByTaxPre(dyo.getString("type")),
                        false, false);
            }
        }
        // The tax type id list for the selected code is passed along with the beans.
        TsjsbWriteBackServiceImpl.startWriteBack(writeBackBeans, !isTimer,
                TjsjbFetchEnum.getTaxtypeidListByType(taxTypeSelect), null);

    }

    /**
     * Returns a modifytime range from midnight at the start of the previous day up to now; a run
     * at 10:00 therefore covers 34 hours.
     */
    private static QFilter getRecentTimeFilter() {
        Date yesterday = DateUtils.addDay(new Date(), -1);
        Date start = DateUtils.getDayFirst(yesterday);
        Date end = new Date();
        return new QFilter("modifytime", ">=", start).and(new QFilter("modifytime", "<=", end));
    }

    /**
     * 处理海外所
     *
     * @param isTimer 是否定时器方式
     */
    private static void handleHwsWriteBack(boolean isTimer) {
        // Collects two overseas sources into one bean list, audited nssb drafts outside tax system
        // 1 and pay or refund bills with datasouce 2, and writes them back in one call with
        // business source "4".
        String normalDraftFields = "id,billno,billstatus,org,taxsystem,taxtype,taxareagroup,datatype,skssqq,skssqz";
        QFilter draftFilter = new QFilter("billstatus", "=", "C")
                .and("taxsystem", "!=", 1L)
                .and("draftpurpose", "=", "nssb");
        List<DynamicObject> draftDyos = QueryServiceHelper.query("gtcp_normal_draft_list", normalDraftFields, new QFilter[]{draftFilter});
        if (isTimer) {
            // Each source is diffed against statistics rows of business source 4 filtered by its
            // own metadata id, so drafts and pay/refund bills are compared separately.
            QFilter tjsjbFilter = new QFilter("businesssource", "=", "4")
                    .and("metadataid", "=", "gtcp_normal_draft_list");
            QFilter sourceFilter = new QFilter("taxsystem", "!=", 1L)
                    .and("draftpurpose", "=", "nssb");
            getDiffSourceDyoListByTimer("gtcp_normal_draft_list", normalDraftFields, sourceFilter,
                    "tctb_tjsjb", tjsjbFilter, "sourceid", draftDyos);
        }
        List<TjsjhwsWriteBackBean> writeBackBeans = new ArrayList<>(16);
        for (DynamicObject dyo : draftDyos) {
            TjsjhwsWriteBackBean writeBackBean = new TjsjhwsWriteBackBean(dyo.getString("billno"),
                    dyo.getLong("org"), dyo.getLong("taxsystem"), dyo.getLong("taxtype"),
                    dyo.getLong("taxareagroup"), dyo.getDate("skssqq"), dyo.getDate("skssqz"),
                    "4", null, dyo.getLong("id"), dyo.getString("billstatus"),
                    dyo.getString("datatype"));
            writeBackBeans.add(writeBackBean);
        }
        String taxpayRefundFields = "id,billstatus,amount,payrefunddate,taxestype,billno,org,taxationsys," +
                "taxcategory,taxareagroup,skssqq,skssqz";
        QFilter hwsTaxPayFilter = new QFilter("payrefstatus", "in", Arrays.asList("pay", "refund"))
                .and("datasouce", "=", "2");
        List<DynamicObject> taxpayDyoList = QueryServiceHelper.query("gtcp_taxpay_refund_bill",
                taxpayRefundFields, hwsTaxPayFilter.toArray());
        if (isTimer) {
            QFilter tjsjbFilter = new QFilter("businesssource", "=", "4")
                    .and("metadataid", "=", "gtcp_taxpay_refund_bill");
            // The timer source filter is the same pay/refund filter, since this query has no
            // status condition to drop for the recent-change lookup.
            getDiffSourceDyoListByTimer("gtcp_taxpay_refund_bill", taxpayRefundFields, hwsTaxPayFilter,
                    "tctb_tjsjb", tjsjbFilter, "sourceid", taxpayDyoList);

        }
        for (DynamicObject dyo : taxpayDyoList) {
            // Pay/refund beans read tax system and category from taxationsys and taxcategory and
            // use datatype "1000" instead of a field value.
            writeBackBeans.add(new TjsjhwsWriteBackBean(dyo.getString("billno"), dyo.getLong("org"),
                    dyo.getLong("taxationsys"), dyo.getLong("taxcategory"),
                    dyo.getLong("taxareagroup"), dyo.getDate("skssqq"), dyo.getDate("skssqz"),
                    "4", null, dyo.getLong("id"), dyo.getString("billstatus"), "1000"));
        }
        //税制不为1的税种ID
        QFilter qFilter = new QFilter("taxationsysid", "!=", 1L);
        // Grouping the loaded categories by id and taking the keys yields each category id outside
        // tax system 1 once; these ids become the tax type list for the write-back.
        List<Long> hwsids = new ArrayList<>(16);
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_taxcategory", "id,taxationsysid", new QFilter[]{qFilter});
        Map<Long, List<DynamicObject>> idsMap = Arrays.asList(load).stream().collect(Collectors.groupingBy(dyo -> dyo.getLong("id")));

        hwsids.addAll(idsMap.keySet());

        TsjsbWriteBackServiceImpl.startWriteBack(writeBackBeans, !isTimer,
                hwsids, null);

    }


    /**
     * 集团反写各个级次单据
     *
     * @param isTimer 是否定时器方式
     */
    private static void handleJtWriteBack(boolean isTimer) {
        // Gathers provision rows from itp_proviston_taxes and group draft rows from
        // gtcp_normal_jt_list into one bean list and writes them back with the tax type ids for
        // code 14.
        String itpFields = "id,billno,billstatus,taxorg,accountorg,taxsystem,taxtype,taxarea,provistonitem,startdate,enddate,coins,total,accountsettype";
        QFilter statusQ = new QFilter("billstatus", "=", "C");
        List<DynamicObject> itpJtDyos = QueryServiceHelper.query("itp_proviston_taxes", itpFields, statusQ.toArray());
        // Both sources are compared on sbbid against all provision statistics rows with a non-zero
        // id, using this one filter.
        QFilter jtFilter = new QFilter("id", "!=", 0L);
        if (isTimer) {

            getDiffSourceDyoListByTimer("itp_proviston_taxes", itpFields, null,
                    "tctsa_provision_tjsjb", jtFilter, "sbbid", itpJtDyos);
        }

        List<TjsjjtzjbWriteBackBean> backBeans = new ArrayList<>(16);
        for (DynamicObject dyo : itpJtDyos) {
            // Provision beans pass "3" where draft beans pass "2", and carry the provision item,
            // coins and total from the source row.
            backBeans.add(new TjsjjtzjbWriteBackBean(dyo.getString("billno"), dyo.getLong("taxorg"),
                    dyo.getLong("accountorg"), dyo.getLong("taxsystem"), dyo.getLong("taxtype"),
                    dyo.getLong("taxarea"), dyo.getLong("provistonitem"), dyo.getDate("startdate"),
                    dyo.getDate("enddate"), dyo.getLong("coins"), dyo.getBigDecimal("total"),
                    dyo.getString("accountsettype"), "3", null,
                    dyo.getLong("id"), dyo.getString("billstatus"), "1", "itp_proviston_taxes"));
        }

        String gtcpFields = "id,billno,billstatus,org,taxsystem,taxtype,taxareagroup,datatype,skssqq,skssqz,accountsettype,taxsystem.currency";
        QFilter purposeFilter = new QFilter("draftpurpose", "=", "sjjt");
        List<DynamicObject> gtcpJtDyos = null;
        // The first query asks for taxsystem.currency; if it throws, the query is repeated without
        // that field and the error is logged.
        try {
            gtcpJtDyos = QueryServiceHelper.query("gtcp_normal_jt_list",
                    gtcpFields, new QFilter[]{statusQ, purposeFilter});
        } catch (Exception e) {
            gtcpFields = "id,billno,billstatus,org,taxsystem,taxtype,taxareagroup,datatype,skssqq,skssqz,accountsettype";
            gtcpJtDyos = QueryServiceHelper.query("gtcp_normal_jt_list",
                    gtcpFields, new QFilter[]{statusQ, purposeFilter});
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // Only the purpose filter narrows the recent-change lookup here; the status filter is not
        // applied to it.
        if (isTimer) {
            // gtcpFields holds whichever field list succeeded, so the timer re-query selects the
            // same fields.
            getDiffSourceDyoListByTimer("gtcp_normal_jt_list", gtcpFields, purposeFilter,
                    "tctsa_provision_tjsjb", jtFilter, "sbbid", gtcpJtDyos);

        }
        for (DynamicObject dyo : gtcpJtDyos) {
            // Rows of the USA_CIT_TAX_ID tax type are skipped entirely.
            if (TsjsbWriteBackServiceImpl.USA_CIT_TAX_ID == dyo.getLong("taxtype")) {
                continue;
            }
            long currency = 0;
            // When the fallback field list was used the currency field is absent, getLong throws,
            // and currency stays 0.
            try {
                currency = dyo.getLong("taxsystem.currency");
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }

            // Both org arguments take org; the metadata id is gtcp_normal_jt_list unless the tax
            // system is 1, in which case it comes from the tax type through TjsjjtMetadataidEnum.
            backBeans.add(new TjsjjtzjbWriteBackBean(dyo.getString("billno"), dyo.getLong("org"),
                    dyo.getLong("org"), dyo.getLong("taxsystem"), dyo.getLong("taxtype"),
                    dyo.getLong("taxareagroup"), null, dyo.getDate("skssqq"),
                    dyo.getDate("skssqz"), currency, null,
                    dyo.getString("accountsettype"), "2", null,
                    dyo.getLong("id"), dyo.getString("billstatus"), "1"
                    , 1L != dyo.getLong("taxsystem") ? "gtcp_normal_jt_list" :
                    TjsjjtMetadataidEnum.getMetaDataidByType(String.valueOf(dyo.getLong("taxtype")))));
        }
        TsjsbWriteBackServiceImpl.startWriteBack(backBeans, !isTimer, TjsjbFetchEnum.getTaxtypeidListByType("14"),
                null);

    }

    /**
     * 处理土地增值税
     *
     * @param isTimer 是否定时器方式
     */
    private static void handleTaxReportWriteBack(boolean isTimer) {
        // Land appreciation tax rows come from the fixed filling query with status C and, in timer
        // mode, are compared with statistics rows of business source 1; each bean also carries the
        // row's tstatus and sbbid.
        String fields = "id,taxtype,billstatus,skssqq,skssqz,org,number,billno,fillperiod,tstatus,sbbid";
        QFilter statusQ = new QFilter("billstatus", "=", "C");
        List<DynamicObject> fixedFillingDyos = QueryServiceHelper.query("tctsa_fixed_filling_query",
                fields, new QFilter[]{statusQ});
        if (isTimer) {
            QFilter tjsjbFilter = new QFilter("businesssource", "=", "1");
            getDiffSourceDyoListByTimer("tctsa_fixed_filling_query", fields, null,
                    "tctb_tjsjb", tjsjbFilter, "sourceid", fixedFillingDyos);
        }

        // Checked after the timer step, which may have replaced the list.
        if (CollectionUtils.isEmpty(fixedFillingDyos)) {
            return;
        }

        List<TsjsbTaxReportWriteBackBean> backBeans = fixedFillingDyos.stream()
                .map(d -> new TsjsbTaxReportWriteBackBean(d.getDate("skssqq"), d.getDate("skssqz")
                        , "1", d.getLong("org"), d.getString("taxtype"),
                        d.getLong("id"), d.getString("billstatus"), "1",
                        d.getString("tstatus"), d.getLong("sbbid")))
                .collect(Collectors.toList());
        TsjsbWriteBackServiceImpl.startWriteBack(backBeans, !isTimer, null, null);
    }

    /**
     * Replaces the contents of dyoList with rows to resynchronise: ids present in only one of
     * dyoList and the target table, then recently modified source rows not already loaded. If the
     * target query returns nothing, dyoList is left unchanged and the caller processes its full
     * list.
     */
    private static void getDiffSourceDyoListByTimer(String sourceEntity, String sourceSelectFields,
                                                    QFilter sourceFilter, String targetEntity, QFilter targetFilter,
                                                    String compareIdField, List<DynamicObject> dyoList) {
        List<Long> diffIds = new ArrayList<>(8);
        //近1天数据
        QFilter recentFilter = getRecentTimeFilter();
        // sourceFilter may be null, leaving only the time range; the recent query never adds the
        // caller's status filter, so unaudited rows modified in the window are included.
        if (sourceFilter != null) {
            recentFilter = recentFilter.and(sourceFilter);
        }
        DynamicObjectCollection recentDyoList = QueryServiceHelper.query(sourceEntity,
                "id", new QFilter[]{recentFilter});
        List<Long> recentIds = recentDyoList.stream().map(m -> m.getLong("id")).distinct().collect(Collectors.toList());

        //找统计表与原始单据相差的id
        List<Long> allIdFromDb = dyoList.stream().map(m -> m.getLong("id")).distinct().collect(Collectors.toList());
        // tctb_tjsjb is read through TjsjbBusiness.queryTjsjbData and tctsa_provision_tjsjb
        // through a plain query; any other target leaves the list empty and ends the method early.
        List<DynamicObject> allTargetDyoList = new ArrayList<>(8);
        if ("tctb_tjsjb".equalsIgnoreCase(targetEntity)) {
            allTargetDyoList = TjsjbBusiness.queryTjsjbData(Collections.singletonList(targetFilter),
                    compareIdField);
        } else if ("tctsa_provision_tjsjb".equalsIgnoreCase(targetEntity)) {
            allTargetDyoList = QueryServiceHelper.query(targetEntity, compareIdField, targetFilter.toArray());
        }
        if (CollectionUtils.isEmpty(allTargetDyoList)) {
            return;
        }

        // Ids stored as null, empty or the text "null" are dropped first, so Long.parseLong only
        // sees non-blank values.
        List<Long> allIdFromTj = allTargetDyoList.stream().filter(
                m -> m.get(compareIdField) != null && StringUtils.isNotEmpty(m.getString(compareIdField)) &&
                        !"null".equalsIgnoreCase(m.getString(compareIdField))
        )
                .map(m -> Long.parseLong(m.getString(compareIdField))).distinct().collect(Collectors.toList());
        // Disjunction is the symmetric difference: source ids {1,2,3} and statistics ids {2,3,4}
        // give 1 and 4. An id found only in the statistics table is re-queried from the source by
        // id alone, so a row that still exists but no longer passes the caller's filter is loaded
        // with its current status.
        List<Long> disjunction = (List<Long>) CollectionUtils.disjunction(allIdFromDb, allIdFromTj);

        diffIds.addAll(disjunction);
        // Sorting makes the chunks below go through ids in ascending order.
        diffIds = diffIds.stream().distinct().sorted().collect(Collectors.toList());

        //由于是定时器方法，这边一次从源表获取400条
        List<List<Long>> diffPartitions = Lists.partition(diffIds, 100);
        // Ids are loaded in chunks of 100 and loading stops once 400 rows are held; with 1000
        // differing ids and one row per id, four chunks are read and 600 ids are left for a later
        // run. When the select fields join entry rows, one chunk can add more than 100 rows.
        dyoList.clear();
        for (List<Long> diffPartition : diffPartitions) {
            QFilter idFilter = new QFilter("id", "in", diffPartition);
            dyoList.addAll(QueryServiceHelper.query(sourceEntity, sourceSelectFields, idFilter.toArray()));

            if (dyoList.size() >= 400) {
                break;
            }
        }

        //近一天的id中剔除已在dyoList中的
        recentIds.removeAll(dyoList.stream().map(m -> m.getLong("id")).collect(Collectors.toList()));

        //定时器补近一天的原始单据数据
        if (CollectionUtils.isNotEmpty(recentIds)) {
            // Recent ids not already loaded are appended, ordered ascending by modifytime if the
            // entity has it, else by createtime, else by id.
            String allFieldToQuery = MetadataUtil.getAllFieldToQuery(sourceEntity);
            String orderKey = "id";
            if (allFieldToQuery.contains("modifytime")) {
                orderKey = "modifytime";
            } else if (allFieldToQuery.contains("createtime")) {
                orderKey = "createtime";
            }

            dyoList.addAll(QueryServiceHelper.query(sourceEntity, sourceSelectFields,
                    new QFilter("id", "in", recentIds).toArray(), orderKey + " asc"));
        }
    }

    /**
     * Expands one record into beans: with the flag set and code 1 or 3, one bean per tax type id
     * for that code except id 1; code 7 gives beans for 7 and 9; anything else gives one bean with
     * the code itself. In this class only the stamp tax branch sets the flag, with code 1.
     */
    private static void setWriteBackBeans(DynamicObject nsrxxDyo, List<TsjsbWriteBackBean> writeBackBeans,
                                          String oldTaxTypeIdStr, Boolean iszzsorccxws, boolean isccxws) {
        if (iszzsorccxws && ("1".equals(oldTaxTypeIdStr) || "3".equals(oldTaxTypeIdStr))) {
            //增值、城建
            List<Long> typeids = TjsjbFetchEnum.getTaxtypeidListByType(oldTaxTypeIdStr);
            for (Long taxTypeId : typeids) {
                if (taxTypeId != 1L) {
                    setWriteBackBeans(writeBackBeans, String.valueOf(taxTypeId), nsrxxDyo, isccxws);
                }
            }
        } else if ("7".equals(oldTaxTypeIdStr)) {
            //小税种
            List<String> typeList = Arrays.asList("7", "9");
            for (String typeid : typeList) {
                setWriteBackBeans(writeBackBeans, typeid, nsrxxDyo, isccxws);
            }
        } else {
            setWriteBackBeans(writeBackBeans, oldTaxTypeIdStr, nsrxxDyo, isccxws);
        }
    }

    /**
     * Builds one bean from the record's period, org, id, status, data type, bill number and serial
     * number with a zero amount; the metadata id is looked up from the tax type and either ccxws
     * or the record's own type.
     */
    private static void setWriteBackBeans(List<TsjsbWriteBackBean> writeBackBeans, String taxTypeIdStr,
                                          DynamicObject nsrxxDyo, boolean isccxws) {
        writeBackBeans.add(new TsjsbWriteBackBean(nsrxxDyo.getDate("skssqq"), nsrxxDyo.getDate("skssqz"), "0",
                nsrxxDyo.getString("type"), nsrxxDyo.getLong("org"), taxTypeIdStr, nsrxxDyo.getLong("id"),
                nsrxxDyo.getString("billstatus"), nsrxxDyo.getString("datatype"), nsrxxDyo.getString("billno"),
                BigDecimal.ZERO, "", nsrxxDyo.getString("serialno"),
                isccxws ? TjsjbMetadataidEnum.getMetaDataidByType(taxTypeIdStr, "ccxws") :
                        TjsjbMetadataidEnum.getMetaDataidByType(taxTypeIdStr, nsrxxDyo.getString("type"))));
    }
}
