// Stand-in for the host platform's OpenStyle: show type and placement of a shown form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private StyleCss inlineStyleCss;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public String getTargetKey() {
        return targetKey;
    }
}
