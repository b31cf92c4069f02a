// Stand-in for the host platform's AbstractColumnDesc: a list column.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
