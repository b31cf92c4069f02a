/*
 * Builds JoinConfig objects for reading V3 declaration details. Both public methods start from the
 * same base config, which joins tpo_declare_main_tsc to tpo_declare_detail_tsc on entryid, then
 * add a right-table filter and a mapper. buildCellMapForV3 selects records by cell number and
 * returns flat cell maps per declaration. buildRowMapForV3 selects one dynamic row number and
 * returns ordered rows of chosen columns per declaration.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.join;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @Classname JoinConfigBuilder
 * @Description 数据关联管理
 */
public class JoinConfigBuilder {

    /**
     * 转化成单元格对象
     * @param cellNumber 查找条件
     * @return joinConfig 最终需要封装的值
     */
    public JoinConfig buildCellMapForV3(List<String> cellNumber) {
        JoinConfig joinConfig = buildCommonJoinConfig();
        // The in filter takes the whole list, so only records whose cellnumber appears in it reach
        // the mapper.
        QFilter qFilter = new QFilter("cellnumber", "in", cellNumber);
        joinConfig.setRightTableFilter(qFilter);
        joinConfig.setDetailCellMap(details -> {
            // 存储map集合
            Map<String, Map<String, String>> detailMapBySbbId = new HashMap<>(8);
            // 分组，分录明细列表集合，按照报表主表id进行分组「父表」
            Map<String, List<DynamicObject>> listMapGroupByPk = details.stream().collect(Collectors.groupingBy(m -> m.getString(joinConfig.getPkField())));
            for (Map.Entry<String, List<DynamicObject>> entry : listMapGroupByPk.entrySet()) {
                String sbbid = entry.getKey();
                // 具体的分组后的数据，cellNumber对应的值
                List<DynamicObject> values = entry.getValue();
                HashMap<String, String> map = new HashMap<>(8);
                for (DynamicObject value : values) {
                    // Within one declaration a repeated cellnumber overwrites the earlier entry,
                    // so the last record in the list wins, unlike the row mapper, which keeps the
                    // first.
                    map.put(value.getString("cellnumber"),value.getString("value"));

                }
                detailMapBySbbId.put(sbbid,map);
            }
            return detailMapBySbbId;
        });
        return joinConfig;
    }

    private JoinConfig buildCommonJoinConfig() {
        JoinConfig joinConfig = new JoinConfig();
        joinConfig.setLeftTable("tpo_declare_main_tsc");
        joinConfig.setLeftTableField("id");
        joinConfig.setRightTable("tpo_declare_detail_tsc");
        // 按 entryid（报表主表id）关联分录明细
        joinConfig.setPkField("entryid");
        joinConfig.setRightTableField("entryid,cellnumber,index,value");
        // Each id is turned into text and then parsed, so Long, Integer or numeric String ids all
        // become Long, for example "42" becomes 42L; non-numeric text throws
        // NumberFormatException.
        joinConfig.setPkMapper(ids -> ids.stream().map(m -> Long.parseLong(String.valueOf(m))).collect(Collectors.toList()));
        return joinConfig;
    }

    /**
     * dynrowno picks one dynamic row block, while colKeys fixes which columns each output row has
     * and their order.
     */
    public JoinConfig buildRowMapForV3( String dynrowno, List<String> colKeys) {
        JoinConfig joinConfig = buildCommonJoinConfig();
        QFilter qFilter = new QFilter("dynrowno", "=", dynrowno);
        joinConfig.setRightTableFilter(qFilter);
        joinConfig.setDetailRowMapper(details -> {
            Map<String, List<Map<String, String>>> detailMapBySbbId = new HashMap<>(8);
            // 按照报表主表id进行分组「父表」
            Map<String, List<DynamicObject>> listMapGroupByPk = details.stream().collect(Collectors.groupingBy(m -> m.getString(joinConfig.getPkField())));
            for (Map.Entry<String, List<DynamicObject>> entry : listMapGroupByPk.entrySet()) {
                String sbbid = entry.getKey();
                // 该报表下的分录明细
                List<DynamicObject> values = entry.getValue();
                /**
                 * 将每一行集合数据中的 index 字段值作为分组依据，将 values 中的数据分组到一个 Map<String, List<DynamicObject>> 中
                 */
                Map<String,List<DynamicObject>> rowList = values.stream().collect(Collectors.groupingBy(m -> m.getString("index")));
                /**
                 * 将行的数据按照index进行排序
                 * rowList.entrySet() 获取 Map 中所有的 entry
                 * .stream() 将 entry 转为 stream流
                 * .sorted(Comparator.comparingInt(...)) 对流按照键的数值升序排序
                 * .collect(Collectors.toMap(...)) 将排序后的流转换为保持顺序的新 Map
                 */
                Map<String,List<DynamicObject>> sortedMap = rowList.entrySet().stream().sorted(Comparator.comparingInt(e -> Integer.parseInt(e.getKey()))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1, LinkedHashMap::new));
                // Rows are ordered by the numeric value of index, so index "2" comes before "10".
                List<Map<String, String>> rowData = new ArrayList<>(8);
                for (Map.Entry<String, List<DynamicObject>> rowEntry : sortedMap.entrySet()) {
                    // 获取每一行的数据
                    List<DynamicObject> rowCells = rowEntry.getValue();
                    /**
                     * 取单元格编号按#分隔后的第三段作为列标识，与 colKeys 对应
                     */
                    Map<String, String> mapValue = rowCells.stream().collect(Collectors.toMap(m -> m.getString("cellnumber").split("#")[2], v -> v.getString("value"), (k1, k2) -> k1));
                    // 按 colKeys 顺序取列值，缺少的列补空字符串
                    Map<String, String> data = new LinkedHashMap<>(8);
                    // For example, with colKeys [a, b] and one row whose only cell is x#y#a with
                    // value 5, the row becomes {a=5, b=} in that order, and cells whose key is not
                    // in colKeys are dropped.
                    for (String colKey : colKeys) {
                        data.put(colKey, mapValue.getOrDefault(colKey, ""));
                    }
                    rowData.add(data);
                }
                // Declarations come from a HashMap grouping, so their order here is not fixed;
                // only rows within one declaration are ordered.
                detailMapBySbbId.put(sbbid,rowData);
            }
            return detailMapBySbbId;
        });
        return joinConfig;
    }
}
