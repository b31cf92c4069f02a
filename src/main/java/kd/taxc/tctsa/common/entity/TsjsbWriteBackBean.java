/*
 * Mutable carrier of one declaration's write-back data, filled field by field through setters or
 * all at once by the fourteen-argument constructor. It holds ids and status strings, the period
 * dates, the amount ybse, and text keys such as sm, serialno and metaDataid.
 */
package kd.taxc.tctsa.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 申报表反写统计税金表/优惠明细的数据：所属期、业务来源、申报类型、组织、税种 id、申报表 id、单据状态、数据类型、单据编号、
 * 应补退税额、税目、流水号、元数据（表单）标识
 */
public class TsjsbWriteBackBean {

    private Date skssqq;

    private Date skssqz;

    private String businesssource;

    private String type;

    private Long org;

    private String taxtype;

    private Long id;

    private String billStatus;

    private String datatype;

    private String billno;

    /**
     * ybse is the only amount and is stored as given, with no rounding or null default.
     */
    private BigDecimal ybse;

    private String sm;

    private String serialno;

    /**
     * The accessor names keep the capital D of metaDataid, unlike metadataid in
     * TjsjjtzjbWriteBackBean.
     */
    private String metaDataid;

    /**
     * No equals or hashCode, so beans compare by identity and do not deduplicate in a set.
     */
    public TsjsbWriteBackBean() {
    }

    /**
     * Arguments are positional: businesssource and type are adjacent Strings, and billStatus,
     * datatype and billno, then sm, serialno and metaDataid, are three Strings in a row, so a swap
     * among them compiles unnoticed.
     */
    public TsjsbWriteBackBean(Date skssqq, Date skssqz, String businesssource, String type, Long org,
            String taxtype, Long id, String billStatus, String datatype, String billno, BigDecimal ybse,
            String sm, String serialno, String metaDataid) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.businesssource = businesssource;
        this.type = type;
        this.org = org;
        this.taxtype = taxtype;
        this.id = id;
        this.billStatus = billStatus;
        this.datatype = datatype;
        this.billno = billno;
        this.ybse = ybse;
        this.sm = sm;
        this.serialno = serialno;
        this.metaDataid = metaDataid;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getBusinesssource() {
        return businesssource;
    }

    public void setBusinesssource(String businesssource) {
        this.businesssource = businesssource;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public BigDecimal getYbse() {
        return ybse;
    }

    public void setYbse(BigDecimal ybse) {
        this.ybse = ybse;
    }

    public String getSm() {
        return sm;
    }

    public void setSm(String sm) {
        this.sm = sm;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getMetaDataid() {
        return metaDataid;
    }

    public void setMetaDataid(String metaDataid) {
        this.metaDataid = metaDataid;
    }

    @Override
    public String toString() {
        // toString prints every field except ybse and sm, so a logged bean shows no amount; the
        // Dates print through Date.toString.
        return "TsjsbWriteBackBean{" + "id=" + id + ", billno=" + billno + ", type=" + type + ", org=" + org
                + ", taxtype=" + taxtype + ", skssqq=" + skssqq + ", skssqz=" + skssqz
                + ", billStatus=" + billStatus + ", businesssource=" + businesssource
                + ", datatype=" + datatype + ", serialno=" + serialno + ", metaDataid=" + metaDataid + "}";
    }
}
