/*
 * Mutable ranking entry; the setter stores the given pkids list itself, so later changes to that
 * list show through getPkids.
 */
package kd.taxc.tctsa.common.entity;

import java.math.BigDecimal;
import java.util.List;

/**
 * 排行榜的一项：名称、税额合计、统计税金表记录 id
 */
public class TotalBean {

    private String name;

    private BigDecimal total;

    private List<Long> pkids;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public List<Long> getPkids() {
        return pkids;
    }

    public void setPkids(List<Long> pkids) {
        this.pkids = pkids;
    }
}
