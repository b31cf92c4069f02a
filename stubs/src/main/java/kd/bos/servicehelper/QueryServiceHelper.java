// Stand-in for the host platform's QueryServiceHelper: flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.query(entity, fields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection c = Store.query(entity, fields, filters, null);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.match(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(Store.query(entity, fields, filters, orderBy));
    }
}
