/*
 * Holds the two dimension columns of the statistics report, each carrying the row metadata of its
 * field, "org" or "taxtype".
 */
package kd.taxc.tctsa.common.enums;

import kd.taxc.tctsa.common.entity.RowMetaMsgInfo;

/**
 * 税务统计报表的维度列
 */
public enum TaxStatisticColEnum {
    ORG(new RowMetaMsgInfo("org")),
    TAXTYPE(new RowMetaMsgInfo("taxtype"));

    private final RowMetaMsgInfo rowMetaMsgInfo;

    TaxStatisticColEnum(RowMetaMsgInfo rowMetaMsgInfo) {
        this.rowMetaMsgInfo = rowMetaMsgInfo;
    }

    public RowMetaMsgInfo getRowMetaMsgInfo() {
        return rowMetaMsgInfo;
    }
}
