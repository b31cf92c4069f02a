/*
 * Serializable single-method callback that turns fetched detail records into a map from a
 * declaration id to its ordered list of row maps.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.join;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行映射器
 */
@FunctionalInterface
public interface DetailRowMapper extends Serializable {
    Map<String,List<Map<String, String>>> detailMapper(List<DynamicObject> rightDetailObject);
}
