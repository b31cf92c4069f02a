/*
 * Runs the preferential statistics examples and checks their printed JSON lines, taken by position
 * through Scenario.printed so that plain log lines never shift the indexes. The last printed line
 * of a scenario is the dump of the stored details. It is either searched for fragments or counted
 * by splitting on a fragment, where the number of pieces minus one is how often that fragment
 * occurs.
 */
package kd.taxc.tctsa.formplugin.preferentstatistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Scenario;

/** The preferential statistics jobs run from their start on examples/data/preferent.json. */
class PreferentJobsTest {

    @Test
    void configListDefaultsToChina() throws Exception {
        String open = Scenario.printed("preferent_config_list.json").get(0);
        assertTrue(open.contains("\"taxationsysid.name\":{\"default\":[\"1\"]}"), open);
        // Configs PD001 and PD004 both appear in the opened list.
        assertTrue(open.contains("PD001") && open.contains("PD004"), open);
    }

    @Test
    void configBillBuildsComboLimitsF7AndWritesBackTheRule() throws Exception {
        List<String> s = Scenario.printed("preferent_config.json");
        // Direct children of fs_baseinfo and entryentity of the detail form only.
        assertTrue(s.get(0).contains("\"discountamount\":\"discountamount\"") && s.get(0).contains("\"preferenttax\":\"preferenttax\""), s.get(0));
        assertFalse(s.get(0).contains("\"sbbid\":\"sbbid\""), s.get(0));
        // The tax category F7 is limited to taxation system 1; once a tax category is set, the
        // next filter combines both conditions.
        assertTrue(s.get(1).contains("[\"(taxationsysid = 1)\"]"), s.get(1));
        assertTrue(s.get(2).contains("(taxationsysid = 1) AND (taxcategoryid = 1)"), s.get(2));
        assertTrue(s.get(3).contains("\"formId\":\"tctsa_tjsjb_datas_config\"") && s.get(3).contains("\"datasourcetext\":\"减免税额合计\""), s.get(3));
        assertTrue(s.get(5).contains("operationcolumnap_2") && !s.get(5).contains("params"), s.get(5));
        // The closed callback of step 8 prints nothing beyond its step line.
        assertEquals("{\"step\":8,\"do\":\"closedCallBack\"}", s.get(8));
        // Opening the picker before both fields are filled shows the tip and applies no filter.
        assertTrue(s.get(11).contains("请先填写税收制度和税种。") && s.get(11).contains("\"customFilters\":[]"), s.get(11));
        // Without a taxation system the tax category F7 opens unfiltered.
        assertTrue(s.get(13).contains("\"customFilters\":[]") && !s.get(13).contains("error"), s.get(13));
        String stored = s.get(14);
        assertTrue(stored.contains("减免税额合计（含即征即退）"), stored);
        // The regex needs the saved entry row to hold the chosen field, source id and text in this
        // order, with recheck set further on.
        assertTrue(stored.matches(".*\"id\":1000002,\"accessfield\":\"amountincome\",\"statisticprotid\":302,\"datasourcetext\":\"免税销售额\".*\"recheck\":\"1\".*"), stored);
    }

    @Test
    void detailListLimitsOrgsFormatsPeriodAndOpensDeclarations() throws Exception {
        List<String> s = Scenario.printed("preferent_detail_list.json");
        String open = s.get(0);
        // Only orgs 100 and 101 are listed, and the record outside the default period does not
        // appear.
        assertTrue(open.contains("\"filters\":[\"(org.id in [100, 101])\"]") && !open.contains("ZZS-2023-12"), open);
        assertTrue(open.contains("\"org.number\":{\"default\":[\"100\"]}"), open);
        // The period is shown as start and end joined by a tilde.
        assertTrue(open.contains("\"skssqq\":\"2024-01-01~2024-03-31\""), open);
        // The link on a detail opens the declaration form of its type, with the stored sbbid as
        // the primary key.
        assertTrue(s.get(1).contains("\"formId\":\"tcvat_ybnsr_declare\",\"pkId\":9001"), s.get(1));
        // A ccxws detail holds its tcret_ccxws_zb_hb row (9111) as sbbid: the link opens that row's declaration.
        assertTrue(s.get(2).contains("\"formId\":\"tcret_ccxws_declare\",\"pkId\":9101"), s.get(2));
        // The refund detail of row 3 was removed by the zero refund: the tip, nothing opened.
        assertTrue(s.get(4).contains("优惠明细数据已变化，请刷新。") && !s.get(4).contains("showForm"), s.get(4));
    }

    @Test
    void refundWriteBackReplacesTheDetailOfOrgAndPeriod() throws Exception {
        List<String> s = Scenario.printed("preferent_ldts.json");
        String rows = s.get(s.size() - 1);
        // The earlier 700 detail is gone: writing the refund replaces the detail for the same org
        // and period rather than adding to it.
        assertFalse(rows.contains("\"discountamount\":700"), rows);
        assertTrue(rows.contains("\"org\":100,\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-01-31\",\"type\":\"zzsybnsr\",\"taxationsysid\":1,\"taxcategoryid\":1,\"sbbid\":\"\",\"businesssource\":\"ldts\",\"datatype\":\"1\",\"taxitemname\":\"留抵退税\",\"discountamount\":3500.5"), rows);
        assertTrue(rows.contains("\"org\":101,\"skssqq\":\"2024-02-01\"") && rows.contains("\"discountamount\":600"), rows);
        // Splitting yields one piece more than the fragment occurs, so exactly two refund details
        // remain, one per org and period.
        assertEquals(2, rows.split("\"businesssource\":\"ldts\"").length - 1, rows);
    }

    @Test
    void upgradeDialogRegeneratesDetailsOnce() throws Exception {
        List<String> s = Scenario.printed("preferent_upgrade.json");
        // The confirm step of the first upgrade prints nothing beyond its step line.
        assertEquals("{\"step\":3,\"do\":\"confirm\"}", s.get(3));
        assertTrue(s.get(5).contains("当前数据升级完毕。") && s.get(10).contains("当前数据升级完毕。"), s.get(5));
        String rows = s.get(s.size() - 1);
        // "7": the two identical refunds of org 100 give one 3500.50 detail; org 102 has no VAT declaration.
        assertEquals(2, rows.split("\"businesssource\":\"ldts\"").length - 1, rows);
        assertTrue(rows.contains("\"discountamount\":3500.5"), rows);
        // "1": 9003 from config PD001 (1500 + 300.50 tax, 20000 income x 0.25); 9002's city tax from PD002;
        // 9001 and 9002's VAT already had details, 9004 is unaudited; the second run adds nothing.
        assertTrue(rows.contains("\"sbbid\":\"9003\",\"businesssource\":\"0\",\"datatype\":\"1\",\"taxitemname\":\"\",\"discountamount\":6800.5"), rows);
        assertTrue(rows.contains("\"taxcategoryid\":6,\"sbbid\":\"9002\",\"businesssource\":\"0\",\"datatype\":\"1\",\"taxitemname\":\"\",\"discountamount\":80"), rows);
        assertEquals(1, rows.split("\"sbbid\":\"9001\"").length - 1, rows);
        // 9002 appears twice, once for its VAT detail and once for the city tax detail.
        assertEquals(2, rows.split("\"sbbid\":\"9002\"").length - 1, rows);
        assertEquals(1, rows.split("\"sbbid\":\"9003\"").length - 1, rows);
        // The unaudited declaration 9004 produces no detail.
        assertFalse(rows.contains("\"sbbid\":\"9004\""), rows);
        // "3", run twice: the ccxws declaration has two entry rows (two beans) and two tcret_ccxws_zb_hb rows; each
        // row keeps exactly one detail (its id as sbbid), the earlier detail of row 9111 replaced.
        assertTrue(s.get(13).contains("当前数据升级完毕。") && s.get(15).contains("当前数据升级完毕。"), s.get(15));
        assertEquals(1, rows.split("\"sbbid\":\"9111\"").length - 1, rows);
        assertEquals(1, rows.split("\"sbbid\":\"9112\"").length - 1, rows);
        // The row 9112 detail carries its own tax item name and the amount 150.
        assertTrue(rows.contains("\"taxcategoryid\":7,\"sbbid\":\"9112\",\"businesssource\":\"0\",\"datatype\":\"1\",\"taxitemname\":\"从租计征\",\"discountamount\":150"), rows);
    }
}
