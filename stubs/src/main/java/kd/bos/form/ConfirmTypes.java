// Stand-in for the host platform's ConfirmTypes: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Delete
}
