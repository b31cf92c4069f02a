/*
 * Each constant carries the period code that getShowYueByYue compares against.
 */
package kd.taxc.tctsa.common.enums;

/**
 * 填报周期下月份到所属期显示后缀的映射：月度 "-04"，季度 "-Q2"，半年度 "-H1"/"-H2"（年度不加后缀）
 */
public enum DatePeriodMappingEnum {
    MONTH("1"),
    SEASON("2"),
    HALF_YEAR("3");

    private final String period;

    DatePeriodMappingEnum(String period) {
        this.period = period;
    }

    /**
     * @param period 填报周期：1 月、2 季、3 半年
     * @param yue    两位月份，如 "04"
     * @return 后缀；其他周期返回 ""
     */
    public static String getShowYueByYue(String period, String yue) {
        // The month is parsed before any period check, so a non-numeric month throws
        // NumberFormatException even for a period that gets no suffix.
        int month = Integer.parseInt(yue);
        if (MONTH.period.equals(period)) {
            return "-" + yue;
        }
        if (SEASON.period.equals(period)) {
            // (month - 1) / 3 + 1 maps months to quarters, e.g. "05" gives 4 / 3 + 1 = 2, so
            // "-Q2", and "12" gives "-Q4".
            return "-Q" + ((month - 1) / 3 + 1);
        }
        if (HALF_YEAR.period.equals(period)) {
            return month <= 6 ? "-H1" : "-H2";
        }
        return "";
    }
}
