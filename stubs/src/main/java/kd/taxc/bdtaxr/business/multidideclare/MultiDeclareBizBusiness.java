// Working replacement for the outside base module's MultiDeclareBizBusiness: whether a declaration type uses the V3 model.
package kd.taxc.bdtaxr.business.multidideclare;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MultiDeclareBizBusiness {

    // A type counts as moved to the new model once the V3 main table holds a declaration of that template type.
    public static boolean isModelUpdated(String declareType) {
        return QueryServiceHelper.exists("tpo_declare_main_tsc", new QFilter("templatetype", "=", declareType).toArray());
    }
}
