package kd.taxc.tctsa.common.enums;

/**
 * 扩展插件方法
 */
public enum PluginMethodEnum {
    /**
     * 统计税金表保存前，参数：实体标识、待保存数据列表
     */
    BEFORE_SAVE
}
