// Stand-in for the host platform's DynamicTextColumnDesc: a list column whose text plugins supply.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends AbstractColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
