// Stand-in for the host platform's FilterItemInfo: one report filter value.
package kd.bos.entity.report;

public class FilterItemInfo {
    private String propName;
    private Object value;

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
