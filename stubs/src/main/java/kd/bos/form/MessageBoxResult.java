// Stand-in for the host platform's MessageBoxResult: the answer to a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
