/*
 * Cockpit card offering area, industry and segment rankings in one list box. initChat dispatches
 * on the picked item id. It draws the area and segment rankings itself and hands industry to the
 * service that ServiceFactory returns for key "2".
 */
package kd.taxc.tctsa.formplugin.board.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IFormView;

/**
 * @Description 驾驶舱排名服务类：区域、行业、板块排名
 */
public class CockpitServiceHelper extends AbstractRankService {

    @Override
    public List<ListboxItem> initListBox(IFormView view) {
        // The item ids are the ones AreaTaxcRankCardPlugin maps to a board: "5" area, "4"
        // industry, "6" segment.
        Listbox listboxap = (Listbox) view.getControl("listboxap");
        ArrayList<ListboxItem> items = new ArrayList<>();
        items.add(new ListboxItem("5",
                ResManager.loadKDString("区域排名", "CockpitServiceHelper_0", "taxc-tctsa-formplugin", new Object[0])));
        items.add(new ListboxItem("4",
                ResManager.loadKDString("行业排名", "CockpitServiceHelper_1", "taxc-tctsa-formplugin", new Object[0])));
        items.add(new ListboxItem("6",
                ResManager.loadKDString("板块排名", "CockpitServiceHelper_2", "taxc-tctsa-formplugin", new Object[0])));
        listboxap.addItems(items);
        cacheListBox(items, view);
        return items;
    }

    @Override
    public void setBaseEditShowOrHide(IFormView view) {
        // All three board-home selectors are hidden for the cockpit.
        view.setVisible(Boolean.FALSE, "taxcarea", "hangye", "taxcbiz");
    }

    @Override
    public void initChat(IFormView view, String itemId) {
        // Bar names are the names of the industry codes and label groups, which the card turns
        // back into ids when a bar is clicked.
        if ("4".equals(itemId)) {
            // Passes on the same view and item id, so that service draws into this card.
            ServiceFactory.getServiceFactory("2").initChat(view, itemId);
        } else {
            // Any id other than "4" or "6", including null, ranks by area; unlike the area and
            // segment helpers, no selectedlistboxid is stored here.
            initLabelGroupChat(view, "6".equals(itemId) ? "taxcbiz" : "taxcarea");
        }
    }
}
