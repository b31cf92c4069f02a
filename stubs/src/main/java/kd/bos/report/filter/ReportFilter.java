// Stand-in for the host platform's ReportFilter: the filter panel of a report; search() queries after the event.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ReportFilter extends Control {
    public void search() {
        view.searchPending = true;
    }

    /** JSON list of the shown filter fields: containers[key] of the form, else its fields. */
    public String getShowFilterFields() {
        List<String> f = view.meta.containers.get(key);
        if (f == null) f = new ArrayList<>(view.model.meta.fields.keySet());
        return f.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(",", "[", "]"));
    }
}
