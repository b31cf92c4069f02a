// Stand-in for the host platform's RowClickEventListener: entry row clicks (never raised here; no required methods).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
