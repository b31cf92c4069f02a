/*
 * Collects every descendant of a node in a hierarchical base data entity by reading all id and
 * parent pairs in one query, then walking the child lists breadth-first.
 */
package kd.taxc.tctsa.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataUtil {

    // Adds to out the ids of every descendant (through "parent") of node id in the hierarchical base data; not id.
    public static void getChildId(long id, List<Long> out, String entityNumber) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id,parent", new QFilter[0])) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        List<Long> todo = new ArrayList<>(children.getOrDefault(id, new ArrayList<>()));
        while (!todo.isEmpty()) {
            Long child = todo.remove(0);
            // Ids already in out are skipped, so the walk stops at a loop in the parent links and
            // at ids added by an earlier call.
            if (!out.contains(child)) {
                out.add(child);
                todo.addAll(children.getOrDefault(child, new ArrayList<>()));
            }
        }
    }
}
