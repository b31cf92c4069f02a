/*
 * Runs the board example scenarios and checks what they print, line by line, with each line index
 * matching the step it came from. Each check searches a line for JSON fragments instead of
 * comparing the whole line, so field order elsewhere in the output does not matter. Dates that
 * depend on today are computed at run time, and the rest come from the fixed data file. Doubly
 * escaped quotes match JSON that is itself embedded as a string value, such as cached ranking
 * entries.
 */
package kd.taxc.tctsa.formplugin.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Scenario;

/** The board jobs run through the examples examples/board_*.json (data: examples/data/board.json). */
class BoardJobsTest {

    /**
     * The prefix printed when the card grid is refreshed; it is left unclosed so that any
     * arguments after it still match.
     */
    private static final String TRIGGER = "{\"invoke\":{\"key\":\"gridcontainerap\",\"method\":\"trigger\"";

    /**
     * Each fragment is checked on its own, so the failure message names the exact piece that is
     * missing.
     */
    private static void has(String line, String... parts) {
        for (String p : parts) {
            assertTrue(line.contains(p), p + " not in " + line);
        }
    }

    @Test
    void boardHomeOpensAsCockpitOrWithRankCardParams() throws Exception {
        String[] s = Scenario.run("board_home_open.json").split("\n");
        LocalDate today = LocalDate.now();
        // lengthOfMonth gives the real last day of the month, 28 or 29 in February, so the
        // expected end date follows leap years.
        String start = today.withDayOfYear(1).toString(), end = today.withDayOfMonth(today.lengthOfMonth()).toString();
        // Cockpit: this year up to the end of this month, every selector hidden.
        has(s[0], "\"startdate\":\"" + start + "\",\"enddate\":\"" + end + "\"",
                "\"visible\":{\"taxcarea\":false,\"hangye\":false,\"taxcbiz\":false}");
        assertFalse(s[0].contains("error"), s[0]);
        // Industry board: baseid 31 plus its child industries 32, 33; only the industry selector shows.
        has(s[1], "\"startdate\":\"2024-01-01\",\"enddate\":\"2024-03-31\",\"hangye\":[31,32,33],\"taxtype\":[1,3]",
                "\"visible\":{\"hangye\":true,\"taxcarea\":false,\"taxcbiz\":false}");
        has(s[2], "\"taxcarea\":[11]", "\"visible\":{\"taxcarea\":true,");
        // A missing end date falls back to the end of this month.
        has(s[3], "\"startdate\":\"2024-02-01\",\"enddate\":\"" + end + "\",\"taxcbiz\":[21],\"taxtype\":[1]",
                "\"visible\":{\"taxcbiz\":true,");
        // Without a type: the default range, no failure.
        has(s[4], "\"startdate\":\"" + start + "\"");
        assertFalse(s[4].contains("error"), s[4]);
    }

    @Test
    void filterChangeChecksMonthsAndRestoresValues() throws Exception {
        String[] s = Scenario.run("board_filter.json").split("\n");
        String tip = "{\"tip\":\"月份选择不符合要求，开始月份不能大于结束月份。\"}";
        // Start month after end month (and end before start): tip, old value back, so no value change.
        has(s[1], tip);
        has(s[2], tip);
        // None of the rejected changes may print values; a values entry would mean the old value
        // was not put back.
        assertFalse(s[1].contains("values") || s[2].contains("values") || s[3].contains("values"), s[1] + s[2] + s[3]);
        // A valid change (same month, later day) caches the dates and refreshes the card grid.
        has(s[4], "\"values\":{\"startdate\":\"2024-03-20\"}", "\"cache\":{\"startdate\":\"2024-03-20\"}", TRIGGER);
        // A valid end date change shows in the cache and triggers the grid as well.
        has(s[5], "\"cache\":{\"enddate\":\"2024-06-30\"}", TRIGGER);
        has(s[6], "\"values\":{\"taxtype\":[1]}", TRIGGER);
    }

    @Test
    void refreshTriggersTheCardGrid() throws Exception {
        String[] s = Scenario.run("board_refresh.json").split("\n");
        // Both dates are set on opening (the form's default values, then the params), so no error.
        assertFalse(s[0].contains("error"), s[0]);
        has(s[1], TRIGGER);
        has(s[2], TRIGGER);
    }

    @Test
    void rankCardTotalsPerAreaIndustrySegment() throws Exception {
        String[] s = Scenario.run("board_rankcard.json").split("\n");
        // Cockpit, Jan-Mar 2024: org 104 has no tax main row and 5005 is in June, so both are left out.
        has(s[0], "\"listboxap\":{\"5\":\"区域排名\",\"4\":\"行业排名\",\"6\":\"板块排名\"}",
                "{\\\"name\\\":\\\"华东区域\\\",\\\"total\\\":250000,\\\"pkids\\\":[5001,5002,5003]}",
                "\"categories\":[\"华南区域\",\"华东区域\"]},\"series\":[{\"name\":\"万元\",\"data\":[3,25]}]");
        // The industry and segment rankings follow the same rule: 30000, 80000 and 170000 give 3,
        // 8 and 17.
        has(s[1], "\"categories\":[\"电子设备制造业\",\"零售业\",\"汽车制造业\"]},\"series\":[{\"name\":\"万元\",\"data\":[3,8,17]}]");
        has(s[2], "\"categories\":[\"服务板块\",\"制造板块\"]},\"series\":[{\"name\":\"万元\",\"data\":[8,20]}]");
        // Card under a real area board with tax type 1 only.
        has(s[4], "\"listboxap\":{\"1\":\"区域排名\"}", "\"series\":[{\"name\":\"万元\",\"data\":[3,20]}]",
                "\\\"total\\\":200000,\\\"pkids\\\":[5001,5003]");
        // Industry board (industries 31-33 chosen) and segment board (segment 22 chosen).
        has(s[6], "\"categories\":[\"电子设备制造业\",\"汽车制造业\"]},\"series\":[{\"name\":\"万元\",\"data\":[3,17]}]");
        // Picking the industry ranking again redraws the same single series: the chart does not change.
        assertEquals("{\"step\":7,\"do\":\"listbox\"}", s[7]);
        // With segment 22 chosen, only that segment's bar remains.
        has(s[8], "\"categories\":[\"服务板块\"]},\"series\":[{\"name\":\"万元\",\"data\":[8]}]");
    }

    @Test
    void rankCardBarClickOpensBoardOrDetail() throws Exception {
        String[] s = Scenario.run("board_rankcard_click.json").split("\n");
        // A click that opens nothing prints no events.
        assertFalse(s[1].contains("events"), s[1]);
        // Each ranking bar opens the board of its own kind, with the clicked id as baseid and the
        // type code of that board.
        has(s[3], "\"formId\":\"tctsa_board_home\",\"caption\":\"行业分析\"", "\"baseid\":32", "\"type\":\"2\"", "\"taxtype\":[1,3]");
        has(s[5], "\"caption\":\"板块分析\"", "\"baseid\":22", "\"type\":\"3\"");
        has(s[7], "\"caption\":\"区域分析\"", "\"baseid\":11", "\"type\":\"1\"", "\"startdate\":\"2024-01-01\"");
        // The opened area board and its card, whose bar opens the detail report with the records.
        has(s[8], "\"taxcarea\":[11],\"taxtype\":[1,3]");
        // The bar on the opened area board sends the pkids cached for that area as ids to the
        // detail report.
        has(s[10], "{\"formId\":\"tctsa_statistics_detail\",\"params\":{\"ids\":[5001,5002,5003]}");
        // A bar that matches no cached entry opens nothing.
        assertEquals("{\"step\":11,\"do\":\"chartClick\"}", s[11]);
    }

    @Test
    void cityAreaCardBarAndPieOpenDetail() throws Exception {
        String[] s = Scenario.run("board_cityareacard.json").split("\n");
        // Pie labels carry each share of the total: 25 of 28 is 89.29% and 3 of 28 is 10.71%.
        has(s[0], "\"piechartap\":{\"series\":[{\"name\":\"万元\",\"data\":{\"华东区域 89.29%\":25,\"华南区域 10.71%\":3}}]}");
        has(s[2], "\"ids\":[5001,5002,5003]");
        has(s[3], "\"ids\":[5004]");
        // Industry board, Jan-Jun, tax type 3 only.
        has(s[4], "\"categories\":[\"零售业\",\"电子设备制造业\",\"汽车制造业\"]},\"series\":[{\"name\":\"万元\",\"data\":[0,4.5,5]}]");
        // Picking it again redraws the same single series: the chart does not change.
        assertEquals("{\"step\":5,\"do\":\"listbox\"}", s[5]);
        has(s[6], "\"ids\":[5005]");
        has(s[9], "\"ids\":[5001,5002,5004]");
        // Empty period: charts hidden.
        has(s[10], "\"histogramchartap\":false");
        // A pie label whose name has a space matches no entry: nothing opens, nothing fails.
        assertEquals("{\"step\":12,\"do\":\"chartClick\"}", s[12]);
    }

    @Test
    void queryMoreDrawsFullRanking() throws Exception {
        String[] s = Scenario.run("board_querymore.json").split("\n");
        // The more-query form receives the same ranking as the card, including its raw total of
        // 170000.
        has(s[2], "\"formId\":\"tctsa_board_querymore\",\"caption\":\"行业排名\"", "\\\"total\\\":170000");
        has(s[3], "\"categories\":[\"电子设备制造业\",\"零售业\",\"汽车制造业\"]},\"series\":[{\"name\":\"万元\",\"data\":[3,8,17]}]");
        has(s[5], "\"formId\":\"tctsa_board_querymore\",\"caption\":\"区域排名\"");
        // Switching to the area ranking redraws the same two bars the rank card showed.
        has(s[6], "\"categories\":[\"华南区域\",\"华东区域\"]},\"series\":[{\"name\":\"万元\",\"data\":[3,25]}]");
    }
}
