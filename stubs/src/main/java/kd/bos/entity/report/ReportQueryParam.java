// Stand-in for the host platform's ReportQueryParam: a report query and its filter.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
