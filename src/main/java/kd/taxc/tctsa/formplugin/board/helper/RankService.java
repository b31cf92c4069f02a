package kd.taxc.tctsa.formplugin.board.helper;

import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.IFormView;

/**
 * @Description 排名服务：填充卡片的列表框与图表
 */
public interface RankService {

    /**
     * Adds the card's list-box items to "listboxap" and returns them (at least one).
     */
    List<ListboxItem> initListBox(IFormView view);

    /**
     * Draws the card's chart for a list-box item and caches the bars under "clickpagecache".
     */
    void initChat(IFormView view, String itemId);

    /**
     * Shows the one selector of the board home that fits this board.
     */
    void setBaseEditShowOrHide(IFormView view);

    /**
     * Opens the full ranking of the card.
     */
    void jumpToFullBoard(IFormView view);
}
