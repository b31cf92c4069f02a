/*
 * Runs the extensions registered for one hook. Each active registry row names a class that is
 * loaded by reflection, built fresh with its no-arg constructor on every call and applied to the
 * one shared args array, so a later extension sees any change an earlier one made.
 */
package kd.taxc.tctsa.business.extpoint;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctsa.common.enums.PluginMethodEnum;

/**
 * Extension points. An extension is a row of entity tctsa_extpoint_plugin: "method" (the PluginMethodEnum name,
 * e.g. BEFORE_SAVE), "pluginclass" (a class with a public no-arg constructor implementing
 * Function<Object[], DynamicObject>) and "enable" ("1" = active). Extensions run in stored order.
 */
public class PluginFacility {

    public static final String REGISTRY = "tctsa_extpoint_plugin";

    /**
     * Runs the active extensions of the method with args (they may change the args in place). Returns the first
     * result whose "isbreak" is true, else the last non-null result; null when none is registered or all give null.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject runPluginMethod(PluginMethodEnum method, Object[] args) {
        QFilter filter = new QFilter("method", "=", method.name()).and(new QFilter("enable", "=", "1"));
        DynamicObject result = null;
        for (DynamicObject row : QueryServiceHelper.query(REGISTRY, "id,pluginclass", new QFilter[]{filter})) {
            Function<Object[], DynamicObject> plugin;
            try {
                // A class that loads but does not implement Function fails at this cast with a
                // ClassCastException, which escapes the catch below instead of becoming an
                // IllegalStateException.
                plugin = (Function<Object[], DynamicObject>) Class.forName(row.getString("pluginclass").trim())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension class not usable: " + row.getString("pluginclass"), e);
            }
            DynamicObject answer = plugin.apply(args);
            if (answer != null) {
                result = answer;
                // A null answer neither replaces the kept result nor ends the loop; e.g. answers
                // A, null, B with no isbreak set return B.
                if (answer.getBoolean("isbreak")) {
                    break;
                }
            }
        }
        return result;
    }
}
