// Stand-in for the host platform's DBRoute: names a database route (there is one store here).
package kd.bos.db;

public class DBRoute {
    private final String name;

    /**
     * The name is never read, because one store serves every route.
     */
    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
