// Stand-in for the host platform's Save operation: stores the form's data entity.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey) {
        super(operateKey);
    }
}
