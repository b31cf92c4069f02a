/*
 * Builds tctb_tjsjb statistics records of type totf_cjrjybzj from approved declaration main
 * records. Unlike the cell-based service, it reads its amounts from one detail row,
 * "cjrjybzjdth#1", by column key through getRowValue. getMainTableSelectConfig also selects
 * taxauthority, which is the value handleSingleExtractAndTransfer stores as the tax office instead
 * of consulting an org-to-office map.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.totf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.tctsa.formplugin.eventcenter.handle.BaseWriteBackService;
import kd.taxc.tctsa.formplugin.eventcenter.handle.join.JoinConfig;

import org.apache.commons.lang3.tuple.MutableTriple;

public class CjrjybzjWriteBackServiceImpl extends BaseWriteBackService {

    @Override
    public MutableTriple<String, String, QFilter> getMainTableSelectConfig() {
        // taxauthority is in this list only because it is read at the end of
        // handleSingleExtractAndTransfer; removing it breaks that read.
        MutableTriple<String, String, QFilter> mainTableSelectConfig = MutableTriple.of("tpo_declare_main_tsc"
                , "id," + "billno," + "billstatus," + "org," + "skssqq," + "skssqz,"
                        + "datatype,declarestatus,taxauthority"
                , new QFilter("templatetype", "=", this.getContext().getType())
                        .and("billstatus", "=", "C"));
        return mainTableSelectConfig;
    }

    @Override
    public List<JoinConfig> getJoinConfigList() {
        // The three column keys must match the keys passed to getRowValue below, or the record
        // will lack those amounts.
        List<String> colKeys = Arrays.asList(
                "cjrbqybtse"
                , "cjrbqjmse"
                , "cjrbqynse");
        JoinConfig config = JoinConfig.builder().buildRowMapForV3("cjrjybzjdth#1", colKeys);
        return Collections.singletonList(config);
    }

    @Override
    public DynamicObject handleSingleExtractAndTransfer(DynamicObject mainDyo, Map<String, Map<String, String>> detailMap, Map<String, List<Map<String, String>>> rowMap, Map<String, Map<String, String>> extendOutputMap) {
        // Identity and period come from the main record and the remaining fields are fixed values.
        // The id is stored as a string in sbbid and sourceid.
        DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("tctb_tjsjb");
        saveDyo.set("org", mainDyo.getLong("org"));
        saveDyo.set("hsorg", mainDyo.getLong("org"));
        saveDyo.set("type", "totf_cjrjybzj");
        saveDyo.set("skssqq", mainDyo.get("skssqq"));
        saveDyo.set("skssqz", mainDyo.get("skssqz"));
        saveDyo.set("taxationsys", 1L);
        saveDyo.set("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
        saveDyo.set("taxtype", 1494840676213682176L);
        saveDyo.set("sbbid", mainDyo.getString("id"));
        saveDyo.set("sourceid", mainDyo.getString("id"));
        saveDyo.set("formno", mainDyo.getString("billno"));
        saveDyo.set("businesssource", "0");
        saveDyo.set("metadataid", "totf_jybz_declare_query");
        saveDyo.set("levytype", "zxsb");
        saveDyo.set("datatype", mainDyo.getString("datatype"));
        saveDyo.set("declarestatus", mainDyo.getString("declarestatus"));

        // A missing detail table becomes an empty list, so getRowValue works on no rows rather
        // than on null.
        List<Map<String, String>> rows = rowMap.getOrDefault("tpo_declare_detail_tsc", new ArrayList<>());
        //详细数据
        saveDyo.set("bqybtse", this.getRowValue(rows, "cjrbqybtse"));
        saveDyo.set("jmse", this.getRowValue(rows, "cjrbqjmse"));
        saveDyo.set("ynse", this.getRowValue(rows, "cjrbqynse"));
        //设置缴款记录信息
        this.setPayRecordInfo(mainDyo.getLong("id"), mainDyo.getString("billno"), saveDyo);
        this.setSflRatio(saveDyo);

        // The tax office comes straight from the declaration's own taxauthority field.
        saveDyo.set("taxoffice", mainDyo.getLong("taxauthority"));
        return saveDyo;
    }
}
