/*
 * Picks the declaration form for a statistics row by its declaration type, or by its tax category
 * when the type is blank. An optional id list on a constant narrows it to those tax categories.
 */
package kd.taxc.tctsa.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 申报表的元数据（表单）标识，按申报类型取；申报类型为空时（通用申报明细）按税种取
 */
public enum TjsjbMetadataidEnum {
    ZZSYBNSR("zzsybnsr", "tcvat_ybnsr_declare"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "tcvat_ybhz_declare"),
    ZZSYBNSR_ZJG("zzsybnsr_zjg", "tcvat_zjg_declare"),
    ZZSYBNSR_FZJG("zzsybnsr_fzjg", "tcvat_fzjg_declare"),
    ZZSXGMNSR("zzsxgmnsr", "tcvat_xgmnsr_declare"),
    ZZSYJSKB("zzsyjskb", "tcvat_yjskb_declare"),
    FJSF("fjsf", "tcvat_fjsf_declare"),
    QYSDS_JB("qysds_jb", "tccit_jb_declare"),
    QYSDS_NB("qysds_nb", "tccit_nb_declare"),
    CCXWS("ccxws", "tcret_ccxws_declare"),
    YHS("yhs", "tcret_yhs_declare"),
    FCSTDSYS("fcstdsys", "tcret_fcstdsys_declare"),
    // 非税收入通用申报（残疾人就业保障金等）
    FSSTYSB("", "totf_fsstysb_declare", "1494840676213682176"),
    // 其他税费通用申报
    TYSB("", "totf_tysb_declare");

    private final String type;

    private final String metadataId;

    private final List<String> taxTypeIds;

    TjsjbMetadataidEnum(String type, String metadataId, String... taxTypeIds) {
        this.type = type;
        this.metadataId = metadataId;
        this.taxTypeIds = Arrays.asList(taxTypeIds);
    }

    /**
     * @param taxTypeId 税种 id
     * @param type      申报类型，可为空
     * @return 元数据标识，无对应时返回 null
     */
    public static String getMetaDataidByType(String taxTypeId, String type) {
        // A null type is treated as "", so it can reach the two general declaration constants.
        String declareType = type == null ? "" : type;
        // Constants are tried in declaration order and the first match wins, so FSSTYSB must stay
        // ahead of TYSB, whose empty id list matches every tax category. With type "" and id
        // "1494840676213682176" the result is totf_fsstysb_declare; with id "4" it is
        // totf_tysb_declare. "yhs" gives tcret_yhs_declare whatever the id.
        for (TjsjbMetadataidEnum value : values()) {
            if (value.type.equals(declareType) && (value.taxTypeIds.isEmpty() || value.taxTypeIds.contains(taxTypeId))) {
                return value.metadataId;
            }
        }
        return null;
    }
}
