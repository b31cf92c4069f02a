// Stand-in for the host platform's ListSelectedRow: a row picked in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private String name;
    private String number;
    private String billNo;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /**
     * Name and number are stored, but this stub has no getters for them, unlike the platform
     * class.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
