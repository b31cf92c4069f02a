/*
 * Holds one period slot of the board line chart: the period and label are fixed at creation, while
 * amount and the isExist flag stay settable after the slot is built.
 */
package kd.taxc.tctsa.common.entity;

import java.math.BigDecimal;

/**
 * 看板折线图的一个所属期占位：周期、所属期标签（如 2023-04、2023-Q1）、金额、是否有数据但不足 0.01（"1"）
 */
public class PresetData {

    private final String period;

    private final String rangeSq;

    private BigDecimal amount;

    private String isExist;

    public PresetData(String period, String rangeSq, BigDecimal amount, String isExist) {
        this.period = period;
        this.rangeSq = rangeSq;
        this.amount = amount;
        this.isExist = isExist;
    }

    public String getRangeSq() {
        return rangeSq;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getIsExist() {
        return isExist;
    }

    public void setIsExist(String isExist) {
        this.isExist = isExist;
    }
}
