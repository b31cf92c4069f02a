/*
 * Value object whose eight fields all take part in equals and hashCode, so beans holding the same
 * values collapse into one HashSet entry or HashMap key.
 */
package kd.taxc.tctsa.common.entity;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * 留抵退税反写数据：事件、税种 id、组织、所属期起止（yyyy-MM-dd）、申报类型、本期申请退还的存量/增量留抵税额
 * 值相等（放入 HashSet 去重）
 */
public class LdtsWriteBackBean {

    private String event;

    private String tax;

    private Long org;

    private String skssqq;

    private String skssqz;

    private String type;

    /**
     * Amounts compare with BigDecimal.equals, which counts scale, so 1.0 and 1.00 make two
     * different beans and are not deduplicated.
     */
    private BigDecimal bqsqthclldtse;

    private BigDecimal bqsqthzlldtse;

    /**
     * Fields start null and are filled through setters; two fresh beans are equal.
     */
    public LdtsWriteBackBean() {
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getBqsqthclldtse() {
        return bqsqthclldtse;
    }

    public void setBqsqthclldtse(BigDecimal bqsqthclldtse) {
        this.bqsqthclldtse = bqsqthclldtse;
    }

    public BigDecimal getBqsqthzlldtse() {
        return bqsqthzlldtse;
    }

    public void setBqsqthzlldtse(BigDecimal bqsqthzlldtse) {
        this.bqsqthzlldtse = bqsqthzlldtse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets an instance of a subclass equal a bean with the same field values.
        if (!(o instanceof LdtsWriteBackBean)) {
            return false;
        }
        LdtsWriteBackBean other = (LdtsWriteBackBean) o;
        return Objects.equals(event, other.event)
                && Objects.equals(tax, other.tax)
                && Objects.equals(org, other.org)
                && Objects.equals(skssqq, other.skssqq)
                && Objects.equals(skssqz, other.skssqz)
                && Objects.equals(type, other.type)
                && Objects.equals(bqsqthclldtse, other.bqsqthclldtse)
                && Objects.equals(bqsqthzlldtse, other.bqsqthzlldtse);
    }

    @Override
    public int hashCode() {
        // Every field is mutable, so changing one after the bean is in a HashSet leaves it under
        // its old hash and later lookups miss it.
        return Objects.hash(event, tax, org, skssqq, skssqz, type, bqsqthclldtse, bqsqthzlldtse);
    }

    @Override
    public String toString() {
        return "LdtsWriteBackBean{" + "event=" + event + ", tax=" + tax + ", org=" + org
                + ", skssqq=" + skssqq + ", skssqz=" + skssqz + ", type=" + type
                + ", bqsqthclldtse=" + bqsqthclldtse + ", bqsqthzlldtse=" + bqsqthzlldtse + "}";
    }
}
