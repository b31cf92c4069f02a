/*
 * Mutable carrier of report-filling write-back data for the statistics table: period dates, source
 * and status strings, org and record ids, and sbbid, built by the ten-argument constructor or by
 * setters.
 */
package kd.taxc.tctsa.common.entity;

import java.util.Date;

/**
 * 报表填报数据反写统计税金表的数据
 */
public class TsjsbTaxReportWriteBackBean {

    private Date skssqq;

    private Date skssqz;

    private String businesssource;

    private Long org;

    /**
     * taxtype is a String here, while the overseas and accrual beans hold it as a Long, so moving
     * values between them needs a conversion.
     */
    private String taxtype;

    private Long id;

    private String billStatus;

    private String datatype;

    private String tstatus;

    /**
     * sbbid is a Long id kept apart from the bean's own id.
     */
    private Long sbbid;

    /**
     * No equals or hashCode, so beans compare by identity.
     */
    public TsjsbTaxReportWriteBackBean() {
    }

    /**
     * Arguments are positional and billStatus, datatype and tstatus are three Strings in a row, so
     * a swap among them still compiles.
     */
    public TsjsbTaxReportWriteBackBean(Date skssqq, Date skssqz, String businesssource, Long org,
            String taxtype, Long id, String billStatus, String datatype, String tstatus, Long sbbid) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.businesssource = businesssource;
        this.org = org;
        this.taxtype = taxtype;
        this.id = id;
        this.billStatus = billStatus;
        this.datatype = datatype;
        this.tstatus = tstatus;
        this.sbbid = sbbid;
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

    public String getTstatus() {
        return tstatus;
    }

    public void setTstatus(String tstatus) {
        this.tstatus = tstatus;
    }

    public Long getSbbid() {
        return sbbid;
    }

    public void setSbbid(Long sbbid) {
        this.sbbid = sbbid;
    }
}
