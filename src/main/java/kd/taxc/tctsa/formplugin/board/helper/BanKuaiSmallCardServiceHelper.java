package kd.taxc.tctsa.formplugin.board.helper;

/**
 * @Description 板块看板的排名小卡片：与板块排名相同（板块排名本身只有柱状图）
 */
public class BanKuaiSmallCardServiceHelper extends BanKuaiServiceHelper {
}
