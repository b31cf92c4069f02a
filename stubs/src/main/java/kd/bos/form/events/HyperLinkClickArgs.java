// Stand-in for the host platform's HyperLinkClickArgs: a list hyperlink click, cancellable.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
