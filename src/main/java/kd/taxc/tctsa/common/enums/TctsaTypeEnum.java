/*
 * Turns a declaration type into the tax category id, as text, that its statistics rows use; every
 * VAT-family type gives "1".
 */
package kd.taxc.tctsa.common.enums;

/**
 * 申报类型（tcvat_nsrxx.type）对应的税种 id；财行税合并申报（ccxws）按明细行取税种，不在此列
 */
public enum TctsaTypeEnum {
    ZZSYBNSR("zzsybnsr", "1"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "1"),
    ZZSYBNSR_ZJG("zzsybnsr_zjg", "1"),
    ZZSYBNSR_FZJG("zzsybnsr_fzjg", "1"),
    ZZSXGMNSR("zzsxgmnsr", "1"),
    ZZSYJSKB("zzsyjskb", "1"),
    FJSF("fjsf", "6"),
    QYSDS_JB("qysds_jb", "3"),
    QYSDS_NB("qysds_nb", "3"),
    YHS("yhs", "8"),
    // 房产税与城镇土地使用税合并申报（小税种），反写时拆成 7、9 两条
    FCSTDSYS("fcstdsys", "7");

    private final String type;

    private final String taxTypeId;

    TctsaTypeEnum(String type, String taxTypeId) {
        this.type = type;
        this.taxTypeId = taxTypeId;
    }

    /**
     * 未知申报类型返回 null
     */
    public static String getTaxTypeByTaxPre(String type) {
        // Exact match on the type: "fjsf" gives "6" and "fcstdsys" gives only "7"; "ccxws" and
        // null give null because they are not listed.
        for (TctsaTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value.taxTypeId;
            }
        }
        return null;
    }
}
