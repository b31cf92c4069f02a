// Stand-in for the host platform's AbstractReportFormPlugin: base of report form plugins.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }
}
