// Stand-in for the host platform's ReportColumn: a report list column bound to a field.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
