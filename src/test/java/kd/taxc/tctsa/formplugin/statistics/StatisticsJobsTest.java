/*
 * The tests replay statistics scenarios through Scenario.lines, one JSON snapshot per step, and
 * read a form's custom control data, cache, events or report query by JSON Pointer. Report queries
 * carry both a filter and the rows they produced, so one step can check what was asked and what
 * came back. Keys with a "#2" suffix are read separately from the plain form key. Two checks
 * depend on the clock: one on the current year, and step indexes are tied to the scenario's step
 * order.
 */
package kd.taxc.tctsa.formplugin.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.stub.Scenario;

/** The statistics jobs run from their start on examples/data/statistics.json. */
class StatisticsJobsTest {

    /** The record ids of a report query's rows, in order. */
    private static String rowIds(JsonNode query) {
        // The ids are collected into a List so that toString gives "[5001, 5002]" with spaces.
        // JsonNode arrays print as "[5001,5002]", which is why the expected strings differ in
        // spacing between the two kinds of check.
        List<Long> ids = new ArrayList<>();
        query.get("rows").forEach(r -> ids.add(r.get("id").asLong()));
        return ids.toString();
    }

    @Test
    void singleOrgStatisticsSumsPerTaxTypeAndOpensTheDetail() throws Exception {
        List<JsonNode> l = Scenario.lines("singleorg_statistics.json");
        // entity org 101, Jan-Mar, VAT and income tax
        JsonNode form = l.get(0).get("tctsa_singleorg_statistics");
        // Amounts are summed per tax type, with count giving the number of records; VAT totals
        // 2500.5 over two records, and JSON order is type 1 then type 3.
        assertEquals("[{\"taxType\":\"1\",\"name\":\"增值税\",\"amount\":2500.5,\"count\":2},{\"taxType\":\"3\",\"name\":\"企业所得税\",\"amount\":800,\"count\":1}]",
                form.at("/custom/customcontrolap/data").toString());
        // Clicking the VAT figure opens the detail on exactly the two summed record ids.
        assertEquals("[5001,5002]", l.get(1).at("/tctsa_singleorg_statistics/events/0/showForm/params/ids").toString());
        // virtual org 100: tax subjects 101, 102, 103 (104 has no tax main data; April is out of range)
        assertEquals("{\"1\":[5001,5002,5004],\"3\":[5003],\"8\":[5005]}",
                l.get(2).at("/tctsa_singleorg_statistics#2/cache/pkidscache").asText());
        // The detail's filter ids and the rows it returns both reduce to record 5005, one as a
        // JSON array and one through rowIds.
        assertEquals("[5005]", l.get(4).at("/tctsa_statistics_detail/report/query/filter/ids").toString());
        assertEquals("[5005]", rowIds(l.get(4).at("/tctsa_statistics_detail/report/query")));
        // Runner errors are printed as the exception's simple class name followed by its message.
        assertEquals("KDBizException: 该虚体组织下无有效的纳税主体。", l.get(5).get("error").asText());
    }

    @Test
    void statisticsReportBuildsItsFilter() throws Exception {
        List<JsonNode> l = Scenario.lines("statistics_report.json");
        JsonNode q = l.get(1).at("/tctsa_statistics_detail/report/query");
        // The filter is compared as whole JSON: manageareas is null while bizsegment is an empty
        // array, and the date order must match.
        assertEquals("{\"startdate\":\"2024-01-01\",\"enddate\":\"2024-03-31\",\"taxtype\":[1,3],\"org\":101,\"manageareas\":null,\"bizsegment\":[],\"dimension\":\"1\"}",
                q.get("filter").toString());
        // Two columns are hidden from the report.
        assertEquals("[\"sbbid\",\"metadataid\"]", q.get("hidden").toString());
        // The filter summary joins the tax type names with "、" and separates its parts with "；".
        assertEquals("开始日期：2024-01-01；结束日期：2024-03-31；税种：增值税、企业所得税；组织：华东公司；统计维度：1", q.get("filterString").asText());
        // org 101's VAT and income tax records of Jan-Mar, with their declaration number
        assertEquals("[5001, 5002, 5003]", rowIds(q));
        // The first row carries the number of its declaration.
        assertEquals("SB-001", q.at("/rows/0/sbbno").asText());
        // A query with an empty range is rejected before anything runs.
        assertEquals("查询范围不能为空。", l.get(3).at("/tctsa_statistics_detail/events/0/errorTip").asText());
        // dimension switch: tax type first, the org left empty becomes the permitted orgs
        q = l.get(6).at("/tctsa_statistics_detail/report/query");
        // With no org chosen, the filter falls back to all four permitted orgs.
        assertEquals("[100,101,102,103]", q.at("/filter/org").toString());
        // The flag is printed as a boolean and read back as text.
        assertEquals("true", q.at("/filter/isChangeDimension").asText());
        // After the dimension switch the first column is taxtype.
        assertEquals("taxtype", q.at("/columns/0").asText());
        assertEquals("[5002, 5004]", rowIds(q));
        // the link on the second listed row opens its declaration
        assertEquals(7004, l.get(7).at("/tctsa_statistics_detail/events/0/showForm/pkId").asLong());
        // A declaration with no source bill gives a tip naming its number.
        assertEquals("找不到申报表（SB-999）的来源单据。", l.get(8).at("/tctsa_statistics_detail/events/0/tip").asText());
        // The default start date is the first of January of the current year.
        assertEquals(java.time.Year.now() + "-01-01", l.get(9).at("/tctsa_statistics_detail/values/startdate").asText());
        assertEquals("[\"(id in [101, 102, 103])\"]", l.get(10).at("/f7/customFilters").toString());
        // The tree filter keeps the text of its expression exactly as printed.
        assertEquals("[\"(longnumber = org-attribute001.regulated_areas)\"]", l.get(11).at("/f7/treeFilters").toString());
        // The F7 list's first row is segment 62.
        assertEquals(62, l.get(13).at("/bos_listf7/list/list/rows/0/id").asLong());
        assertEquals("[5001,5004]", l.get(15).at("/tctsa_statistics_detail#2/report/query/filter/ids").toString());
        assertEquals("[5001, 5004]", rowIds(l.get(15).at("/tctsa_statistics_detail#2/report/query")));
        // later searches: 2024, management area 52 (orgs 101, 103), then segment 62 (org 103), then by tax type
        assertEquals("[5001, 5002, 5003, 5005, 5008]", rowIds(l.get(19).at("/tctsa_statistics_detail#2/report/query")));
        assertEquals("[5005, 5008]", rowIds(l.get(21).at("/tctsa_statistics_detail#2/report/query")));
        // Sorting by tax type moves 5008 ahead of 5003 compared with the order at step 19.
        assertEquals("[5001, 5002, 5008, 5003, 5005]", rowIds(l.get(23).at("/tctsa_statistics_detail#2/report/query")));
        // A switch on the first page whose query fails the check does not mark the second page's query.
        assertEquals("查询范围不能为空。", l.get(26).at("/tctsa_statistics_detail/events/1/errorTip").asText());
        q = l.get(28).at("/tctsa_statistics_detail#2/report/query");
        assertEquals("2", q.at("/filter/dimension").asText());
        // isMissingNode checks that the key is absent altogether, which a false value would not
        // satisfy.
        assertTrue(q.at("/filter/isChangeDimension").isMissingNode(), q.toString());
    }

    @Test
    void kanbanDetailsDrawsBarsPerOrgOrPerItem() throws Exception {
        List<JsonNode> l = Scenario.lines("kanban_details.json");
        JsonNode s = l.get(0).at("/tctsa_kanban_details/charts/histogramchartap");
        // Per org, the categories are org names and series 0 holds one amount per org, 2.5 and
        // 4.57, each in its own colour.
        assertEquals("[\"华东公司\",\"华南公司\"]", s.at("/x/categories").toString());
        assertEquals("[2.5,4.57]", s.at("/series/0/data").toString());
        assertEquals("[\"#FFA940\",\"#40A9FF\"]", s.at("/series/0/colors").toString());
        // The second details instance groups by item, so its categories are item names in place of
        // org names.
        s = l.get(1).at("/tctsa_kanban_details#2/charts/histogramchartap");
        assertEquals("[\"残保金\",\"工会经费\"]", s.at("/x/categories").toString());
        assertEquals("[2.5,0.8]", s.at("/series/0/data").toString());
    }
}
