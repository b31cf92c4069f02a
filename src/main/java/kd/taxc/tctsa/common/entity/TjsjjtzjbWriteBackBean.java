/*
 * Mutable carrier of one bill's write-back data for the accrual statistics table: bill identity,
 * orgs, tax dimensions, period dates, currency and amount, book and status codes, and the metadata
 * key. Values come either from the eighteen-argument constructor or from setters after the no-arg
 * one.
 */
package kd.taxc.tctsa.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 计提单据反写计提统计表的数据
 */
public class TjsjjtzjbWriteBackBean {

    private String billno;

    private Long org;

    private Long hsorg;

    private Long taxationsys;

    private Long taxtype;

    private Long taxareagroup;

    private Long provisionmatter;

    /**
     * Period dates are stored as given, with no check that skssqq comes before skssqz.
     */
    private Date skssqq;

    private Date skssqz;

    private Long currency;

    /**
     * sjtotal is stored as given; no rounding or null default is applied here.
     */
    private BigDecimal sjtotal;

    private String booktype;

    private String businesssource;

    private String type;

    private Long id;

    private String billStatus;

    private String datatype;

    private String metadataid;

    /**
     * Beans have no equals or hashCode and so compare by identity, and equal field values do not
     * deduplicate in a set.
     */
    public TjsjjtzjbWriteBackBean() {
    }

    /**
     * Arguments are positional: org through provisionmatter are six Longs in a row, booktype,
     * businesssource and type three Strings in a row, and billStatus, datatype and metadataid
     * three more, so a swap among them still compiles; keep call sites in this order.
     */
    public TjsjjtzjbWriteBackBean(String billno, Long org, Long hsorg, Long taxationsys, Long taxtype,
            Long taxareagroup, Long provisionmatter, Date skssqq, Date skssqz, Long currency,
            BigDecimal sjtotal, String booktype, String businesssource, String type, Long id,
            String billStatus, String datatype, String metadataid) {
        this.billno = billno;
        this.org = org;
        this.hsorg = hsorg;
        this.taxationsys = taxationsys;
        this.taxtype = taxtype;
        this.taxareagroup = taxareagroup;
        this.provisionmatter = provisionmatter;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.currency = currency;
        this.sjtotal = sjtotal;
        this.booktype = booktype;
        this.businesssource = businesssource;
        this.type = type;
        this.id = id;
        this.billStatus = billStatus;
        this.datatype = datatype;
        this.metadataid = metadataid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getHsorg() {
        return hsorg;
    }

    public void setHsorg(Long hsorg) {
        this.hsorg = hsorg;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public Long getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(Long taxtype) {
        this.taxtype = taxtype;
    }

    public Long getTaxareagroup() {
        return taxareagroup;
    }

    public void setTaxareagroup(Long taxareagroup) {
        this.taxareagroup = taxareagroup;
    }

    public Long getProvisionmatter() {
        return provisionmatter;
    }

    public void setProvisionmatter(Long provisionmatter) {
        this.provisionmatter = provisionmatter;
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

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public BigDecimal getSjtotal() {
        return sjtotal;
    }

    public void setSjtotal(BigDecimal sjtotal) {
        this.sjtotal = sjtotal;
    }

    public String getBooktype() {
        return booktype;
    }

    public void setBooktype(String booktype) {
        this.booktype = booktype;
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

    public String getMetadataid() {
        return metadataid;
    }

    public void setMetadataid(String metadataid) {
        this.metadataid = metadataid;
    }
}
