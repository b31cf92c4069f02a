/*
 * Carries the detail values collected for one named entry, either as cell maps or as row lists,
 * each keyed by declaration id as a string.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.join;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @describe: 表体回写通用模型
 */
public class DetailMap implements Serializable {

    /**
     * 分录名
     */
    private String name;
    /**
     * 按申报表id存放单元格编号与值
     */
    private Map<String,Map<String, String>> cellMap;

    /**
     * 按申报表id存放行数据
     */
    private Map<String,List<Map<String, String>>> rowMap;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Both maps start null because the fields have no initial value, so a reader must handle null
     * when only one form was set.
     */
    public Map<String, Map<String, String>> getCellMap() {
        return cellMap;
    }

    public void setCellMap(Map<String, Map<String, String>> cellMap) {
        this.cellMap = cellMap;
    }

    public Map<String, List<Map<String, String>>> getRowMap() {
        return rowMap;
    }

    public void setRowMap(Map<String, List<Map<String, String>>> rowMap) {
        this.rowMap = rowMap;
    }
}
