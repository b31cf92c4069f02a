package kd.taxc.tctsa.formplugin.board.helper;

/**
 * @Description 行业看板的排名小卡片：与行业排名相同（行业排名本身只有柱状图）
 */
public class HangYeSmallCardServiceHelper extends HangYeServiceHelper {
}
