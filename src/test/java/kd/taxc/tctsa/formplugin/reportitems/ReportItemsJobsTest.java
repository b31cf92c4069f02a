/*
 * Each test replays one scenario through Scenario.lines, which yields one JSON snapshot per step,
 * and picks a step by its index. It then reads that step with a JSON Pointer into a form's state:
 * its values, events, cache, list rows, charts or custom control data. Steps that print stored
 * data instead carry a "rows" array, which row() searches by id. Because Jackson's at() gives a
 * missing node rather than null, a wrong path surfaces as an assertion on "" or 0, not as a
 * NullPointerException. Each index is tied to the step order of its scenario file, so adding or
 * removing a step shifts every later assertion.
 */
package kd.taxc.tctsa.formplugin.reportitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.stub.Scenario;

/** The report items jobs run from their start on examples/data/reportitems.json. */
class ReportItemsJobsTest {

    /**
     * Linear scan of the printed "rows" array that returns the first row whose id matches. The
     * AssertionError carries the whole printout so a failure shows what was stored; a printout
     * without "rows" fails earlier with a NullPointerException from the for-each.
     */
    private static JsonNode row(JsonNode printed, long id) {
        for (JsonNode r : printed.get("rows")) {
            if (r.get("id").asLong() == id) {
                return r;
            }
        }
        throw new AssertionError("no row " + id + " in " + printed);
    }

    @Test
    void reportItemsListShowsLabelsAndNoticesOneNewItem() throws Exception {
        // Index k of this list is the snapshot taken after the k-th step of the scenario.
        List<JsonNode> s = Scenario.lines("reportitems_list.json");
        JsonNode list = s.get(0).at("/tctsa_report_items/list/billlistap/rows");
        // The first row's label joins two label names with a comma, in this order, so both the
        // join and the ordering are checked.
        assertEquals("地方税类,增值税类", list.get(0).get("label").asText());
        assertEquals("增值税类", list.get(3).get("label").asText(), "label 9 is unknown and dropped");
        assertEquals("标签", s.get(0).at("/tctsa_report_items/filters/labelid.number/caption").asText());
        // After step 1 the cache records the selected tree node.
        assertEquals("L03", s.get(1).at("/tctsa_report_items/cache/nodeId").asText());
        // The save notice, "保存成功。", is the first event of step 3.
        assertEquals("保存成功。", s.get(3).at("/tctsa_report_items/events/0/success").asText());
        // The saved item shows up as the fifth list row (index 4) with its label.
        assertEquals("地方税类", s.get(3).at("/tctsa_report_items/list/billlistap/rows/4/label").asText());
        // The cache key name treeItmesSize is used exactly as the form writes it, and the value is
        // compared as text.
        assertEquals("7", s.get(5).at("/tctsa_report_items/cache/treeItmesSize").asText());
        // Searching the serialized events for "success" rules out a success notice under any key,
        // not only at index 0.
        assertTrue(s.get(5).at("/tctsa_report_items/events").toString().indexOf("success") < 0, "two at once: no notice");
    }

    @Test
    void pendingTasksListFiltersAndSubmitsCompletedOnly() throws Exception {
        List<JsonNode> s = Scenario.lines("reportitems_pending_tasks.json");
        // The opened list shows three task rows.
        assertEquals(3, s.get(0).at("/tctsa_report_dtask_bill/list/billlistap/rows").size());
        // The custom filter limits the list to ids 101, 102 and 104; 103 is absent from the set.
        assertEquals("[\"(id in [101, 102, 104])\"]", s.get(1).get("customFilters").toString());
        // With nothing selected, the second event is a tip asking the user to choose data to
        // execute.
        assertEquals("请选择要执行的数据。", s.get(3).at("/tctsa_report_dtask_bill/events/1/tip").asText());
        // Selecting a task that is not completed gives the tip that only completed fill tasks can
        // be submitted.
        assertEquals("只有已完成的填报任务可以提交，请重新选择。", s.get(5).at("/tctsa_report_dtask_bill/events/1/tip").asText());
        // Opening a task passes its id, 202, as the numberid parameter of the fill form.
        assertEquals(202, s.get(6).at("/tctsa_report_dtask_bill/events/0/showForm/params/numberid").asLong());
        assertEquals("VIEW", s.get(7).at("/tctsa_stay_report_dtask/form/status").asText(), "no permission on org 100");
        JsonNode stored = s.get(8);
        // Only the completed task 201 was submitted; 202 keeps submitstatus "0".
        assertEquals("1", row(stored, 201).get("submitstatus").asText());
        assertEquals("0", row(stored, 202).get("submitstatus").asText());
    }

    @Test
    void fillFormWritesAmountsAndSubmitsWhenComplete() throws Exception {
        List<JsonNode> s = Scenario.lines("reportitems_fill_task.json");
        // The fill form opens with three rows in entryentity1.
        assertEquals(3, s.get(0).at("/tctsa_stay_report_dtask/values/entryentity1").size());
        // Submitting while an item still has no amount gives an error tip, and the form stays
        // open.
        assertEquals("有事项未进行金额填报，请完成填报再提交。", s.get(2).at("/tctsa_stay_report_dtask/events/1/errorTip").asText());
        // On success the notice appears on the list form, tctsa_report_dtask_bill, while the fill
        // form closes.
        assertEquals("提交成功。", s.get(5).at("/tctsa_report_dtask_bill/events/0/success").asText());
        assertTrue(s.get(5).at("/tctsa_stay_report_dtask/form/closed").asBoolean());
        // A second fill form opened on a task that is no longer in draft refuses to submit again.
        assertEquals("暂存状态的数据才能提交。", s.get(7).at("/tctsa_stay_report_dtask#2/events/1/errorTip").asText());
        // The first amount field of that second form is enabled, so its amounts can still be
        // edited.
        assertTrue(s.get(9).at("/tctsa_stay_report_dtask#2/enable/amountfield[0]").asBoolean());
        // The stored bills at step 12 hold the net effect of all the earlier steps.
        JsonNode stored = s.get(12);
        JsonNode t202 = row(stored, 202);
        assertEquals("1", t202.get("submitstatus").asText());
        assertEquals("2", t202.get("combofield").asText());
        assertEquals(7, t202.get("modifier").asLong());
        // Amounts are compared as text, so 300 must be stored without a trailing ".00" and 150.25
        // exactly.
        assertEquals("300", t202.at("/entryentity/1/amountfield").asText());
        assertEquals("150.25", t202.at("/entryentity/2/amountfield").asText());
        JsonNode t203 = row(stored, 203);
        assertEquals("2", t203.get("submitstatus").asText(), "refill");
        assertEquals("950", t203.at("/entryentity/0/amountfield").asText());
    }

    @Test
    void sharingPlanBillChecksSavesAndRefusesUnlicensedOrg() throws Exception {
        List<JsonNode> s = Scenario.lines("reportitems_sharing_plan.json");
        // The first plan card carries the name entered for it.
        assertEquals("华东共享计划", s.get(1).at("/tctsa_report_item_assign/values/planentity/0/name").asText());
        // The org F7 is limited to orgs 100, 101 and 102.
        assertEquals("[\"(id in [100, 101, 102])\"]", s.get(3).at("/tctsa_report_item_assign/events/0/showForm/listFilters").toString());
        // The second F7 shows only enabled records.
        assertEquals("[\"(enable = 1)\"]", s.get(5).at("/tctsa_report_item_assign/events/1/showForm/listFilters").toString());
        // Opening a saved record passes its primary key, 12.
        assertEquals(12, s.get(7).at("/tctsa_report_item_assign/events/0/showForm/pkId").asLong());
        // An action that needs a stored bill asks the user to save it first.
        assertEquals("请先保存单据。", s.get(11).at("/tctsa_report_item_assign/events/0/tip").asText());
        // Checks run per plan: an empty shared-org list is reported with the plan's name in the
        // message.
        assertEquals("方案（西部共享）配置有误，被共享组织为空，请至少选择一个被共享组织。", s.get(12).at("/tctsa_report_item_assign/events/0/errorTip").asText());
        // The same plan is then reported for having no fixed report item.
        assertEquals("方案（西部共享）配置有误，固定填报项为空，请至少选择一条固定填报项。", s.get(15).at("/tctsa_report_item_assign/events/0/errorTip").asText());
        // An unsaved plan delete leaves the stored bill alone; deleting the first of three plans keeps the names.
        assertEquals(3, s.get(23).at("/tctsa_report_item_assign#2/values/planentity").size());
        // After the first of three plans is deleted, the card at index 0 and the planname field
        // both show the former second plan.
        assertEquals("华南共享", s.get(25).at("/tctsa_report_item_assign#2/values/planentity/0/name").asText());
        assertEquals("华南共享", s.get(25).at("/tctsa_report_item_assign#2/values/planname").asText());
        // The licence refusal may sit anywhere in the step's output, so the whole step is searched
        // and printed on failure.
        assertTrue(s.get(28).toString().contains("该组织没有应用许可"), s.get(28).toString());
        // Once the refusal has been handled, the F7 offers org 104 as well.
        assertEquals("[\"(id in [100, 101, 102, 104])\"]", s.get(29).at("/f7/listFilters").toString());
        // A bill without plans selects no plan card, so adding orgs asks for a plan first.
        assertEquals("没有共享方案被选中，请先添加共享方案。", s.get(31).at("/tctsa_report_item_assign#3/events/0/errorTip").asText());
        // The stored bill at step 32 shows the final state after the delete, the disable and the
        // org changes.
        JsonNode bill = s.get(32).at("/rows/0");
        assertEquals(100, bill.get("org").asLong(), "the org is put back");
        JsonNode plans = bill.get("planentity");
        assertEquals(2, plans.size(), "the deleted plan's stored row is gone");
        assertEquals("0", plans.get(0).get("status").asText(), "disabled");
        assertEquals("西部共享", plans.get(1).get("name").asText());
        assertEquals(100, plans.get(1).at("/orgentity/0/orgid").asLong());
        assertEquals(11, plans.get(1).at("/riskentity/0/riskid").asLong());
    }

    @Test
    void taxKanbanDrawsFromFillingsAndChecksRanges() throws Exception {
        List<JsonNode> s = Scenario.lines("reportitems_tax_kanban.json");
        // Opened with the form's defaults: monthly, per org, on the current month (no fillings there yet).
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        assertEquals("{\"period\":\"1\",\"combofield\":\"1\",\"skssqq\":\"" + month + "\",\"skssqz\":\""
                + month.withDayOfMonth(month.lengthOfMonth()) + "\"}", s.get(0).at("/tctsa_tax_kanban/values").toString());
        // With no fillings in the period, the form shows the no-data message instead of charts.
        assertEquals("在当前的筛选条件下，系统暂无统计数据，请返回界面重新筛选。", s.get(0).at("/tctsa_tax_kanban/events/0/message").asText());
        // A start date after the end date is rejected with an error tip.
        assertEquals("分析区间起不能大于分析区间止，请重新选择。", s.get(1).at("/tctsa_tax_kanban/events/0/errorTip").asText());
        JsonNode bar = s.get(2).at("/tctsa_tax_kanban/charts/histogramchartap");
        // The bar chart lists two items, and series 0 holds their amounts in the same order, 5 and
        // 15.
        assertEquals("[\"工会经费\",\"残保金\"]", bar.at("/x/categories").toString());
        assertEquals("[5,15]", bar.at("/series/0/data").toString());
        // Clicking a January bar passes the month's last day as clickEndDate.
        assertEquals("2024-01-31", s.get(3).at("/tctsa_tax_kanban/events/0/showForm/params/clickEndDate").asText());
        JsonNode lines = s.get(4).at("/tctsa_tax_kanban/custom/customcontrolap/data");
        // The line chart gives one point per month; status "1" marks only the third month, March.
        assertEquals("[\"2024-01\",\"2024-02\",\"2024-03\"]", lines.get(0).get("xAxis").toString());
        assertEquals("[5,2,0]", lines.get(0).get("data").toString());
        assertEquals("[\"0\",\"0\",\"1\"]", lines.get(0).get("status").toString());
        // The first line's colour is set as an rgba string.
        assertEquals("rgba(255,169,64,1)", s.get(5).at("/tctsa_tax_kanban/custom/customcontrolap/data/0/itemStyle/color").asText());
        // For February 2024 the end date is the 29th, so month ends are computed rather than fixed
        // at 28.
        assertEquals("2024-02-29", s.get(6).at("/tctsa_tax_kanban/events/0/showForm/params/clickEndDate").asText());
        // The details form draws the clicked period as a single bar of 8.
        assertEquals("[8]", s.get(7).at("/tctsa_kanban_details/charts/histogramchartap/series/0/data").toString());
        // A period whose amount is too small refuses to open the details.
        assertEquals("当前所属期填报金额过小，暂不支持查看明细。", s.get(9).at("/tctsa_tax_kanban/events/0/message").asText());
        assertEquals("[17,8,0]", s.get(10).at("/tctsa_tax_kanban/custom/customcontrolap/data/0/data").toString());
        // A start date that is not the first day of the month is rejected.
        assertEquals("分析区间起只能为选择当前月的月初，请重新选择。", s.get(11).at("/tctsa_tax_kanban/events/0/errorTip").asText());
        assertEquals("[30]", s.get(13).at("/tctsa_tax_kanban/charts/histogramchartap/series/0/data").toString());
        // After a switch to quarterly periods the x axis is labelled by year and quarter.
        assertEquals("[\"2024-Q1\",\"2024-Q2\"]", s.get(14).at("/tctsa_tax_kanban/custom/customcontrolap/data/0/xAxis").toString());
        // The org id is passed as an array of strings, not as a number.
        assertEquals("[\"101\"]", s.get(16).at("/tctsa_tax_kanban/events/0/showForm/params/orgid").toString());
        assertEquals("1", s.get(18).at("/tctsa_tax_kanban/values/period").asText());
    }
}
