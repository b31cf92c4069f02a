/*
 * Turns approved declaration main records of one template type into statistics records of entity
 * tctb_tjsjb for the kjqysds type. getMainTableSelectConfig supplies the main entity, the fields
 * to read and the filter. getJoinConfigList names four detail cells in cell-map form.
 * handleSingleExtractAndTransfer builds one record from a main record, those same four cell keys,
 * and an org-to-tax-office map taken from the extended output. The cell keys in the two methods
 * must stay identical, or the amounts read back will not line up with what was requested.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.tcnfep;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.tctsa.formplugin.eventcenter.handle.BaseWriteBackService;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.JoinConfig;

import org.apache.commons.lang3.tuple.MutableTriple;

public class KjqysdsV3WriteBackServiceImpl extends BaseWriteBackService {

    @Override
    public MutableTriple<String, String, QFilter> getMainTableSelectConfig() {
        // The triple holds, in order, the main entity, a comma-separated field list and the
        // filter. The filter is the current context's template type combined with billstatus "C".
        // Every field read from mainDyo below must appear in this list.
        MutableTriple<String, String, QFilter> mainTableSelectConfig = MutableTriple.of("tpo_declare_main_tsc"
                , "id," + "billno," + "billstatus," + "org," + "skssqq," + "skssqz,"
                        + "datatype,declarestatus"
                , new QFilter("templatetype", "=", this.getContext().getType())
                        .and("billstatus", "=", "C"));
        return mainTableSelectConfig;
    }

    @Override
    public List<JoinConfig> getJoinConfigList() {
        // These four keys are read again one by one in handleSingleExtractAndTransfer, so add or
        // rename them in both places together.
        List<String> cellNumbers = Arrays.asList(
                "tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_sjynsqysdse"
                , "tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_ynssde"
                , "tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_jmqysdse"
                , "tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_ynsqysdse");
        JoinConfig config = JoinConfig.builder().buildCellMapForV3(cellNumbers);
        return Collections.singletonList(config);
    }

    @Override
    public DynamicObject handleSingleExtractAndTransfer(DynamicObject mainDyo, Map<String, Map<String, String>> detailMap, Map<String, List<Map<String, String>>> rowMap, Map<String, Map<String, String>> extendOutputMap) {
        // Fields set from the main record carry the org, period and declaration identity. The rest
        // are fixed values for this declaration kind. sbbid and sourceid hold the id as a string,
        // which is the form the sbbid filter in TjsjbFetchSqlServiceImplByMain compares against.
        DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("tctb_tjsjb");
        saveDyo.set("org", mainDyo.getLong("org"));
        saveDyo.set("hsorg", mainDyo.getLong("org"));
        saveDyo.set("skssqq", mainDyo.get("skssqq"));
        saveDyo.set("skssqz", mainDyo.get("skssqz"));
        saveDyo.set("taxationsys", 1L);
        saveDyo.set("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
        saveDyo.set("taxtype", 3L);
        saveDyo.set("sbbid", mainDyo.getString("id"));
        saveDyo.set("sourceid", mainDyo.getString("id"));
        saveDyo.set("formno", mainDyo.getString("billno"));
        saveDyo.set("businesssource", "0");
        saveDyo.set("metadataid", "tcnfep_kj_decl_main_new");
        saveDyo.set("levytype", "dkdj");
        saveDyo.set("datatype", mainDyo.getString("datatype"));
        saveDyo.set("declarestatus", mainDyo.getString("declarestatus"));
        saveDyo.set("type", "kjqysds");

        // A missing detail table yields an empty map, so the cell lookups below run on an empty
        // map instead of a null.
        Map<String, String> map = detailMap.getOrDefault("tpo_declare_detail_tsc", new HashMap<>(8));
        //详细数据
        saveDyo.set("bqybtse", this.getCellValue(map, "tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_sjynsqysdse"));
        saveDyo.set("yssr", this.getCellValue(map, "tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_ynssde"));
        saveDyo.set("jmse", this.getCellValue(map, "tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_jmqysdse"));
        saveDyo.set("ynse", this.getCellValue(map, "tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_ynsqysdse"));
        //设置缴款记录信息
        this.setPayRecordInfo(mainDyo.getLong("ID"), mainDyo.getString("billno"), saveDyo);
        this.setSflRatio(saveDyo);

        Map<String, String> orgTaxOfficeMap = extendOutputMap.getOrDefault("OrgTaxOfficeMap", new HashMap<>(8));
        // The tax office is looked up by the org id as a string, and 0 is used when the org has no
        // entry. For example, org 100 with map {"100":"2001"} gives 2001. A value that is not
        // numeric makes Long.parseLong throw NumberFormatException.
        long taxOffice = orgTaxOfficeMap.get(mainDyo.getString("org")) == null ? 0L
                : Long.parseLong(orgTaxOfficeMap.get(mainDyo.getString("org")));
        saveDyo.set("taxoffice", taxOffice);

        return saveDyo;
    }
}
