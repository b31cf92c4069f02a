// Stand-in for the host platform's Label control: records its text.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        record("labels", text);
    }
}
