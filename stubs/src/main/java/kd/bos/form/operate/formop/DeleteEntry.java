// Stand-in for the host platform's DeleteEntry operation: deletes the selected entry rows.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
