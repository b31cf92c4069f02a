/*
 * Small card of the area board: it inherits the area list box and selector but draws only the
 * bars, and it stores no selectedlistboxid.
 */
package kd.taxc.tctsa.formplugin.board.helper;

import kd.bos.form.IFormView;

/**
 * @Description 区域看板的排名小卡片：与区域排名相同，只有柱状图
 */
public class AreaSmallCardServiceHelper extends AreaServiceHelper {

    @Override
    public void initChat(IFormView view, String itemId) {
        initLabelGroupChat(view, "taxcarea");
    }
}
