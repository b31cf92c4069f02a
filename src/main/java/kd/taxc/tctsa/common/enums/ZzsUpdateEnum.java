/*
 * Turns a taxpayer-entry tax code of a VAT-family declaration into a tax category id as text; "3"
 * gives "19" and "2" gives "6".
 */
package kd.taxc.tctsa.common.enums;

/**
 * 增值税类申报的纳税人信息分录税种代码（tcvat_nsrxx.entryentity.taxtypes）对应的税种 id；
 * 代码 "2"（附加税费）在一般纳税人等申报上会拆分为城建税、教育费附加、地方教育附加三条，单条时取城建税
 */
public enum ZzsUpdateEnum {
    ZZS("1", "1"),     // 增值税
    FJSF("2", "6"),    // 附加税费 / 城市维护建设税
    JYFFJ("3", "19"),  // 教育费附加
    DFJYFJ("4", "20"); // 地方教育附加

    private final String code;

    private final String taxTypeId;

    ZzsUpdateEnum(String code, String taxTypeId) {
        this.code = code;
        this.taxTypeId = taxTypeId;
    }

    /**
     * 未知代码返回 null
     */
    public static String getTaxTypeByCode(String code) {
        // Exact match, so null or an unlisted code such as "5" gives null.
        for (ZzsUpdateEnum value : values()) {
            if (value.code.equals(code)) {
                return value.taxTypeId;
            }
        }
        return null;
    }
}
