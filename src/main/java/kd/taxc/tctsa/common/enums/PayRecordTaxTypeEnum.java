/*
 * Looks up the pay record tax name for a tax type id by scanning all constants.
 */
package kd.taxc.tctsa.common.enums;

/**
 * 增值税类税种 id 对应的缴款记录税种名称（bdtaxr_pay_record.taxtype）
 */
public enum PayRecordTaxTypeEnum {
    ZZS("1", "增值税"),
    CJS("6", "城市维护建设税"),
    JYFFJ("19", "教育费附加"),
    DFJYFJ("20", "地方教育附加");

    private final String taxTypeId;

    private final String taxName;

    PayRecordTaxTypeEnum(String taxTypeId, String taxName) {
        this.taxTypeId = taxTypeId;
        this.taxName = taxName;
    }

    /**
     * 非增值税类税种返回 null
     */
    public static String getTaxNameByType(String taxTypeId) {
        for (PayRecordTaxTypeEnum value : values()) {
            // Matching is exact on the id string; a null id never matches and returns null instead
            // of throwing.
            if (value.taxTypeId.equals(taxTypeId)) {
                return value.taxName;
            }
        }
        return null;
    }
}
