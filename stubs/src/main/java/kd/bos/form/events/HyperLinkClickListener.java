// Stand-in for the host platform's HyperLinkClickListener: hears hyperlink clicks in grids and reports.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
