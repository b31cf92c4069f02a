/*
 * Builds one new tctb_tjsjb summary record, with type kjqysds and taxtype 3, for each declaration
 * in tcnfep_kj_declare_main whose billstatus is C. getJoinConfigList joins each main id to
 * tcnfep_fdyqkjhzxsbqk.sbbid and flattens the detail rows into one map per sbbid. Keys take the
 * form "tcnfep_fdyqkjhzxsbqk#1#field". handleSingleExtractAndTransfer reads that map back under
 * the detail table name. No tax item lookup is added, so the transfer step reads only
 * OrgTaxOfficeMap from extendOutputMap.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.tcnfep;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctsa.formplugin.eventcenter.handle.BaseWriteBackService;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.JoinConfig;

import org.apache.commons.lang3.tuple.MutableTriple;

public class KjqysdsV2WriteBackServiceImpl extends BaseWriteBackService {
    @Override
    public MutableTriple<String, String, QFilter> getMainTableSelectConfig() {
        return MutableTriple.of("tcnfep_kj_declare_main", "id,billno,billstatus,org,skssqq,skssqz,datatype,declarestatus",
                new QFilter("type", "=", getContext().getType()).and("billstatus", "=", "C"));
    }

    @Override
    public List<JoinConfig> getJoinConfigList() {
        // The config is built with setters: main id is the left key, sbbid is the detail key, and
        // all detail fields are queried. The key mapper passes main ids on as strings.
        JoinConfig joinConfig = new JoinConfig();
        joinConfig.setLeftTable("tcnfep_kj_declare_main");
        joinConfig.setLeftTableField("id");
        joinConfig.setRightTable("tcnfep_fdyqkjhzxsbqk");
        joinConfig.setPkField("sbbid");
        joinConfig.setRightTableField(MetadataUtil.getAllFieldToQuery("tcnfep_fdyqkjhzxsbqk"));
        joinConfig.setPkMapper(ids -> ids.stream().map(String::valueOf).collect(Collectors.toList()));
        joinConfig.setDetailCellMap(details -> {
            Map<String, Map<String, String>> detailMapBySbbId = new HashMap<>(8);
            // Rows are grouped by sbbid. With several rows per declaration, the last row's four
            // values overwrite the earlier ones.
            Map<String, List<DynamicObject>> listMapGroupByPk = details.stream().collect(Collectors.groupingBy(m -> m.getString(joinConfig.getPkField())));
            for (Map.Entry<String, List<DynamicObject>> entry : listMapGroupByPk.entrySet()) {
                String sbbid = entry.getKey();
                List<DynamicObject> values = entry.getValue();
                HashMap<String, String> map = new HashMap<>(8);
                for (DynamicObject value : values) {
                    // 实际应纳税所得额
                    map.put("tcnfep_fdyqkjhzxsbqk#1#sjynsqysdse", value.getString("sjynsqysdse"));
                    // 应纳所得额
                    map.put("tcnfep_fdyqkjhzxsbqk#1#ynssde", value.getString("ynssde"));
                    // 减免企业所得税
                    map.put("tcnfep_fdyqkjhzxsbqk#1#jmqysdse", value.getString("jmqysdse"));
                    // 应纳企业所得税
                    map.put("tcnfep_fdyqkjhzxsbqk#1#ynsqysdse", value.getString("ynsqysdse"));
                }
                // Each sbbid maps to its flat cell map, for example "2001" ->
                // {"tcnfep_fdyqkjhzxsbqk#1#ynssde": "5000.00", ...}.
                detailMapBySbbId.put(sbbid, map);
            }
            return detailMapBySbbId;
        });
        return Collections.singletonList(joinConfig);
    }

    @Override
    public DynamicObject handleSingleExtractAndTransfer(DynamicObject mainDyo, Map<String, Map<String, String>> detailMap, Map<String, List<Map<String, String>>> rowMap, Map<String, Map<String, String>> extendOutputMap) {

        DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("tctb_tjsjb");
        saveDyo.set("org", mainDyo.getLong("org"));
        saveDyo.set("hsorg", mainDyo.getLong("org"));
        saveDyo.set("skssqq", mainDyo.get("skssqq"));
        saveDyo.set("skssqz", mainDyo.get("skssqz"));
        saveDyo.set("taxationsys", 1L);
        saveDyo.set("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
        // taxtype is 3 and type is kjqysds, while levytype stays dkdj.
        saveDyo.set("taxtype", 3L);
        saveDyo.set("sbbid", mainDyo.getString("id"));
        saveDyo.set("sourceid", mainDyo.getString("id"));
        saveDyo.set("formno", mainDyo.getString("billno"));
        saveDyo.set("businesssource", "0");
        saveDyo.set("metadataid", "tcnfep_kj_declare_main");
        saveDyo.set("levytype", "dkdj");
        saveDyo.set("datatype", mainDyo.getString("datatype"));
        saveDyo.set("declarestatus", mainDyo.getString("declarestatus"));
        saveDyo.set("type", "kjqysds");

        // A declaration with no detail rows gets an empty map. The four amounts below copy one
        // cell each with no sums: sjynsqysdse goes to bqybtse, ynssde to yssr, jmqysdse to jmse
        // and ynsqysdse to ynse.
        Map<String, String> map = detailMap.getOrDefault("tcnfep_fdyqkjhzxsbqk", new HashMap<>(8));

        // 本期应补退额
        saveDyo.set("bqybtse", getCellValue(map, "tcnfep_fdyqkjhzxsbqk#1#sjynsqysdse"));
        // 应税收入
        saveDyo.set("yssr", getCellValue(map, "tcnfep_fdyqkjhzxsbqk#1#ynssde"));
        // 减免税额
        saveDyo.set("jmse", getCellValue(map, "tcnfep_fdyqkjhzxsbqk#1#jmqysdse"));
        // 应纳税额
        saveDyo.set("ynse", getCellValue(map, "tcnfep_fdyqkjhzxsbqk#1#ynsqysdse"));

        // 是否存在缴款书
        setPayRecordInfo(mainDyo.getLong("ID"), mainDyo.getString("billno"), saveDyo);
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
