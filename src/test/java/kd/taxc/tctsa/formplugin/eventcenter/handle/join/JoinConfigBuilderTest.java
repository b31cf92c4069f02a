/*
 * Checks the two V3 join configurations built by JoinConfigBuilder against a seeded right table of
 * declaration cells. details queries that table on the config's key field, with ids passed through
 * the config's id mapper, and adds the config's own right-table filter; each test then feeds the
 * rows to the config's cell or row mapper.
 */
package kd.taxc.tctsa.formplugin.eventcenter.handle.join;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

class JoinConfigBuilderTest {

    @BeforeEach
    void seed() {
        Store.reset();
        // Entry 11 has four cells in dynamic row d1 at indexes 1, 2 and 10; entry 12 has one cell
        // in d2; entry 13 is never queried.
        Store.seed("tpo_declare_detail_tsc", List.of(
                Map.of("entryid", 11L, "cellnumber", "a#r1#c1", "dynrowno", "d1", "index", 2, "value", "20"),
                Map.of("entryid", 11L, "cellnumber", "a#r1#c2", "dynrowno", "d1", "index", 2, "value", "21"),
                Map.of("entryid", 11L, "cellnumber", "a#r0#c1", "dynrowno", "d1", "index", 1, "value", "10"),
                Map.of("entryid", 11L, "cellnumber", "a#r9#c1", "dynrowno", "d1", "index", 10, "value", "100"),
                Map.of("entryid", 12L, "cellnumber", "a#r0#c1", "dynrowno", "d2", "index", 1, "value", "99"),
                Map.of("entryid", 13L, "cellnumber", "a#r0#c1", "dynrowno", "d1", "index", 1, "value", "77")));
    }

    /** Reads the right table the way BaseWriteBackService.queryDetailMap does. */
    private DynamicObjectCollection details(JoinConfig config, String... sbbIds) {
        QFilter filter = new QFilter(config.getPkField(), QCP.in, config.getPkMapper().idMapper(Arrays.asList(sbbIds)));
        filter.and(config.getRightTableFilter());
        return QueryServiceHelper.query(config.getRightTable(), config.getRightTableField(), filter.toArray());
    }

    @Test
    void cellMapGroupsCellsPerDeclaration() {
        JoinConfig config = new JoinConfigBuilder().buildCellMapForV3(Arrays.asList("a#r0#c1", "a#r1#c2"));
        Map<String, Map<String, String>> cells = config.getDetailCellMap().detailMapper(details(config, "11", "12"));
        // Only the asked-for cell numbers are kept: the a#r1#c1 and a#r9#c1 cells of entry 11 are
        // left out.
        assertEquals(Map.of("a#r0#c1", "10", "a#r1#c2", "21"), cells.get("11"));
        assertEquals(Map.of("a#r0#c1", "99"), cells.get("12"));
        // 13 was not among the queried ids, so it gets no entry.
        assertFalse(cells.containsKey("13"));
    }

    @Test
    void rowMapOrdersRowsAndFillsMissingCells() {
        JoinConfig config = new JoinConfigBuilder().buildRowMapForV3("d1", Arrays.asList("c1", "c2"));
        Map<String, List<Map<String, String>>> rows = config.getDetailRowMapper().detailMapper(details(config, "11", "12"));
        // Rows follow the numeric index: 1, 2, then 10.
        assertEquals(List.of(Map.of("c1", "10", "c2", ""), Map.of("c1", "20", "c2", "21"), Map.of("c1", "100", "c2", "")), rows.get("11"));
        // Entry 12's cells belong to d2, so asking for d1 gives it no rows at all.
        assertFalse(rows.containsKey("12"));
    }
}
