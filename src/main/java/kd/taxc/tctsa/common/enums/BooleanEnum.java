/*
 * getCode gives the stored string, e.g. YES gives "1".
 */
package kd.taxc.tctsa.common.enums;

/**
 * 是/否编码（如基础资料的 enable 字段）
 */
public enum BooleanEnum {
    YES("1"),
    NO("0");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
