/*
 * Lists the twenty system tax categories as id and code pairs and answers two lookups: every id,
 * and the id of one code. TjsjbFetchEnum uses the full id list for its group-accrual choice.
 */
package kd.taxc.tctsa.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 中国税收制度（taxationsys 1）下的系统税种：税种 id（bd_taxcategory.id，编码为 id 补零到三位，如 "007"）
 * 与税种代码（财行税合并申报明细 tcret_ccxws_zb_hb.taxtype 使用）
 */
public enum TctsaSysTaxTypeEnum {
    ZZS(1L, "zzs"),         // 增值税
    XFS(2L, "xfs"),         // 消费税
    QYSDS(3L, "qysds"),     // 企业所得税
    GRSDS(4L, "grsds"),     // 个人所得税
    ZYS(5L, "zys"),         // 资源税
    CJS(6L, "cjs"),         // 城市维护建设税
    FCS(7L, "fcs"),         // 房产税
    YHS(8L, "yhs"),         // 印花税
    CZTDSYS(9L, "cztdsys"), // 城镇土地使用税
    TDZZS(10L, "tdzzs"),    // 土地增值税
    CCS(11L, "ccs"),        // 车船税
    CBDS(12L, "cbds"),      // 船舶吨税
    CLGZS(13L, "clgzs"),    // 车辆购置税
    GS(14L, "gs"),          // 关税
    GDZYS(15L, "gdzys"),    // 耕地占用税
    QS(16L, "qs"),          // 契税
    YYS(17L, "yys"),        // 烟叶税
    HJBHS(18L, "hjbhs"),    // 环境保护税
    JYFFJ(19L, "jyffj"),    // 教育费附加
    DFJYFJ(20L, "dfjyfj");  // 地方教育附加

    private final Long id;

    private final String code;

    TctsaSysTaxTypeEnum(Long id, String code) {
        this.id = id;
        this.code = code;
    }

    /**
     * Ids come in declaration order, 1 through 20, in a new list on each call, so a caller may add
     * to it or trim it without touching the enum.
     */
    public static List<Long> getTypeIdList() {
        List<Long> ids = new ArrayList<>(values().length);
        for (TctsaSysTaxTypeEnum value : values()) {
            ids.add(value.id);
        }
        return ids;
    }

    /**
     * 税种代码对应的税种 id，未知代码返回 null
     */
    public static Long getTaxTypeId(String code) {
        // Exact match on the code: "fcs" gives 7, while "FCS" or null gives null.
        for (TctsaSysTaxTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.id;
            }
        }
        return null;
    }
}
