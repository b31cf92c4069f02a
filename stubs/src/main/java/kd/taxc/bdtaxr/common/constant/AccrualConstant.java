// Working replacement for the outside base module's AccrualConstant: the domestic (China) tax area group id.
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {
    public static final Long TAXAREAGROUP_CHINA = 1708040530098667520L;
}
