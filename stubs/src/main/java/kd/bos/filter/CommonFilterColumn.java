// Stand-in for the host platform's CommonFilterColumn: a common (top) list filter column.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CommonFilterColumn extends FilterColumn {
    private boolean multi;
    private LocaleString caption;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
