/*
 * Runs save, submit, audit and unaudit on sctm_scpo bills and checks the per-row feed list fields
 * that these operations write back. Submit numbers each row's sublistno as billno#000n by row
 * position, sets subliststatus B and fills entrypurorg from the org. Audit sets every row to C,
 * and unaudit returns the rows and the bill to A.
 */
package kd.scmc.sctm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 提交编号投料清单，审核、反审核更新投料清单状态（ScPoOpPlugin）
 */
public class ScPoOpPluginTest {

    private final ScPoFixture data = new ScPoFixture();

    @Test
    public void submitNumbersSubListsExceptNotInputRows() {
        DynamicObject bill = data.bill("PO-1", 3);
        // Row 1 becomes subtype N with no sub entries, the case submit leaves unnumbered.
        bill.getDynamicObjectCollection("billentry").get(1).set("subtype", "N");
        bill.getDynamicObjectCollection("billentry").get(1).set("billentry_sub", null);
        ScPoFixture.run("save", bill);

        assertTrue(ScPoFixture.run("submit", bill).isSuccess());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sctm_scpo");
        // The suffix follows row position, not a count of numbered rows: the third row is #0003
        // even though row 1 got no number.
        String[] expected = {"PO-1#0001", null, "PO-1#0003"};
        for (int i = 0; i < 3; i++) {
            DynamicObject row = saved.getDynamicObjectCollection("billentry").get(i);
            assertEquals(expected[i], row.getString("sublistno"));
            // Status B is expected on every row, including the N row that got no number.
            assertEquals("B", row.getString("subliststatus"));
            assertEquals(data.org.getPkValue(), row.getDynamicObject("entrypurorg").getPkValue());
        }
    }

    @Test
    public void auditAndUnauditSetRowStatus() {
        DynamicObject bill = data.bill("PO-2", 2);
        ScPoFixture.run("submit", bill);

        assertTrue(ScPoFixture.run("audit", bill).isSuccess());
        BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sctm_scpo").getDynamicObjectCollection("billentry")
                .forEach(row -> assertEquals("C", row.getString("subliststatus")));

        assertTrue(ScPoFixture.run("unaudit", bill).isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sctm_scpo");
        // Unaudit resets the bill status as well as each row's status.
        assertEquals("A", saved.getString("billstatus"));
        saved.getDynamicObjectCollection("billentry").forEach(row -> assertEquals("A", row.getString("subliststatus")));
    }
}
