/*
 * Builds the text and settings of the tax statistics report. The filter summary reads each shown
 * field from the data model, turns it into text by value type and pairs it with a caption from a
 * fixed table. The set of hidden id columns is kept here as well. Nothing is cached; captions and
 * sets are rebuilt on each call.
 */
package kd.taxc.tctsa.business.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;

public class TaxStatisticsRptHelper {

    /**
     * The filter summary of the tax statistics report: "caption：value" for each shown filter field that has a value,
     * joined by "；". Base data shows its name, multi base data the names joined by "、", dates yyyy-MM-dd.
     */
    public static String formatShowFilterString(List<String> shownFields, IDataModel model, IFormView view) {
        Map<String, String> captions = captions();
        List<String> parts = new ArrayList<>();
        for (String field : shownFields) {
            String text = valueText(model.getValue(field));
            // A null text from valueText drops the field, so unset filters never appear.
            if (EmptyCheckUtils.isNotEmpty(text)) {
                // Parts keep the order of shownFields, not the caption order; a field with no
                // caption entry shows its own key as the caption.
                parts.add(captions.getOrDefault(field, field) + "：" + text);
            }
        }
        // With no parts the result is an empty string.
        return String.join("；", parts);
    }

    // Report columns hidden from the user (ids the hyperlink reads from the row); a new set on each call.
    public static Set<String> getUnVisibleFields() {
        return new HashSet<>(Arrays.asList("id", "sbbid", "metadataid"));
    }

    private static String valueText(Object value) {
        // A multi base data value is a collection of link rows that hold the chosen record under
        // fbasedataid; links with no record are skipped, so an empty selection gives an empty
        // string.
        if (value instanceof DynamicObjectCollection) {
            List<String> names = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject base = row.getDynamicObject("fbasedataid");
                if (base != null) {
                    names.add(base.getString("name"));
                }
            }
            return String.join("、", names);
        }
        // A single base data value shows its name, e.g. tax types X and Y give "税种：X、Y" and one
        // org A gives "组织：A".
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        // Any other value is shown by String.valueOf; null stays null so the caller drops the
        // field.
        return value == null ? null : String.valueOf(value);
    }

    private static Map<String, String> captions() {
        Map<String, String> captions = new LinkedHashMap<>();
        captions.put("startdate", ResManager.loadKDString("开始日期", "TaxStatisticsRptHelper_0", "taxc-tctsa-formplugin"));
        captions.put("enddate", ResManager.loadKDString("结束日期", "TaxStatisticsRptHelper_1", "taxc-tctsa-formplugin"));
        captions.put("org", ResManager.loadKDString("组织", "TaxStatisticsRptHelper_2", "taxc-tctsa-formplugin"));
        captions.put("taxtype", ResManager.loadKDString("税种", "TaxStatisticsRptHelper_3", "taxc-tctsa-formplugin"));
        captions.put("dimension", ResManager.loadKDString("统计维度", "TaxStatisticsRptHelper_4", "taxc-tctsa-formplugin"));
        captions.put("manageareas", ResManager.loadKDString("管理区域", "TaxStatisticsRptHelper_5", "taxc-tctsa-formplugin"));
        captions.put("bizsegment", ResManager.loadKDString("业务板块", "TaxStatisticsRptHelper_6", "taxc-tctsa-formplugin"));
        return captions;
    }
}
