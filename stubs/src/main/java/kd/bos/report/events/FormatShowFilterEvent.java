// Stand-in for the host platform's FormatShowFilterEvent: the text showing a report's filter.
package kd.bos.report.events;

public class FormatShowFilterEvent {
    private String formatedFilterString;

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String s) {
        this.formatedFilterString = s;
    }
}
