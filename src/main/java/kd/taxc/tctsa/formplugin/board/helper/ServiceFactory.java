/*
 * Maps a rank type code to one of seven RankService instances. Each instance is created once when
 * the class loads and returned to every caller asking for that code. bigCard2SmallCard converts
 * the large-card codes 1, 2 and 3 to the small-card codes 4, 5 and 6. Every other input becomes 7,
 * which getServiceFactory resolves to the cockpit helper.
 */
package kd.taxc.tctsa.formplugin.board.helper;

import kd.bos.exception.KDBizException;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;

/**
 * @Description 服务类工厂
 */
public class ServiceFactory {

    /**
     * These static instances are shared, so any state kept in a helper's fields is seen by all
     * callers.
     */
    private final static RankService areaServiceHelper = new AreaServiceHelper();

    private final static RankService hangYeServiceHelper = new HangYeServiceHelper();

    private final static RankService banKuaiServiceHelper = new BanKuaiServiceHelper();

    private final static RankService cockpitServiceHelper = new CockpitServiceHelper();

    private final static RankService areaSmallCardServiceHelper = new AreaSmallCardServiceHelper();

    private final static RankService hangYeSmallCardServiceHelper = new HangYeSmallCardServiceHelper();

    private final static RankService banKuaiSmallCardServiceHelper = new BanKuaiSmallCardServiceHelper();

    public static final RankService getServiceFactory(String type) {
        // An empty type is rejected first. A non-empty code outside 1 to 7, such as "8", falls
        // through to the final exception.
        if (EmptyCheckUtils.isEmpty(type)) {
            throw new KDBizException("type can not be null");
        }
        if ("1".equalsIgnoreCase(type)) {
            return areaServiceHelper;
        }
        if ("2".equalsIgnoreCase(type)) {
            return hangYeServiceHelper;
        }
        if ("3".equalsIgnoreCase(type)) {
            return banKuaiServiceHelper;
        }
        if ("4".equalsIgnoreCase(type)) {
            return areaSmallCardServiceHelper;
        }
        if ("6".equalsIgnoreCase(type)) {
            return banKuaiSmallCardServiceHelper;
        }
        if ("5".equalsIgnoreCase(type)) {
            return hangYeSmallCardServiceHelper;
        }
        if ("7".equalsIgnoreCase(type)) {
            return cockpitServiceHelper;
        }
        throw new KDBizException("type can not be found impl class");
    }

    public static final String bigCard2SmallCard(String type) {
        // Null also reaches the final return, since equalsIgnoreCase gives false for a null
        // argument. For example, "5" and null both return "7".
        if ("1".equalsIgnoreCase(type)) {
            return "4";
        }
        if ("2".equalsIgnoreCase(type)) {
            return "5";
        }
        if ("3".equalsIgnoreCase(type)) {
            return "6";
        }
        return "7";
    }
}
