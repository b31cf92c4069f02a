/*
 * Checks the write-back of declarations into the statistics tables. Most tests run an example
 * scenario and read the entity dumps it prints; others call TsjsbWriteBackServiceImpl directly on
 * a seeded Store and dump the stored rows afterwards. Rows are keyed by sbbid in print order, so
 * assertEquals on the key list checks both which rows exist and their order. Field checks follow
 * paths into the row JSON and compare numbers by value.
 */
package kd.taxc.tctsa.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.stub.Scenario;
import kd.bos.stub.Store;
import kd.taxc.tctsa.common.entity.TsjsbWriteBackBean;
import kd.taxc.tctsa.formplugin.eventcenter.impl.TsjsbWriteBackServiceImpl;

/** The write-back jobs run from their start on examples/data/writeback.json. */
class WriteBackJobsTest {

    // Printed rows of an entity, by sbbid.
    private static Map<String, JsonNode> rows(String out, String entity) throws Exception {
        // LinkedHashMap keeps the printed order; a later dump of the same entity overwrites rows
        // with the same sbbid, so the last state wins.
        Map<String, JsonNode> rows = new LinkedHashMap<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("{\"entity\":\"" + entity + "\"")) {
                // A row without sbbid is keyed by the empty string, since path returns a missing
                // node whose text is empty.
                new ObjectMapper().readTree(line).get("rows").forEach(r -> rows.put(r.path("sbbid").asText(), r));
            }
        }
        return rows;
    }

    // "field=value" pairs of one row, compared as numbers when numeric.
    private static void check(Map<String, JsonNode> rows, String sbbid, String... pairs) {
        JsonNode row = rows.get(sbbid);
        assertTrue(row != null, "no row " + sbbid + " in " + rows.keySet());
        for (String p : pairs) {
            // The limit of 2 keeps any equals sign inside the value.
            String[] kv = p.split("=", 2);
            // Dots become JSON Pointer slashes, so entryentity.0.sm reads the sm field of the
            // first entry row.
            JsonNode v = row.at("/" + kv[0].replace('.', '/'));
            // Numbers compare with compareTo, so 195 and 195.0 or 0.13 and 0.130 count as equal;
            // any other node is compared as text.
            assertTrue(v.isNumber() ? v.decimalValue().compareTo(new java.math.BigDecimal(kv[1])) == 0 : v.asText().equals(kv[1]),
                    sbbid + ": " + kv[0] + " is " + v + ", expected " + kv[1]);
        }
    }

    @Test
    void declarationEventWritesStatisticsAndPreferentialDetails() throws Exception {
        String out = Scenario.run("writeback_declaration_event.json");
        Map<String, JsonNode> tj = rows(out, "tctb_tjsjb");
        // 901 was audited then unaudited; 902 has no tax type; blank JSON does nothing.
        assertEquals(List.of("999", "900"), List.copyOf(tj.keySet()));
        check(tj, "900", "ynse=195", "yssr=1500", "jmse=20", "fsl=0.13", "sjsj=195", "taxoffice=40",
                "entryentity.0.djtjkdate=2024-02-10");
        Map<String, JsonNode> yh = rows(out, "tctsa_preferentdetail");
        assertEquals(List.of("900"), List.copyOf(yh.keySet()));
        check(yh, "900", "discountamount=20", "entryentity.0.preferenttax=20", "entryentity.0.statisticprotid=60");
    }

    @Test
    void domesticMergesCcxwsItemsAndLaterDeclarationWins() throws Exception {
        Map<String, JsonNode> tj = rows(Scenario.run("writeback_domestic.json"), "tctb_tjsjb");
        assertEquals(List.of("999", "960", "905"), List.copyOf(tj.keySet()));
        check(tj, "960", "sourceid=903", "taxtype=7", "taxitemname=Rent", "ynse=50", "taxoffice=40");
        // The later declaration replaces the values of the earlier one for the same row, giving
        // ynse 39 on income 300.
        check(tj, "905", "ynse=39", "yssr=300", "sjsj=39", "taxoffice=41");
    }

    @Test
    void newModelPicksTheNamedModel() throws Exception {
        Map<String, JsonNode> tj = rows(Scenario.run("writeback_new_model.json"), "tctb_tjsjb");
        // Each row must carry the metadata id of the model it was read from, since one declaration
        // type exists in more than one model.
        check(tj, "910", "metadataid=tcnfep_dkdj_declare_main", "taxitemname=Interest", "bqybtse=10", "jmse=3", "sjsj=10", "fsl=0.11");
        check(tj, "921", "metadataid=tcnfep_kj_decl_main_new", "taxtype=3", "ynse=66", "yssr=600");
        check(tj, "930", "taxtype=1494840676213682176", "bqybtse=150", "jmse=15", "ynse=165", "taxoffice=40");
        tj = rows(Scenario.run("writeback_new_model_v3.json"), "tctb_tjsjb");
        check(tj, "920", "metadataid=tcnfep_dkdj_decl_main_new", "org=101", "bqybtse=20", "jmse=3", "ynse=22");
        check(tj, "912", "metadataid=tcnfep_kj_declare_main", "bqybtse=50", "ynse=55");
        // The V3 run writes exactly three rows.
        assertEquals(3, tj.size());
    }

    @Test
    void newModelBatchWritesEachGroupWithItsOwnType() throws Exception {
        // Seeded here because the service is called without the runner, which otherwise loads the
        // data.
        Scenario.seed("data/writeback.json");
        // Two beans of different types in one batch; each group must be written with its own
        // model, checked through metadataid.
        List<Object> beans = new ArrayList<>(List.of(
                new TsjsbWriteBackBean(null, null, "0", "dkdj", 100L, null, 910L, null, null, null, null, "", null, "tcnfep_dkdj_declare_main"),
                new TsjsbWriteBackBean(null, null, "0", "kjqysds", 100L, null, 921L, null, null, null, null, "", null, "tcnfep_kj_decl_main_new")));
        // Type and model are passed as null because each bean carries its own.
        TsjsbWriteBackServiceImpl.startWriteBack(beans, false, null, null);
        Map<String, JsonNode> tj = rows(Scenario.stored("tctb_tjsjb"), "tctb_tjsjb");
        check(tj, "910", "metadataid=tcnfep_dkdj_declare_main", "bqybtse=10");
        check(tj, "921", "metadataid=tcnfep_kj_decl_main_new", "ynse=66");
    }

    @Test
    void writeBacksOfOneTypeAtOnceKeepTheirOwnDeclarations() throws Exception {
        Scenario.seed("data/writeback.json");
        // 910 was written back before; its declaration now reports 12.
        Store.seed("tctb_tjsjb", List.of(Map.of("type", "dkdj", "sbbid", "910", "formno", "DK-910")));
        // Changing the seeded declaration after seeding means the write-back must read it afresh:
        // bqybtse has to become 12.
        Store.find("tcnfep_declare_dkdjde", 87L).set("sjsezzs", new BigDecimal(12));
        Thread first = new Thread(() -> TsjsbWriteBackServiceImpl.startWriteBack(List.of(910L), false, "dkdj", "tcnfep_dkdj_declare_main"));
        first.start();
        // 911 starts while 910 is still under way.
        Thread.sleep(500);
        TsjsbWriteBackServiceImpl.startWriteBack(List.of(911L), false, "dkdj", "tcnfep_dkdj_declare_main");
        // Joined before the check so that both write-backs have finished storing.
        first.join();
        // 910 must still show its own 12, not a value taken from 911's declaration.
        check(rows(Scenario.stored("tctb_tjsjb"), "tctb_tjsjb"), "910", "bqybtse=12");
    }

    @Test
    void taxReportSkipsBeanWithoutTaxType() throws Exception {
        Map<String, JsonNode> tj = rows(Scenario.run("writeback_tax_report.json"), "tctb_tjsjb");
        assertEquals(List.of("999", "950"), List.copyOf(tj.keySet()));
        // The tax report source is written with businesssource 1, unlike the declaration
        // write-backs.
        check(tj, "950", "businesssource=1", "taxtype=10", "ynse=40", "yssr=800");
    }

    @Test
    void provisionWritesAuditedAndRemovesUnaudited() throws Exception {
        Map<String, JsonNode> jt = rows(Scenario.run("writeback_provision.json"), "tctsa_provision_tjsjb");
        // Both audited provision bills remain and none of the unaudited ones, in print order.
        assertEquals(List.of("800", "801"), List.copyOf(jt.keySet()));
        check(jt, "800", "ynse=345.6", "metadataid=itp_proviston_taxes", "entryentity.0.sm=Profit");
        check(jt, "801", "org=101", "ynse=120", "entryentity.1.jtsj=20");
    }

    @Test
    void overseasTakesPaymentsAndRefunds() throws Exception {
        Map<String, JsonNode> tj = rows(Scenario.run("writeback_overseas.json"), "tctb_tjsjb");
        check(tj, "850", "type=hws", "taxareagroup=3001", "ynse=77", "sjsj=77", "jkdate=2024-04-15");
        // A refund shows as negative paid tax: ynse 40 with sjsj -10.
        check(tj, "851", "ynse=40", "sjsj=-10", "metadataid=gtcp_normal_draft_list");
    }

    @Test
    void upgradeDialogRebuildsSelectionAndTimerAddsMissingRows() throws Exception {
        String out = Scenario.run("writeback_upgrade.json");
        // The confirm step must print the completion message of the upgrade dialog.
        assertTrue(out.contains("{\"step\":2,\"do\":\"confirm\",\"tctsa_tjsjb_upgrade\":{\"events\":[{\"message\":\"当前数据升级完毕。\"}]}}"), out);
        Map<String, JsonNode> tj = rows(out, "tctb_tjsjb");
        // The stale VAT row 999 is cleared, 904 loses to the later 905, 950 comes from the timer.
        assertEquals(List.of("900", "901", "905", "950"), List.copyOf(tj.keySet()));
        check(tj, "901", "metadataid=tcvat_ybnsr_declare", "ynse=260", "fsl=0.13");
        check(tj, "950", "ynse=40");
        // Selection "14" rebuilds the provision table from the audited bills only.
        Map<String, JsonNode> jt = rows(out, "tctsa_provision_tjsjb");
        assertEquals(List.of("800", "801"), List.copyOf(jt.keySet()));
        check(jt, "801", "ynse=120");
        // "2" CIT, "3" ccxws, "15" overseas drafts and a manual payment, V3 then V2 loan interest, "totf_cjrjybzj".
        tj = rows(Scenario.run("writeback_upgrade_more.json"), "tctb_tjsjb");
        assertEquals(List.of("999", "906", "960", "850", "851", "862", "921", "910", "930"), List.copyOf(tj.keySet()));
        check(tj, "906", "metadataid=tccit_jb_declare", "taxtype=3", "ynse=100", "yssr=4000", "taxoffice=40");
        // A manual payment or refund bill gets datatype 1000 in its row.
        check(tj, "862", "metadataid=gtcp_taxpay_refund_bill", "datatype=1000", "sjsj=12");
        // The V2 rebuild of dkdj replaces the V3 row 920; kjqysds keeps its V3 row.
        check(tj, "910", "metadataid=tcnfep_dkdj_declare_main", "ynse=11", "sjsj=10");
        check(tj, "921", "metadataid=tcnfep_kj_decl_main_new", "ynse=66");
    }
}
