/*
 * Builds one new tctb_tjsjb summary record for each dkdj declaration in tpo_declare_main_tsc whose
 * billstatus is C. It uses no hand-written join configs; a single builder-made config fetches the
 * listed cells. handleSingleExtractAndTransfer finds all of them in one map under
 * tpo_declare_detail_tsc, keyed "table_1#field". getExtendOutputMap adds the tax item id-to-name
 * lookup used for taxitemname, while OrgTaxOfficeMap supplies taxoffice.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.tcnfep;

import java.util.Arrays;
import java.util.Collections;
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
import kd.taxc.tctsa.formplugin.eventcenter.handle.BaseWriteBackService;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.JoinConfig;

import org.apache.commons.lang3.tuple.MutableTriple;

public class DkdjV3WriteBackServiceImpl extends BaseWriteBackService {
    @Override
    public MutableTriple<String, String, QFilter> getMainTableSelectConfig() {
        // Filters on templatetype instead of type, matched against the event context type, and
        // keeps only billstatus C.
        return MutableTriple.of("tpo_declare_main_tsc", "id,billno,billstatus,org,skssqq,skssqz,datatype,declarestatus",
                new QFilter("templatetype", "=", getContext().getType()).and("billstatus", "=", "C"));
    }

    @Override
    public List<JoinConfig> getJoinConfigList() {
        // Each entry has the form "detail table_1#field", and the transfer step reads back exactly
        // these six keys.
        List<String> cellNumbers = Arrays.asList(
                // 国内税费通用源头数据匹配配置-所属表一
                "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_sjsezzs",
                "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_jsjczzs",
                "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_yjmse",
                "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_yfsezzs",
                // 国内税费通用源头数据匹配配置-所属表二
                "tcnfep_declare_entry_1#tcnfep_declare_entry_zzsxgmjze",
                // 国内税费通用源头数据匹配配置-所属表一
                "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_zspm");
        // buildCellMapForV3 turns the cell list into one join config, which is the only join
        // returned for this form.
        JoinConfig config = JoinConfig.builder().buildCellMapForV3(cellNumbers);
        return Collections.singletonList(config);
    }

    @Override
    public Map<String, Map<String, String>> getExtendOutputMap() {
        Map<String, Map<String, String>> extendOutputMap = super.getExtendOutputMap();

        // 所有征税品目
        QFilter qFilter = new QFilter("id", "!=", 0L);
        DynamicObjectCollection dyoList = QueryServiceHelper.query("er_taxclasscode", "id,name", qFilter.toArray());
        // Keys are id strings so that String.valueOf(zspmId) can match them. Id 0 is left out of
        // the query, so a zero zspm gets no name.
        Map<String, String> taxclasscodeMap = dyoList.stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("name")));
        extendOutputMap.put("er_taxclasscode", taxclasscodeMap);

        return extendOutputMap;
    }

    @Override
    public DynamicObject handleSingleExtractAndTransfer(DynamicObject mainDyo, Map<String, Map<String, String>> detailMap, Map<String, List<Map<String, String>>> rowMap, Map<String, Map<String, String>> extendOutputMap) {

        DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("tctb_tjsjb");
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
        // metadataid is tcnfep_dkdj_decl_main_new here, not the name of the queried main table.
        saveDyo.set("metadataid", "tcnfep_dkdj_decl_main_new");
        saveDyo.set("levytype", "dkdj");
        saveDyo.set("datatype", mainDyo.getString("datatype"));
        saveDyo.set("declarestatus", mainDyo.getString("declarestatus"));

        // Cells from both detail tables arrive together in this one map, and an empty map stands
        // in when it is absent.
        Map<String, String> map = detailMap.getOrDefault("tpo_declare_detail_tsc", new HashMap<>(8));

        // 征收品目
        Long zspmId = getLongValue(map, "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_zspm");
        Map<String, String> taxclasscodeMap = extendOutputMap.getOrDefault("er_taxclasscode", new HashMap<>(8));
        // The amounts after this line are copied cell by cell, except jmse, which adds the dkdjde
        // yjmse to the entry zzsxgmjze; for example 80 + 20 gives 100.
        saveDyo.set("taxitemname", taxclasscodeMap.getOrDefault(String.valueOf(zspmId), ""));
        // 本期应补退额
        saveDyo.set("bqybtse", getCellValue(map, "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_sjsezzs"));
        // 应税收入
        saveDyo.set("yssr", getCellValue(map, "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_jsjczzs"));
        // 减免税额
        saveDyo.set("jmse", getCellValue(map, "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_yjmse").add(getCellValue(map, "tcnfep_declare_entry_1#tcnfep_declare_entry_zzsxgmjze")));
        // 应纳税额
        saveDyo.set("ynse", getCellValue(map, "tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_yfsezzs"));

        // 是否存在缴款书
        setPayRecordInfo(mainDyo.getLong("id"), mainDyo.getString("billno"), saveDyo);
        // 公共字段-附加税、印花税、残保金的税费比
        setSflRatio(saveDyo);

        // 主管税务机关
        Map<String, String> orgTaxOfficeMap = extendOutputMap.getOrDefault("OrgTaxOfficeMap", new HashMap<>(8));
        // An org with no OrgTaxOfficeMap entry gets taxoffice 0. Otherwise the stored value is
        // parsed as a long, and a non-numeric value throws NumberFormatException.
        long taxOffice = orgTaxOfficeMap.get(mainDyo.getString("org"))==null ? 0L : Long.parseLong(orgTaxOfficeMap.get(mainDyo.getString("org")));
        saveDyo.set("taxoffice", taxOffice);
        return saveDyo;
    }
}
