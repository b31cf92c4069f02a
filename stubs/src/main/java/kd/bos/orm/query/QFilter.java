// Stand-in for the host platform's QFilter: a condition with nested and/or conditions, evaluated in memory.
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter f) {
        if (f != null) nests.add(new QFilterNest("AND", f));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) nests.add(new QFilterNest("OR", f));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The and/or parts joined to this filter; with deep=true also theirs, recursively. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            if (deep) out.addAll(n.filter.getNests(true));
        }
        return out;
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }

    /** Stand-in internal: evaluates the filter, the resolver giving a property path's value. Nests fold left to right. */
    public boolean test(Function<String, Object> resolver) {
        // Conditions are checked here in memory against resolved values, whereas the platform's
        // QFilter becomes a database query condition.
        boolean r = eval(resolver.apply(property));
        for (QFilterNest n : nests) {
            r = "AND".equals(n.op) ? r && n.filter.test(resolver) : r || n.filter.test(resolver);
        }
        return r;
    }

    private boolean eval(Object v) {
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (op) {
            case "is null": return v == null || v instanceof String && ((String) v).trim().isEmpty();
            case "is not null": return !(v == null || v instanceof String && ((String) v).trim().isEmpty());
            case "in": return in(v);
            case "not in": return !in(v);
            case "like":
                if (v == null || value == null) return false;
                String re = ("\\Q" + text(value) + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(re, Pattern.DOTALL).matcher(text(v)).matches();
            default:
                Integer c = compare(v, value);
                if (c == null) return false;
                switch (op) {
                    case "=": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("unsupported operator: " + cp);
                }
        }
    }

    private boolean in(Object v) {
        List<Object> vals = new ArrayList<>();
        if (value instanceof Collection) vals.addAll((Collection<?>) value);
        else if (value != null && value.getClass().isArray()) for (int i = 0; i < Array.getLength(value); i++) vals.add(Array.get(value, i));
        else vals.add(value);
        for (Object w : vals) {
            Integer c = compare(v, w);
            if (c != null && c == 0) return true;
        }
        return false;
    }

    /** Numbers numerically, dates by time, anything else as text; a null field acts as the value type's default. */
    private static Integer compare(Object a, Object b) {
        if (a == null) a = b instanceof String ? "" : b instanceof Number ? (Object) 0L : b instanceof Boolean ? (Object) false : null;
        if (a == null || b == null) return null;
        if (a instanceof DynamicObject) a = ((DynamicObject) a).getPkValue();
        if (b instanceof DynamicObject) b = ((DynamicObject) b).getPkValue();
        if (a instanceof Number && b instanceof Number) return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        return text(a).compareTo(text(b));
    }

    private static String text(Object o) {
        if (o instanceof Boolean) return (Boolean) o ? "1" : "0";
        if (o instanceof BigDecimal) return ((BigDecimal) o).signum() == 0 ? "0" : ((BigDecimal) o).stripTrailingZeros().toPlainString();
        if (o instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (o instanceof LocaleString) return ((LocaleString) o).getLocaleValue();
        if (o instanceof Object[]) return Arrays.toString((Object[]) o);
        return String.valueOf(o);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("(" + property + " " + cp + " " + text(value) + ")");
        for (QFilterNest n : nests) b.append(' ').append(n.op).append(' ').append(n.filter);
        return b.toString();
    }
}
