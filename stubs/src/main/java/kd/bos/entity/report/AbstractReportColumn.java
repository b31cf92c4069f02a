// Stand-in for the host platform's AbstractReportColumn: a report list column.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
