/*
 * Builds one new tctb_tjsjb summary record for each dkdj declaration in tcnfep_dkdj_declare_main
 * whose billstatus is C. getJoinConfigList joins each main id to the sbbid column of two detail
 * tables. It flattens their rows into one cell map per sbbid, keyed "table#1#field".
 * handleSingleExtractAndTransfer reads those maps back by detail table name. getExtendOutputMap
 * adds a tax item id-to-name lookup to the base class maps, and the transfer step reads it for
 * taxitemname and reads OrgTaxOfficeMap for taxoffice.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.tcnfep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctsa.formplugin.eventcenter.handle.BaseWriteBackService;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.JoinConfig;

import org.apache.commons.lang3.tuple.MutableTriple;

public class DkdjV2WriteBackServiceImpl extends BaseWriteBackService {
    @Override
    public MutableTriple<String, String, QFilter> getMainTableSelectConfig() {
        // Keeps only main bills whose type equals the current event context type and whose
        // billstatus is C. The listed columns are the only main fields the transfer step reads.
        return MutableTriple.of("tcnfep_dkdj_declare_main", "id,billno,billstatus,org,skssqq,skssqz,datatype,declarestatus",
                new QFilter("type", "=", getContext().getType()).and("billstatus", "=", "C"));
    }

    @Override
    public List<JoinConfig> getJoinConfigList() {
        // Table one joins main id to tcnfep_declare_dkdjde.sbbid, and its key mapper passes the
        // ids on as strings. Table two below passes them as Long values instead.
        JoinConfig tableOneConfig = new JoinConfig("tcnfep_dkdj_declare_main", "id", "tcnfep_declare_dkdjde", "sbbid", MetadataUtil.getAllFieldToQuery("tcnfep_declare_dkdjde"), null,
                ids -> ids.stream().map(String::valueOf).collect(Collectors.toList()));
        tableOneConfig.setDetailCellMap(details -> {
            Map<String, Map<String, String>> detailMapBySbbId = new HashMap<>(8);
            // Rows are grouped by their sbbid value. When a declaration has several detail rows,
            // each row overwrites the same five keys, so only the last row in the group is kept.
            Map<String, List<DynamicObject>> listMapGroupByPk = details.stream().collect(Collectors.groupingBy(m -> m.getString(tableOneConfig.getPkField())));
            for (Map.Entry<String, List<DynamicObject>> entry : listMapGroupByPk.entrySet()) {
                String sbbid = entry.getKey();
                List<DynamicObject> values = entry.getValue();
                HashMap<String, String> map = new HashMap<>(8);
                for (DynamicObject value : values) {
                    // 本期应补退额
                    map.put("tcnfep_declare_dkdjde#1#sjsezzs", value.getString("sjsezzs"));
                    // 应税收入
                    map.put("tcnfep_declare_dkdjde#1#jsjczzs", value.getString("jsjczzs"));
                    // 减免税额
                    map.put("tcnfep_declare_dkdjde#1#yjmse", value.getString("yjmse"));
                    // 应纳税额
                    map.put("tcnfep_declare_dkdjde#1#yfsezzs", value.getString("yfsezzs"));
                    // 征收品目
                    map.put("tcnfep_declare_dkdjde#1#zspm", value.getString("zspm"));
                }
                // Each sbbid gets one flat map, for example "1001" ->
                // {"tcnfep_declare_dkdjde#1#sjsezzs": "350.00", ...}, which the transfer step
                // later reads with getCellValue.
                detailMapBySbbId.put(sbbid, map);
            }
            return detailMapBySbbId;
        });

        // 国内税费通用源头数据匹配配置-所属表二
        JoinConfig tableTwoConfig = new JoinConfig("tcnfep_dkdj_declare_main", "id", "tcnfep_declare_entry", "sbbid", MetadataUtil.getAllFieldToQuery("tcnfep_declare_entry"), null,
                ids -> ids.stream().map(m -> Long.parseLong(String.valueOf(m))).collect(Collectors.toList()));
        tableTwoConfig.setDetailCellMap(details -> {
            Map<String, Map<String, String>> detailMapBySbbId = new HashMap<>(8);
            // Uses the same grouping as table one, so with several rows per sbbid the last row's
            // zzsxgmjze wins.
            Map<String, List<DynamicObject>> listMapGroupByPk = details.stream().collect(Collectors.groupingBy(m -> m.getString(tableTwoConfig.getPkField())));
            for (Map.Entry<String, List<DynamicObject>> entry : listMapGroupByPk.entrySet()) {
                String sbbid = entry.getKey();
                List<DynamicObject> values = entry.getValue();
                HashMap<String, String> map = new HashMap<>(8);
                for (DynamicObject value : values) {
                    // 增值税小规模纳税人减征额
                    map.put("tcnfep_declare_entry#1#zzsxgmjze", value.getString("zzsxgmjze"));
                }
                detailMapBySbbId.put(sbbid, map);
            }
            return detailMapBySbbId;
        });


        return Arrays.asList(tableOneConfig, tableTwoConfig);
    }

    @Override
    public Map<String, Map<String, String>> getExtendOutputMap() {
        Map<String, Map<String, String>> extendOutputMap = super.getExtendOutputMap();

        // 所有征税品目
        QFilter qFilter = new QFilter("id", "!=", 0L);
        // Loads every tax class code except id 0, so a zspm of 0 never finds a name.
        DynamicObjectCollection dyoList = QueryServiceHelper.query("er_taxclasscode", "id,name", qFilter.toArray());
        // Keys are the id as a string so they match String.valueOf(zspmId) in the transfer step.
        Map<String, String> taxclasscodeMap = dyoList.stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("name")));
        extendOutputMap.put("er_taxclasscode", taxclasscodeMap);
        return extendOutputMap;
    }

    /**
     * Maps one main bill and its cell maps onto a new tctb_tjsjb object and returns it without
     * saving it here.
     */
    @Override
    public DynamicObject handleSingleExtractAndTransfer(DynamicObject mainDyo, Map<String, Map<String, String>> detailMap, Map<String, List<Map<String, String>>> rowMap, Map<String, Map<String, String>> extendOutputMap) {
        // A detail table with no entry yields an empty map instead of null, so the cell lookups
        // below run against empty input.
        Map<String, String> tableOneMap = detailMap.getOrDefault("tcnfep_declare_dkdjde", new HashMap<>(8));
        Map<String, String> tableTwoMap = detailMap.getOrDefault("tcnfep_declare_entry", new HashMap<>(8));

        DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("tctb_tjsjb");
        // org and hsorg both take the declaring org. type and levytype are both dkdj, and
        // metadataid records the source main entity.
        saveDyo.set("org", mainDyo.getLong("org"));
        saveDyo.set("hsorg", mainDyo.getLong("org"));
        saveDyo.set("type", "dkdj");
        saveDyo.set("skssqq", mainDyo.get("skssqq"));
        saveDyo.set("skssqz", mainDyo.get("skssqz"));
        saveDyo.set("taxationsys", 1L);
        saveDyo.set("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
        saveDyo.set("taxtype", 1L);
        saveDyo.set("sbbid", mainDyo.getString("id"));
        saveDyo.set("sourceid", mainDyo.getString("id"));
        saveDyo.set("formno", mainDyo.getString("billno"));
        saveDyo.set("businesssource", "0");
        saveDyo.set("metadataid", "tcnfep_dkdj_declare_main");
        saveDyo.set("levytype", "dkdj");
        saveDyo.set("datatype", mainDyo.getString("datatype"));
        saveDyo.set("declarestatus", mainDyo.getString("declarestatus"));

        // 征收品目
        Map<String, String> taxclasscodeMap = extendOutputMap.getOrDefault("er_taxclasscode", new HashMap<>(8));
        // If no zspm id comes back, getLongValue gives 0. The tax item query leaves out id 0, so
        // the name falls back to "".
        Long zspmId = getLongValue(tableOneMap, "tcnfep_declare_dkdjde#1#zspm");
        // The amounts after this line are copied cell by cell, except jmse, which adds yjmse from
        // table one to zzsxgmjze from table two; for example 80 + 20 gives 100.
        saveDyo.set("taxitemname", taxclasscodeMap.getOrDefault(String.valueOf(zspmId), ""));

        // 本期应补退额
        saveDyo.set("bqybtse", getCellValue(tableOneMap, "tcnfep_declare_dkdjde#1#sjsezzs"));
        // 应税收入
        saveDyo.set("yssr", getCellValue(tableOneMap, "tcnfep_declare_dkdjde#1#jsjczzs"));
        // 减免税额
        saveDyo.set("jmse", getCellValue(tableOneMap, "tcnfep_declare_dkdjde#1#yjmse").add(getCellValue(tableTwoMap, "tcnfep_declare_entry#1#zzsxgmjze")));
        // 应纳税额
        saveDyo.set("ynse", getCellValue(tableOneMap, "tcnfep_declare_dkdjde#1#yfsezzs"));

        // 是否存在缴款书
        setPayRecordInfo(mainDyo.getLong("id"), mainDyo.getString("billno"), saveDyo);
        // 公共字段-附加税、印花税、残保金的税费比
        setSflRatio(saveDyo);

        // 主管税务机关
        Map<String, String> orgTaxOfficeMap = extendOutputMap.getOrDefault("OrgTaxOfficeMap", new HashMap<>(8));
        // The org id string is looked up in OrgTaxOfficeMap, and an org with no entry gets
        // taxoffice 0. Otherwise the value is parsed as a long, so a non-numeric entry throws
        // NumberFormatException.
        long taxOffice = orgTaxOfficeMap.get(mainDyo.getString("org"))==null ? 0L : Long.parseLong(orgTaxOfficeMap.get(mainDyo.getString("org")));
        saveDyo.set("taxoffice", taxOffice);
        return saveDyo;
    }
}
