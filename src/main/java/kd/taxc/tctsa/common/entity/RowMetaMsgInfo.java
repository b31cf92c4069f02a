/*
 * Immutable holder of one report column's field key, set only at construction.
 */
package kd.taxc.tctsa.common.entity;

/**
 * 报表列的元数据信息（列字段标识）
 */
public class RowMetaMsgInfo {

    private final String fieldId;

    public RowMetaMsgInfo(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldId() {
        return fieldId;
    }
}
