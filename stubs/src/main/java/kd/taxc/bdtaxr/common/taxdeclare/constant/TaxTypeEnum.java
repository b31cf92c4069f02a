// Working replacement for the outside base module's TaxTypeEnum: declaration template types per tax (VAT returns).
package kd.taxc.bdtaxr.common.taxdeclare.constant;

public enum TaxTypeEnum {
    TCVAT("zzsybnsr", "zzsybnsr_ybhz", "zzsybnsr_zjg", "zzsybnsr_fzjg", "zzsxgmnsr");

    private final String[] templates;

    TaxTypeEnum(String... templates) {
        this.templates = templates;
    }

    public String[] getTemplates() {
        return templates.clone();
    }
}
