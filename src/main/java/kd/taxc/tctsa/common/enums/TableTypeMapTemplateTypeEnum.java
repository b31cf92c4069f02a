/*
 * Maps a custom data-source table type code to the declaration template type with the same code;
 * lookups compare codes exactly, so "QYSDS" or null finds nothing.
 */
package kd.taxc.tctsa.common.enums;

/**
 * 自定义取数表的表类型（tctb_custom_datasource.type）对应的申报模板类型
 */
public enum TableTypeMapTemplateTypeEnum {
    ZZS("zzs"),
    QYSDS("qysds"),
    CCXWS("ccxws"),
    QTSF("qtsf");

    private final String tableType;

    TableTypeMapTemplateTypeEnum(String tableType) {
        this.tableType = tableType;
    }

    /**
     * 未知表类型返回 null
     */
    public static TableTypeMapTemplateTypeEnum getEnumByTableType(String tableType) {
        for (TableTypeMapTemplateTypeEnum value : values()) {
            if (value.tableType.equals(tableType)) {
                return value;
            }
        }
        return null;
    }
}
