// Stand-in for the host platform's AbstractBillPlugIn: base of bill (document) form plugins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
