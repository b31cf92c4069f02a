/*
 * Resolves a history-upgrade tax selection code to the declaration types to read and the tax
 * category ids they touch. Both lookups go through one private code search and hand back copies.
 */
package kd.taxc.tctsa.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 历史数据升级的税种选择（taxtypeselect）：要取的申报类型（tcvat_nsrxx.type）与涉及的税种 id
 */
public enum TjsjbFetchEnum {
    // 增值税及附加税费
    ZZS("1", new String[]{"zzsybnsr", "zzsybnsr_ybhz", "zzsybnsr_zjg", "zzsybnsr_fzjg", "zzsxgmnsr", "fjsf",
            "zzsyjskb"}, 1L, 6L, 19L, 20L),
    // 企业所得税
    QYSDS("2", new String[]{"qysds_jb", "qysds_nb"}, 3L),
    // 财产和行为税
    CCXWS("3", new String[]{"ccxws", "yhs", "fcstdsys"}, 5L, 7L, 8L, 9L, 10L, 11L, 15L, 16L, 17L, 18L),
    // 集团总机构计提，涉及全部系统税种
    JT("14", new String[0]);

    private final String code;

    private final String[] declarationTypes;

    private final Long[] taxTypeIds;

    TjsjbFetchEnum(String code, String[] declarationTypes, Long... taxTypeIds) {
        this.code = code;
        this.declarationTypes = declarationTypes;
        this.taxTypeIds = taxTypeIds;
    }

    private static TjsjbFetchEnum getEnumByCode(String code) {
        for (TjsjbFetchEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 未知选择返回空数组
     */
    public static String[] getDeclarationType(String code) {
        TjsjbFetchEnum value = getEnumByCode(code);
        // The clone keeps callers from changing the enum's shared array; "2" gives ["qysds_jb",
        // "qysds_nb"], and "14" gives an empty array.
        return value == null ? new String[0] : value.declarationTypes.clone();
    }

    /**
     * 未知选择返回空列表
     */
    public static List<Long> getTaxtypeidListByType(String code) {
        TjsjbFetchEnum value = getEnumByCode(code);
        if (value == null) {
            return new ArrayList<>();
        }
        // JT stands for every system tax category, so its empty id array is replaced by the full
        // list from TctsaSysTaxTypeEnum.
        if (value == JT) {
            return TctsaSysTaxTypeEnum.getTypeIdList();
        }
        // The ids are copied into an ArrayList so the result can be changed; "1" gives [1, 6, 19,
        // 20].
        return new ArrayList<>(Arrays.asList(value.taxTypeIds));
    }
}
