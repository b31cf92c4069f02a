/*
 * Finds the accrual draft form for a tax category id given as text; "19" falls in the surcharge
 * list and gives tcvat_fjsf_accrual_draft.
 */
package kd.taxc.tctsa.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 中国税收制度下集团计提底稿的元数据（表单）标识，按税种 id 取
 */
public enum TjsjjtMetadataidEnum {
    ZZS("tcvat_accrual_draft", "1"),
    FJSF("tcvat_fjsf_accrual_draft", "6", "19", "20"),
    QYSDS("tccit_accrual_draft", "3"),
    CCXWS("tcret_accrual_draft", "5", "7", "8", "9", "10", "11", "15", "16", "17", "18");

    private final String metadataId;

    private final List<String> taxTypeIds;

    TjsjjtMetadataidEnum(String metadataId, String... taxTypeIds) {
        this.metadataId = metadataId;
        this.taxTypeIds = Arrays.asList(taxTypeIds);
    }

    /**
     * 无对应税种时返回 null
     */
    public static String getMetaDataidByType(String taxTypeId) {
        for (TjsjjtMetadataidEnum value : values()) {
            // The first constant whose list holds the id wins; ids that are not listed, such as
            // "4", give null.
            if (value.taxTypeIds.contains(taxTypeId)) {
                return value.metadataId;
            }
        }
        return null;
    }
}
