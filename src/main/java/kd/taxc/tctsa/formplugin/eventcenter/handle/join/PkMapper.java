/*
 * Functional, Serializable converter from a list of id strings to a list of any element type, so a
 * lambda assigned to it can be serialized.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.join;

import java.io.Serializable;
import java.util.List;

/**
 * 主键转换器：把申报表id（字符串）转换成明细表关联字段的类型
 */
@FunctionalInterface
public interface PkMapper extends Serializable {

    List<?> idMapper(List<String> ids);
}
