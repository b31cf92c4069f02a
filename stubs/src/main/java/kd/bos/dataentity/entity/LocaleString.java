// Stand-in for the host platform's LocaleString: a text with a single (current) locale.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
