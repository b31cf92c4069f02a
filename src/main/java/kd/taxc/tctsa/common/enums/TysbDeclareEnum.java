/*
 * Maps the collection item code of a general declaration detail to its tax category id and tax
 * item id; both public lookups share one private exact-match search.
 */
package kd.taxc.tctsa.common.enums;

/**
 * 通用申报明细（totf_sjfzsf_dtb）的征收品目 zspm 对应的税种 id 与税目 id（缴款记录分录 taxitem）
 */
public enum TysbDeclareEnum {
    GRSDS_GZXJ("101060101", 4L, "4001"),                  // 个人所得税-工资薪金所得
    YHS_MMHT("101110101", 8L, "8001"),                    // 印花税-买卖合同
    CJRJYBZJ("307000100", 1494840676213682176L, "90001"); // 残疾人就业保障金

    private final String zspm;

    private final Long taxTypeId;

    private final String taxitemId;

    TysbDeclareEnum(String zspm, Long taxTypeId, String taxitemId) {
        this.zspm = zspm;
        this.taxTypeId = taxTypeId;
        this.taxitemId = taxitemId;
    }

    private static TysbDeclareEnum getEnumByZspm(String zspm) {
        // "101110101" gives tax category 8 and tax item "8001"; an unknown or null code gives null
        // from both lookups.
        for (TysbDeclareEnum value : values()) {
            if (value.zspm.equals(zspm)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 未知品目返回 null
     */
    public static Long getTaxType(String zspm) {
        TysbDeclareEnum value = getEnumByZspm(zspm);
        return value == null ? null : value.taxTypeId;
    }

    /**
     * 未知品目返回 null
     */
    public static String gettaxitemIdByzspm(String zspm) {
        TysbDeclareEnum value = getEnumByZspm(zspm);
        return value == null ? null : value.taxitemId;
    }
}
