// Working replacement for the outside base module's PredetailConstant: turns relieved income into tax (25% income tax rate).
package kd.taxc.bdtaxr.common.constant.tctsa;

import java.math.BigDecimal;

public class PredetailConstant {
    public static final BigDecimal RATIO = new BigDecimal("0.25");
}
