// Stand-in for the host platform's chart Label (series label style; not recorded).
package kd.bos.form.chart;

public class Label {
    public void setPosition(Position position) {
    }

    public void setShow(boolean show) {
    }
}
