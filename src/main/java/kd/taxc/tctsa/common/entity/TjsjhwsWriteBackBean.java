/*
 * Mutable carrier of one bill's write-back data for the statistics table: ids, period start and
 * end dates, and status strings, set through the twelve-argument constructor or through setters
 * after the no-arg one.
 */
package kd.taxc.tctsa.common.entity;

import java.util.Date;

/**
 * 海外底稿/缴退税单反写统计税金表的数据
 */
public class TjsjhwsWriteBackBean {

    private String billno;

    private Long org;

    private Long taxationsys;

    private Long taxtype;

    private Long taxareagroup;

    /**
     * Period bounds are Dates here, not the yyyy-MM-dd strings of LdtsWriteBackBean, and this bean
     * applies no format to them.
     */
    private Date skssqq;

    private Date skssqz;

    private String businesssource;

    private String type;

    private Long id;

    private String billStatus;

    private String datatype;

    /**
     * With no equals or hashCode, beans compare by identity, so equal field values do not
     * deduplicate in a set.
     */
    public TjsjhwsWriteBackBean() {
    }

    /**
     * Arguments are positional and org, taxationsys, taxtype and taxareagroup are four Longs in a
     * row, so swapping two of them still compiles; keep call sites in this order.
     */
    public TjsjhwsWriteBackBean(String billno, Long org, Long taxationsys, Long taxtype, Long taxareagroup,
            Date skssqq, Date skssqz, String businesssource, String type, Long id, String billStatus,
            String datatype) {
        this.billno = billno;
        this.org = org;
        this.taxationsys = taxationsys;
        this.taxtype = taxtype;
        this.taxareagroup = taxareagroup;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.businesssource = businesssource;
        this.type = type;
        this.id = id;
        this.billStatus = billStatus;
        this.datatype = datatype;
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
}
