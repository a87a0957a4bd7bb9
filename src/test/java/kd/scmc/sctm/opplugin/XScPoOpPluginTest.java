/*
 * Runs bizvalid on sctm_xscpo change bills built from saved sctm_scpo orders, then reloads the
 * order to check what was written back and reads Store.EVENTS for raised events. source saves an
 * order with a prepay pay row at index 0 and a normal one at index 1. change copies the shared
 * fields and rebuilds each pay row with a link to its source row. bizValid saves before operating,
 * so any edit made after change reaches the operation.
 */
package kd.scmc.sctm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 变更单生效（bizvalid）：XScPoPreRateChangeValidator 与 XScPoOpPlugin
 */
public class XScPoOpPluginTest {

    private final ScPoFixture data = new ScPoFixture();

    /** 已审核的订单：价税合计 50、已付 paid（0 时从未写入），预付行 30%/15 与普通行 70%/35，发料明细已发 4 */
    private DynamicObject source(String no, int paid, boolean overPay) {
        DynamicObject bill = ScPoFixture.set(data.bill(no, 1), "billstatus", "C", "totalallamount", 50, "isallowoverpay", overPay);
        if (paid > 0) {
            bill.set("paidallamount", paid);
        }
        // Issued qty 4 on the first sub row of the first material row; the first test expects it
        // back as subdelgroupqty on the reloaded order.
        bill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("billentry_sub").get(0).set("subdelbaseqty", 4);
        // Row order matters: pay(bill, 0) is this prepay row and pay(bill, 1) the normal row added
        // next.
        ScPoFixture.set(bill.getDynamicObjectCollection("billentry_pay").addNew(), "payrate", 30, "payamount", 15, "isprepay", true);
        ScPoFixture.set(bill.getDynamicObjectCollection("billentry_pay").addNew(), "payrate", 70, "payamount", 35);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** 由源单生成的变更单 */
    private static DynamicObject change(DynamicObject src) {
        // X- plus the order number, the form the second test looks for in its messages, e.g.
        // X-PO-A.
        DynamicObject x = ScPoFixture.create("sctm_xscpo", "sourcebillentity", "sctm_scpo", "sourcebillid", src.getPkValue(),
                "changebillno", "X-" + src.getString("billno"));
        // Copies each field the change type defines that src also holds; a field only one side
        // knows is skipped.
        x.getDataEntityType().getFields().keySet().stream().filter(src::containsProperty)
                .forEach(k -> x.set(k, src.get(k)));
        // Pay rows are rebuilt rather than copied so that each one carries payentrysrcid, the key
        // of its source row; the second test sets it to 999 to break the link.
        for (DynamicObject row : src.getDynamicObjectCollection("billentry_pay")) {
            ScPoFixture.set(x.getDynamicObjectCollection("billentry_pay").addNew(), "payrate", row.get("payrate"),
                    "payamount", row.get("payamount"), "isprepay", row.get("isprepay"), "payentrysrcid", row.getPkValue());
        }
        return x;
    }

    private static DynamicObject pay(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("billentry_pay").get(row);
    }

    private static OperationResult bizValid(DynamicObject... bills) {
        SaveServiceHelper.save(bills);
        return OperationServiceHelper.executeOperate("bizvalid", "sctm_xscpo", bills, OperateOption.create());
    }

    /**
     * The order is unpaid and does not allow overpay; the total is raised to 60 and the prepay row
     * to 40% / 20. Expected: the order stays C with these values, the normal row stays 35, and one
     * PrePayAmountChangeEvent names the order.
     */
    @Test
    public void bizValidAppliesChangeToSourceAndTriggersEvent() {
        DynamicObject src = source("PO-1", 0, false);
        DynamicObject x = change(src);
        ScPoFixture.set(x, "totalallamount", 60);
        ScPoFixture.set(pay(x, 0), "payrate", 40, "payamount", 20);

        assertTrue(bizValid(x).isSuccess());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(src.getPkValue(), "sctm_scpo");
        assertEquals("C", saved.getString("billstatus"));
        assertEquals(0, new BigDecimal(60).compareTo(saved.getBigDecimal("totalallamount")));
        assertEquals(0, new BigDecimal(40).compareTo(pay(saved, 0).getBigDecimal("payrate")));
        assertEquals(0, new BigDecimal(20).compareTo(pay(saved, 0).getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal(35).compareTo(pay(saved, 1).getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal(4).compareTo(saved.getDynamicObjectCollection("billentry").get(0).getBigDecimal("subdelgroupqty")));
        assertEquals(1, Store.EVENTS.size());
        assertEquals("PrePayAmountChangeEvent", Store.EVENTS.get(0)[0]);
        assertTrue(Store.EVENTS.get(0)[1].contains("\"entityno\":\"sctm_scpo\"") && Store.EVENTS.get(0)[1].contains("[" + src.getPkValue() + "]"));
    }

    /**
     * Each order has paid 50, equal to its total, so the total-not-above-paid refusal applies. A
     * adds an unlinked prepay row, B links the prepay row to no source row, C marks the normal row
     * prepay, D moves the prepay rate from 30 to 40, and E only cuts the normal amount from 35 to
     * 30.
     */
    @Test
    public void prepayRateCannotChangeWhenTotalNotAbovePaid() {
        DynamicObject newRow = change(source("PO-A", 50, false));
        ScPoFixture.set(newRow.getDynamicObjectCollection("billentry_pay").addNew(), "payrate", 0, "payamount", 0, "isprepay", true);
        DynamicObject unknown = change(source("PO-B", 50, false));
        pay(unknown, 0).set("payentrysrcid", 999L);
        DynamicObject notPrepay = change(source("PO-C", 50, false));
        pay(notPrepay, 1).set("isprepay", true);
        DynamicObject otherRate = change(source("PO-D", 50, false));
        ScPoFixture.set(pay(otherRate, 0), "payrate", 40, "payamount", 20);
        DynamicObject unchanged = change(source("PO-E", 50, false));
        ScPoFixture.set(pay(unchanged, 1), "payamount", 30);

        // All five go in one call, so each refused bill must give its own message, in order A to
        // D.
        OperationResult result = bizValid(newRow, unknown, notPrepay, otherRate, unchanged);

        assertEquals(4, result.getMessages().size());
        String[] nos = {"X-PO-A", "X-PO-B", "X-PO-C", "X-PO-D"};
        for (int i = 0; i < 4; i++) {
            assertTrue(ScPoFixture.messages(result).get(i).contains("单据编号" + nos[i] + "价税合计小于等于订单已付金额"));
        }
        // Only E passes: an amount change on a row that is not prepay is not refused, even though
        // paid equals the total.
        assertEquals(Collections.singletonList(unchanged.getPkValue()), result.getSuccessPkIds());
        DynamicObject src = BusinessDataServiceHelper.loadSingle(otherRate.get("sourcebillid"), "sctm_scpo");
        // D was refused, so its order keeps prepay rate 30.
        assertEquals(0, new BigDecimal(30).compareTo(pay(src, 0).getBigDecimal("payrate")));
        assertTrue(Store.EVENTS.isEmpty());
    }

    /**
     * The order allows overpay: the new prepay amount 20 is still written back, but no event may
     * follow.
     */
    @Test
    public void sourceOnOverPayTriggersNoEvent() {
        DynamicObject src = source("PO-O", 0, true);
        DynamicObject x = change(src);
        pay(x, 0).set("payamount", 20);

        assertTrue(bizValid(x).isSuccess());

        assertEquals(0, new BigDecimal(20).compareTo(pay(BusinessDataServiceHelper.loadSingle(src.getPkValue(), "sctm_scpo"), 0).getBigDecimal("payamount")));
        assertTrue(Store.EVENTS.isEmpty());
    }
}
