// Stand-in for the host platform's DB: runs the one raw statement the project uses,
// "DELETE FROM <table> WHERE <col> = '<v>'" (or "= ?" with one parameter), against the in-memory store.
package kd.bos.db;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB {
    private static final Pattern DELETE = Pattern.compile(
            "(?i)\\s*DELETE\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(\\w+)\\s*=\\s*(?:'([^']*)'|(\\?)|(-?\\d+))\\s*;?\\s*");

    /**
     * Only this one DELETE shape is accepted here, and any other statement throws; the platform's
     * DB.execute sends the SQL to the database. The route argument is never read.
     */
    public static boolean execute(DBRoute route, String sql, Object... params) {
        Matcher m = DELETE.matcher(sql);
        if (!m.matches()) throw new UnsupportedOperationException("stand-in DB runs only DELETE ... WHERE col = value: " + sql);
        String value = m.group(4) != null ? String.valueOf(params[0]) : m.group(3) != null ? m.group(3) : m.group(5);
        Meta meta = Meta.byTable(m.group(1));
        if (meta == null) throw new IllegalArgumentException("no metadata declares table " + m.group(1));
        // the column: a declared field of that name (with or without the leading "f"), else the row id
        String col = m.group(2).toLowerCase(Locale.ROOT);
        String field = meta.fields.containsKey(col) ? col : col.startsWith("f") && meta.fields.containsKey(col.substring(1)) ? col.substring(1) : "id";
        List<String> path = new ArrayList<>();
        Meta root = meta;
        while (root.parent != null) {
            path.add(0, root.id);
            root = root.parent;
        }
        synchronized (Store.class) {
            if (path.isEmpty()) Store.delete(root.id, o -> value.equals(o.getString(field)));
            else for (DynamicObject o : Store.rows(root.id)) deleteIn(o, path, 0, field, value);
            return true;
        }
    }

    private static void deleteIn(DynamicObject o, List<String> path, int i, String field, String value) {
        List<DynamicObject> rows = o.getDynamicObjectCollection(path.get(i));
        if (i == path.size() - 1) rows.removeIf(r -> value.equals(r.getString(field)));
        else for (DynamicObject r : rows) deleteIn(r, path, i + 1, field, value);
    }
}
