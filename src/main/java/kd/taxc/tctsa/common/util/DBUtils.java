/*
 * Runs a raw SQL statement on the database route named "taxc", with no parameters and no result.
 */
package kd.taxc.tctsa.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBUtils {

    private static final DBRoute TAXC = DBRoute.of("taxc");

    // Runs one statement on the tax application's database.
    public static void execute(String sql) {
        DB.execute(TAXC, sql);
    }
}
