// Stand-in for the host platform's StatusConvert operation (enable/disable): no effect of its own here.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
    public StatusConvert(String operateKey) {
        super(operateKey);
    }
}
