// Stand-in for the host platform's BeforeF7SelectEvent: a base-data F7 list is about to open.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter showParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();

    /**
     * This stub ignores row, unlike the platform event, which returns it from getRow.
     */
    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter showParameter) {
        super(source);
        this.property = property;
        this.showParameter = showParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
