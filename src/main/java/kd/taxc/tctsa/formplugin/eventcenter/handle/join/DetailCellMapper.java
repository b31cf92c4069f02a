/*
 * Serializable single-method callback that turns fetched detail records into a map from a
 * declaration id to that declaration's cell-number-to-value map.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.join;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单元格映射器
 */
@FunctionalInterface
public interface DetailCellMapper extends Serializable {
    Map<String,Map<String, String>> detailMapper(List<DynamicObject> rightDetailObject);
}
