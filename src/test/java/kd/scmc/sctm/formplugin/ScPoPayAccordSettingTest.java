/*
 * Exercises the payaccordsetting operation that flips isallowoverpay on sctm_scpo bills, from the
 * list and from a single bill view. Invoking the operation only raises a confirmation and returns
 * null; the value changes once the test answers Yes. Each flipped bill gets an app log entry, but
 * the IsAllowOverPayChangeEvent carries only the bill with status C and a prepay row. Selections
 * with mixed values, bills that no longer exist, a bill in change, and unsaved or edited bill
 * views are refused with a notification.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.BillView;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 按履约支付（payaccordsetting）：列表与单据界面的确认，操作的变更状态校验、取反保存、日志与事件
 */
public class ScPoPayAccordSettingTest {

    private final ScPoFixture data = new ScPoFixture();

    /** 已保存的订单：状态、按履约支付、变更状态，prepay 时加一行预付款计划 */
    private DynamicObject bill(String no, String status, boolean overPay, String change, boolean prepay) {
        // The pay plan row gets payrate 100; prepay decides whether the bill has an advance
        // payment row, which together with status C decides in the first test whether the bill
        // reaches the event.
        DynamicObject bill = ScPoFixture.set(data.bill(no, 1), "billstatus", status, "isallowoverpay", overPay, "changestatus", change);
        ScPoFixture.set(bill.getDynamicObjectCollection("billentry_pay").addNew(), "payrate", 100, "isprepay", prepay);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static boolean overPay(DynamicObject bill) {
        // Reloads from storage so the check sees the saved value, not the in-memory object the
        // test built.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sctm_scpo").getBoolean("isallowoverpay");
    }

    private static String logs() {
        // Logs are joined as name:description with | between entries, so a whole sequence is
        // compared as one string.
        return Store.LOGS.stream().map(log -> ((AppLogInfo) log).getOpName() + ":" + ((AppLogInfo) log).getOpDescription())
                .collect(Collectors.joining("|"));
    }

    private ListView list(DynamicObject... bills) {
        ListView view = ListView.open("sctm_scpo");
        for (DynamicObject bill : bills) {
            // Only the bill key is selected, with no entry row.
            view.select(bill.getPkValue(), null);
        }
        return view;
    }

    @Test
    public void listConfirmsThenFlipsLogsAndTriggersEventForAuditedPrepayBills() {
        DynamicObject a = bill("PO-A", "C", false, "A", true);
        DynamicObject b = bill("PO-B", "C", false, "A", false);
        DynamicObject c = bill("PO-C", "B", false, "A", true);
        ListView view = list(a, b, c);

        // A null result means the operation stopped at the confirmation; the next checks show
        // nothing is saved before the answer.
        assertNull(view.invokeOperation("payaccordsetting"));
        assertTrue(view.notifications.get(0).contains("将由“否”更改为“是”"));
        assertFalse(overPay(a));
        view.answer(MessageBoxResult.Yes);

        assertTrue(overPay(a) && overPay(b) && overPay(c));
        assertEquals("按履约支付:编号PO-A，按履约支付由“否”更改为“是”。|按履约支付:编号PO-B，按履约支付由“否”更改为“是”。"
                + "|按履约支付:编号PO-C，按履约支付由“否”更改为“是”。", logs());
        // All three bills flip, but only PO-A, with status C and a prepay row, is in the event:
        // PO-B lacks the prepay row and PO-C has status B.
        assertEquals(1, Store.EVENTS.size());
        assertEquals("IsAllowOverPayChangeEvent", Store.EVENTS.get(0)[0]);
        // The payload holds the bill ids as a JSON array inside a string and the new value as the
        // text true.
        assertEquals("{\"entityno\":\"sctm_scpo\",\"billids\":\"[" + a.getPkValue() + "]\",\"isallowoverpay\":\"true\"}",
                Store.EVENTS.get(0)[1]);
        // 不触发事件的单据仍是成功的单据
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue(), c.getPkValue()),
                ScPoFixture.run("payaccordsetting", a, b, c).getSuccessPkIds());
    }

    @Test
    public void listRefusesMixedValuesAndVanishedBills() {
        DynamicObject a = bill("PO-A", "C", true, "A", true);
        DynamicObject b = bill("PO-B", "C", false, "A", true);
        ListView mixed = list(a, b);
        // PO-A is true and PO-B is false, so no confirmation is raised and no callback id is left.
        assertNull(mixed.invokeOperation("payaccordsetting"));
        assertEquals("所选单据“按履约支付”值不一致，请重新选择。", mixed.notifications.get(0));
        assertNull(mixed.getConfirmCallBackId());

        ListView vanished = list(a);
        // Key 999 was never saved, so the selection contains a bill that does not load.
        vanished.select(999L, null);
        assertNull(vanished.invokeOperation("payaccordsetting"));
        assertEquals("数据已不存在，请刷新页面。", vanished.notifications.get(0));
        assertNull(vanished.getConfirmCallBackId());
        // Neither refusal changed PO-A or wrote a log.
        assertTrue(overPay(a));
        assertTrue(Store.LOGS.isEmpty());
    }

    @Test
    public void billInChangeIsRefusedOthersFlipFromFirstValue() {
        DynamicObject a = bill("PO-A", "C", true, "B", true);
        DynamicObject b = bill("PO-B", "C", true, "A", true);
        ListView view = list(a, b);
        // The confirmation text follows the first selected bill, PO-A, going from yes to no.
        view.invokeOperation("payaccordsetting");
        assertTrue(view.notifications.get(0).contains("将由“是”更改为“否”"));
        view.answer(MessageBoxResult.Yes);

        // PO-A has changestatus B and is refused after the Yes, while PO-B still flips and is the
        // only bill logged and sent in the event.
        assertTrue(view.notifications.contains("请选择变更状态不等于变更中的数据。"));
        assertTrue(overPay(a));
        assertFalse(overPay(b));
        assertEquals("按履约支付:编号PO-B，按履约支付由“是”更改为“否”。", logs());
        assertEquals("{\"entityno\":\"sctm_scpo\",\"billids\":\"[" + b.getPkValue() + "]\",\"isallowoverpay\":\"false\"}",
                Store.EVENTS.get(0)[1]);
    }

    @Test
    public void billViewConfirmsSavedUnchangedBillAndRefreshes() {
        DynamicObject a = bill("PO-A", "C", true, "A", true);
        BillView view = BillView.open("sctm_scpo", a.getPkValue());
        assertNull(view.invokeOperation("payaccordsetting"));
        assertEquals("PO-A单据“按履约支付”将由“是”更改为“否”，严格控制“付款金额”不允许超过单据“价税合计”，是否继续？", view.notifications.get(0));
        view.answer(MessageBoxResult.Yes);
        assertFalse(overPay(a));
        // After saving, the open view's model holds the stored value.
        assertEquals(Boolean.FALSE, view.getModel().getValue("isallowoverpay"));
        assertEquals(1, Store.LOGS.size());

        // A new, never-saved bill and a saved bill with an unsaved edit both get the
        // save-or-refresh message instead of a confirmation.
        BillView unsaved = BillView.create("sctm_scpo");
        assertNull(unsaved.invokeOperation("payaccordsetting"));
        BillView changed = BillView.open("sctm_scpo", a.getPkValue());
        changed.getModel().setValue("billno", "PO-X");
        assertNull(changed.invokeOperation("payaccordsetting"));
        assertEquals("请保存或刷新单据。", unsaved.notifications.get(0));
        assertEquals("请保存或刷新单据。", changed.notifications.get(0));
        assertNull(changed.getConfirmCallBackId());
        assertFalse(overPay(a));
    }
}
