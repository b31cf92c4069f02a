// Stand-in for the host platform's AbstractReportListDataPlugin: the query class that a report form's metadata names.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
