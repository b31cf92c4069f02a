/*
 * Resolves the report's dimension dropdown code to a dimension and the column that comes first for
 * it.
 */
package kd.taxc.tctsa.common.enums;

/**
 * 税务统计报表的统计维度（报表 dimension 下拉值），及该维度排在第一列的列
 */
public enum TaxStatisticDimensionEnum {
    ORG("1", TaxStatisticColEnum.ORG),
    TAXTYPE("2", TaxStatisticColEnum.TAXTYPE);

    private final String code;

    private final TaxStatisticColEnum firstColEnum;

    TaxStatisticDimensionEnum(String code, TaxStatisticColEnum firstColEnum) {
        this.code = code;
        this.firstColEnum = firstColEnum;
    }

    public TaxStatisticColEnum getFirstColEnum() {
        return firstColEnum;
    }

    /**
     * 未知编码返回 null
     */
    public static TaxStatisticDimensionEnum getEnumByCode(String code) {
        // Exact, case-sensitive match: "2" gives TAXTYPE, whose first column is
        // TaxStatisticColEnum.TAXTYPE; null or "3" gives null.
        for (TaxStatisticDimensionEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
