// Stand-in for the host platform's AbstractListPlugin: base of list plugins; the hooks do nothing.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
