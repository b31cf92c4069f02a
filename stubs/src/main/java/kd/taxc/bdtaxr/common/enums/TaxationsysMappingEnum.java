// Working replacement for the outside base module's TaxationsysMappingEnum: taxation system ids (1 = China).
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    CHN(1L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
