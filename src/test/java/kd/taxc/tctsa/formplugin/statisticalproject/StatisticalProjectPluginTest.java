/*
 * The test runs one scenario through Scenario.run, splits the output into one line per step, and
 * checks each line by substring with contains. A check therefore depends on the exact key order
 * and spacing of the printed JSON, and any failure prints the whole step.
 */
package kd.taxc.tctsa.formplugin.statisticalproject;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Scenario;

class StatisticalProjectPluginTest {

    @Test
    void projectWithChildIsLockedAndF7ListsAreLimited() throws Exception {
        String[] steps = Scenario.run("statistic_project.json").split("\n");
        // Project 201 has a child: taxation system and tax category are locked; 203 has none.
        assertTrue(steps[0].contains("\"enable\":{\"taxationsysid\":false,\"taxcategoryid\":false}"), steps[0]);
        // Steps 3 and 4 print no "enable" key at all, so nothing is locked for project 203.
        assertTrue(!steps[3].contains("\"enable\"") && !steps[4].contains("\"enable\""), steps[3] + steps[4]);
        // The first F7 is limited to taxation system 1.
        assertTrue(steps[1].contains("\"customFilters\":[\"(taxationsysid = 1)\"]"), steps[1]);
        // The parent F7 adds the tax category filter after the taxation system filter, in this
        // order.
        assertTrue(steps[2].contains("\"customFilters\":[\"(taxationsysid = 1)\",\"(taxcategoryid = 1)\"]"), steps[2]);
        // Without a tax category the parent F7 gets no filter and the error tip.
        assertTrue(steps[5].contains("\"customFilters\":[]") && steps[5].contains("请先填写税种。"), steps[5]);
        // A new project with neither field set: no exception; the parent F7 asks for the tax category.
        assertTrue(steps[7].contains("\"customFilters\":[]") && !steps[7].contains("error"), steps[7]);
        // The same empty filter and tip appear for the new project.
        assertTrue(steps[8].contains("\"customFilters\":[]") && steps[8].contains("请先填写税种。"), steps[8]);
        // A tax category without a taxation system limits the parent by the tax category alone.
        assertTrue(steps[10].contains("\"customFilters\":[\"(taxcategoryid = 1)\"]") && !steps[10].contains("error"), steps[10]);
    }
}
