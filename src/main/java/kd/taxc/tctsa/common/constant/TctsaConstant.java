/*
 * Holds shared tax statistics constants; the private constructor blocks instances.
 */
package kd.taxc.tctsa.common.constant;

/**
 * 税务统计常量
 */
public class TctsaConstant {

    /**
     * 日期显示格式
     */
    public static final String FORMAT = "yyyy-MM-dd";

    private TctsaConstant() {
    }
}
