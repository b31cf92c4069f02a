// Stand-in for the host platform's chart Position.
package kd.bos.form.chart;

public enum Position {
    right, top, insideRight
}
