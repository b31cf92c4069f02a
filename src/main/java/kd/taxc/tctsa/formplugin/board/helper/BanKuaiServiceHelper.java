/*
 * Segment ranking for the segment board. It offers a single list-box item and shows only the
 * segment selector on the board home. Its bar chart is grouped by bos_org.taxcbiz through the
 * shared initLabelGroupChat.
 */
package kd.taxc.tctsa.formplugin.board.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IFormView;

/**
 * @Description 板块排名服务类
 */
public class BanKuaiServiceHelper extends AbstractRankService {

    @Override
    public List<ListboxItem> initListBox(IFormView view) {
        Listbox listboxap = (Listbox) view.getControl("listboxap");
        ArrayList<ListboxItem> items = new ArrayList<>();
        items.add(new ListboxItem("2",
                ResManager.loadKDString("板块排名", "BanKuaiServiceHelper_0", "taxc-tctsa-formplugin", new Object[0])));
        listboxap.addItems(items);
        cacheListBox(items, view);
        return items;
    }

    @Override
    public void setBaseEditShowOrHide(IFormView view) {
        view.setVisible(Boolean.TRUE, "taxcbiz");
        view.setVisible(Boolean.FALSE, "taxcarea", "hangye");
    }

    @Override
    public void initChat(IFormView view, String itemId) {
        // Saved so that jumpToFullBoard can find the caption; the itemId argument is not used.
        view.getPageCache().put("selectedlistboxid", "2");
        // The boolean result is not used, because the segment card draws no pie.
        initLabelGroupChat(view, "taxcbiz");
    }
}
