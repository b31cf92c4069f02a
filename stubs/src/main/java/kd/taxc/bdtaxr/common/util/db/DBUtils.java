// Working replacement for the outside base module's DBUtils: new primary keys from the in-memory store.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.stub.Store;

public class DBUtils {

    public static long getLongId(String entityNumber) {
        return Store.newId();
    }
}
