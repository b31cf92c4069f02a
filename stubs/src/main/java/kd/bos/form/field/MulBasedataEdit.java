// Stand-in for the host platform's MulBasedataEdit: edit of a multi base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
