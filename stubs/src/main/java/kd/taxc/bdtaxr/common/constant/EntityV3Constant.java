// Working replacement for the outside base module's EntityV3Constant: V3 declaration entities -> their detail entity.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class EntityV3Constant {
    // A HashMap, so containsKey(null) is simply false.
    public static final Map<String, String> ENTITY_V3 = new HashMap<>();

    static {
        ENTITY_V3.put("tpo_declare_main_tsc", "tpo_declare_detail_tsc");
        ENTITY_V3.put("tpo_declare_main_tsd", "tpo_declare_detail_tsd");
    }
}
