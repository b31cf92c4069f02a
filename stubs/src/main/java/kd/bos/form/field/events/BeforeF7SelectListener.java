// Stand-in for the host platform's BeforeF7SelectListener: hears a base-data F7 list opening.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
