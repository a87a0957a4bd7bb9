/*
 * Covers subdeliver, which pushes feed rows of audited sctm_scpo bills into
 * im_osmaterialreqoutbill documents, and showsublist, which opens a query form given the ids of
 * feed rows and out bills. Each test builds audited bills through audited, invokes the operations
 * from a ListView or BillView, and then inspects Store for created out bills and links. From a
 * list, a bill key alone takes the whole bill and a row id narrows it to that row; in the delivery
 * test, a bill view with no selection pushes every row. Rows of subtype N have no sub entries, so
 * they give nothing to push or show.
 */
package kd.scmc.sctm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.BillView;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.scmc.sctm.ScPoFixture;

/**
 * 发料（subdeliver）与查看委外投料（showsublist），从列表与单据界面发起
 */
public class ScPoSubDeliverTest {

    /**
     * Entity id of the out bill, used to read created bills from Store and to check shown forms
     * and links.
     */
    private static final String OUT = "im_osmaterialreqoutbill";
    private final ScPoFixture data = new ScPoFixture();

    /** 已审核的订单；subTypes 为各行投料方式，N 行无发料明细 */
    private DynamicObject audited(String billNo, String... subTypes) {
        DynamicObject bill = data.bill(billNo, subTypes.length);
        for (int i = 0; i < subTypes.length; i++) {
            DynamicObject row = rows(bill).get(i);
            row.set("subtype", subTypes[i]);
            if ("N".equals(subTypes[i])) {
                // N rows drop their sub entries entirely, so the forEach below finds nothing to
                // fill for them.
                row.set("billentry_sub", null);
            }
            // Each sub entry gets its delivery org and owner set to the fixture org; the out bill
            // lines are checked against these values later.
            row.getDynamicObjectCollection("billentry_sub").forEach(sub -> ScPoFixture.set(sub, "subdeliverorg", data.org,
                    "subownertype", "bos_org", "subowner", data.org));
        }
        ScPoFixture.run("submit", bill);
        // The audit result is asserted so that a failed setup shows up here rather than in a later
        // delivery check.
        assertTrue(ScPoFixture.run("audit", bill).isSuccess());
        return bill;
    }

    private static DynamicObjectCollection rows(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry");
    }

    private static Object rowId(DynamicObject bill, int i) {
        return rows(bill).get(i).getPkValue();
    }

    private static List<Object> outIds() {
        List<Object> ids = new ArrayList<>();
        // Ids come in Store order; tests index into this list on the assumption that newer out
        // bills come after older ones.
        Store.all(OUT).forEach(out -> ids.add(out.getPkValue()));
        return ids;
    }

    @Test
    public void listDeliversWholeBillOrSelectedRow() {
        DynamicObject bill = audited("PO-1", "M", "M");
        ListView list = ListView.open("sctm_scpo");
        list.select(bill.getPkValue(), null);
        assertTrue(list.invokeOperation("subdeliver").isSuccess());
        // Two M rows give two out bills from one whole-bill delivery.
        assertEquals(2, outIds().size());
        // Several created bills are shown as a filtered list; the filter value is compared as a
        // set, so order does not matter.
        ListShowParameter shown = (ListShowParameter) list.shownForms.get(0);
        assertEquals(OUT, shown.getBillFormId());
        assertEquals(new HashSet<>(outIds()), new HashSet<>((List<?>) shown.getListFilterParameter().getQFilters().get(0).getValue()));
        DynamicObject out = Store.all(OUT).iterator().next();
        assertEquals(data.supplier.getPkValue(), out.getDynamicObject("supplier").getPkValue());
        // The first out bill carries the feed list number PO-1#0001 that submit gave row 1.
        assertEquals("PO-1#0001", out.getString("sublistno"));
        DynamicObject line = out.getDynamicObjectCollection("billentry").get(0);
        assertEquals(data.component.getPkValue(), line.getDynamicObject("material").getPkValue());
        assertEquals(data.kg.getPkValue(), line.getDynamicObject("unit").getPkValue());
        // compareTo ignores scale, so 10 and 10.00 both match.
        assertEquals(0, line.getBigDecimal("qty").compareTo(java.math.BigDecimal.TEN));
        assertEquals(data.org.getPkValue(), line.getDynamicObject("org").getPkValue());
        assertEquals(data.org.getPkValue(), line.getDynamicObject("owner").getPkValue());

        ListView rowList = ListView.open("sctm_scpo");
        rowList.select(bill.getPkValue(), rowId(bill, 1));
        assertTrue(rowList.invokeOperation("subdeliver").isSuccess());
        // The whole-bill run stored two out bills, so the bill from the row delivery is at index
        // 2.
        Object newId = outIds().get(2);
        // A single created bill opens directly in edit status instead of in a list.
        BillShowParameter form = (BillShowParameter) rowList.shownForms.get(0);
        assertEquals(OUT, form.getFormId());
        assertEquals(newId, form.getPkId());
        assertEquals(OperationStatus.EDIT, form.getStatus());
        // The third link joins the selected feed row, recorded as sctm_scposublist, to the new out
        // bill.
        assertTrue(Arrays.equals(new Object[]{"sctm_scposublist", rowId(bill, 1), OUT, newId}, Store.LINKS.get(2)));
    }

    @Test
    public void billDeliveryReportsFailedRowAndPushesAllRowsWhenNoneSelected() {
        DynamicObject bill = audited("PO-2", "M", "N");
        BillView view = BillView.open("sctm_scpo", bill.getPkValue());
        // Index 1 is the N row, which has no sub entries.
        view.selectRows("billentry", 1);
        OperationResult failed = view.invokeOperation("subdeliver");
        assertFalse(failed.isSuccess());
        // The message counts rows from 1, so index 1 is reported as row 2, and nothing is created
        // or shown.
        assertEquals(Collections.singletonList("物料明细第2行，源单没有可下推的分录行。"), ScPoFixture.messages(failed));
        assertTrue(outIds().isEmpty() && view.shownForms.isEmpty());

        BillView all = BillView.open("sctm_scpo", bill.getPkValue());
        // With no row selected all rows are pushed, and only the M row yields an out bill.
        assertTrue(all.invokeOperation("subdeliver").isSuccess());
        assertEquals(1, outIds().size());
        assertEquals(outIds().get(0), ((BillShowParameter) all.shownForms.get(0)).getPkId());
    }

    @Test
    public void noEnabledRuleRefusesEveryBill() throws Exception {
        Path rules = Paths.get(getClass().getResource("/metadata/convertrules.json").toURI());
        byte[] kept = Files.readAllBytes(rules);
        // Each "enabled": true in the rules file on the classpath becomes false; the finally block
        // writes the original bytes back even when an assertion fails.
        Files.write(rules, new String(kept, "UTF-8").replace("\"enabled\": true", "\"enabled\": false").getBytes("UTF-8"));
        try {
            ListView list = ListView.open("sctm_scpo");
            list.select(audited("PO-3", "M").getPkValue(), null);
            list.select(audited("PO-4", "M").getPkValue(), null);
            OperationResult result = list.invokeOperation("subdeliver");
            assertFalse(result.isSuccess());
            // One message per selected bill, so both bills are refused.
            assertEquals(Arrays.asList("未找到转换规则。", "未找到转换规则。"), ScPoFixture.messages(result));
            assertTrue(outIds().isEmpty() && list.shownForms.isEmpty());
        } finally {
            Files.write(rules, kept);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<Long>> trackDown(List<FormShowParameter> shownForms) {
        FormShowParameter shown = shownForms.get(0);
        assertEquals("委外采购订单发料查询", shown.getCaption());
        // The ids are keyed by entity: sctm_scposublist for feed rows and the out bill entity for
        // delivered documents.
        return (Map<String, List<Long>>) shown.getCustomParam("billids");
    }

    @Test
    public void billTrackDownShowsAuditedInputRowsAndTheirBills() {
        DynamicObject bill = audited("PO-5", "M", "N", "M");
        BillView deliver = BillView.open("sctm_scpo", bill.getPkValue());
        deliver.selectRows("billentry", 2);
        // Only the third row is delivered, which gives one out bill for the query to find.
        deliver.invokeOperation("subdeliver");

        BillView view = BillView.open("sctm_scpo", bill.getPkValue());
        assertTrue(view.invokeOperation("showsublist").isSuccess());
        Map<String, List<Long>> billIds = trackDown(view.shownForms);
        // Rows 0 and 2 are the M rows; the N row at index 1 is left out.
        assertEquals(Arrays.asList(rowId(bill, 0), rowId(bill, 2)), billIds.get("sctm_scposublist"));
        assertEquals(outIds(), new ArrayList<Object>(billIds.get(OUT)));

        DynamicObject saved = data.bill("PO-6", 1);
        ScPoFixture.run("save", saved);
        BillView unaudited = BillView.open("sctm_scpo", saved.getPkValue());
        // A saved but unaudited bill and an audited bill with only N rows both report no related
        // data and open nothing.
        assertNull(unaudited.invokeOperation("showsublist"));
        BillView allN = BillView.open("sctm_scpo", audited("PO-7", "N").getPkValue());
        assertNull(allN.invokeOperation("showsublist"));
        assertEquals(Arrays.asList("没有关联数据。"), unaudited.notifications);
        assertEquals(unaudited.notifications, allN.notifications);
    }

    @Test
    public void listTrackDownTakesSelectedRowsOrAuditedInputRowsOfBills() {
        DynamicObject bill = audited("PO-8", "M", "N", "M");
        DynamicObject saved = data.bill("PO-9", 1);
        ScPoFixture.run("save", saved);

        ListView list = ListView.open("sctm_scpo");
        list.select(bill.getPkValue(), null);
        list.select(saved.getPkValue(), null);
        assertTrue(list.invokeOperation("showsublist").isSuccess());
        // The unaudited PO-9 adds no rows, so only PO-8's M rows appear.
        assertEquals(Arrays.asList(rowId(bill, 0), rowId(bill, 2)), trackDown(list.shownForms).get("sctm_scposublist"));
        // Nothing was delivered in this test, so the out bill key is absent rather than mapped to
        // an empty list.
        assertTrue(trackDown(list.shownForms).get(OUT) == null);

        ListView rowList = ListView.open("sctm_scpo");
        rowList.select(bill.getPkValue(), rowId(bill, 2));
        rowList.invokeOperation("showsublist");
        // With a row id given, only that row is taken.
        assertEquals(Collections.singletonList(rowId(bill, 2)), trackDown(rowList.shownForms).get("sctm_scposublist"));

        ListView none = ListView.open("sctm_scpo");
        // Row 1 is the N row and PO-9 is unaudited, so the selection holds nothing to show.
        none.select(bill.getPkValue(), rowId(bill, 1));
        none.select(saved.getPkValue(), null);
        assertNull(none.invokeOperation("showsublist"));
        assertEquals(Arrays.asList("没有关联数据。"), none.notifications);
    }
}
