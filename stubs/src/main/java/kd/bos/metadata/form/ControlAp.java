// Stand-in for the host platform's ControlAp: one layout item (control) of a form.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds one layout item's fixed fields, and isHidden always answers false whatever the metadata
 * says.
 */
public class ControlAp<T> {
    private final String id;
    private final String key;
    private final String parentId;
    private final LocaleString name;

    public ControlAp(String id, String key, String parentId, LocaleString name) {
        this.id = id;
        this.key = key;
        this.parentId = parentId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isHidden() {
        return false;
    }

    public LocaleString getName() {
        return name;
    }
}
