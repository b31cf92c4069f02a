// Stand-in for the host platform's Vector (icon) control.
package kd.bos.form.control;

public class Vector extends Control {
}
