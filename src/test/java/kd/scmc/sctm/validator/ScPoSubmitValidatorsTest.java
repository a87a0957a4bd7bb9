/*
 * Runs submit and audit on bills from ScPoFixture and checks, rule by rule, the exact refusal or
 * warning texts and which bills pass. Each test first shows a refused state. It then edits the
 * bill, or saves changed base data through store, and reruns the same operation to show the pass.
 * assertRefused requires failure and messages equal, in order, to the ones given.
 */
package kd.scmc.sctm.validator;

import static java.util.Arrays.asList;
import static kd.scmc.sctm.ScPoFixture.messages;
import static kd.scmc.sctm.ScPoFixture.run;
import static kd.scmc.sctm.ScPoFixture.save;
import static kd.scmc.sctm.ScPoFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 提交、审核时的校验器：BOM、结算组织、发料明细、超额付款、货源控制与采购批量、发票类别应用领域
 */
public class ScPoSubmitValidatorsTest {

    /**
     * One day in milliseconds, 24 × 3600 × 1000; source-list dates are set one day either side of
     * now.
     */
    private static final long DAY = 86400000L;
    private final ScPoFixture data = new ScPoFixture();

    private static DynamicObject row(DynamicObject bill, int i) {
        return bill.getDynamicObjectCollection("billentry").get(i);
    }

    private static void store(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    private static void assertRefused(OperationResult result, String... expected) {
        assertFalse(result.isSuccess());
        assertEquals(asList(expected), messages(result));
    }

    /**
     * Message rows count from 1. Row 1 is BOM input without a BOM, and row 2 has a BOM under its
     * default input type, named manual in the message. Row 3 is BOM input without one but is
     * marked C, and row 4 is no-input with a BOM. Only rows 1, 2 and 4 are named, so rows marked C
     * are skipped.
     */
    @Test
    public void bomRuleOnSubmitAndComplianceOnAudit() {
        DynamicObject bom = save("bd_scbom", "number", "BOM1", "material", data.component);
        DynamicObject bill = data.bill("PO-1", 4);
        row(bill, 0).set("subtype", "B");
        row(bill, 1).set("bom", bom);
        set(row(bill, 2), "subtype", "B", "entrychangetype", "C");
        set(row(bill, 3), "subtype", "N", "bom", bom);
        assertRefused(run("submit", bill), "物料明细第1行的”投料方式“为BOM，请录入“BOM编码”。",
                "第2行”投料方式“为手工录入，“BOM编码”应为空，请修改。", "第4行”投料方式“为不投料，“BOM编码”应为空，请修改。");

        row(bill, 0).set("bom", bom);
        row(bill, 1).set("bom", null);
        row(bill, 3).set("bom", null);
        assertTrue(run("submit", bill).isSuccess());
        // Submit only checks whether a BOM is filled in; audit also checks the BOM itself and
        // passes only after its material is switched from data.component to data.product.
        assertRefused(run("audit", bill), "第1行“BOM编码”不是“物料编码”已审核可用的委外BOM，请修改。");
        store(set(bom, "material", data.product));
        assertTrue(run("audit", bill).isSuccess());
    }

    /**
     * Rows 1 and 2 differ in settle org while a pay row is prepay. Marking the pay row C lifts the
     * rule. Clearing that mark and marking row 2 C also passes, so rows marked C leave the
     * comparison.
     */
    @Test
    public void prepayNeedsOneSettleOrgOnLiveRows() {
        DynamicObject other = save("bos_org", "number", "2000");
        DynamicObject bill = data.bill("PO-2", 3);
        row(bill, 0).set("entrysettleorg", data.org);
        row(bill, 1).set("entrysettleorg", other);
        DynamicObject pay = set(bill.getDynamicObjectCollection("billentry_pay").addNew(), "isprepay", true);
        assertRefused(run("submit", bill), "付款计划预付为“是”时，物料明细的结算组织必须相同，请修改。");

        pay.set("payentrychangetype", "C");
        assertTrue(run("submit", bill).isSuccess());
        pay.set("payentrychangetype", "");
        row(bill, 1).set("entrychangetype", "C");
        assertTrue(run("submit", bill).isSuccess());
    }

    /**
     * Row 1 is manual input without sub rows, and row 2 is BOM input whose sub row is marked C.
     * Rows 3 (no-input) and 4 (marked C) have no sub rows. Only rows 1 and 2 are refused, so a sub
     * row marked C does not count, and a fresh sub row on each is enough to pass.
     */
    @Test
    public void inputAndBomRowsNeedLiveSubRows() {
        DynamicObject bom = save("bd_scbom", "number", "BOM1", "material", data.product);
        DynamicObject bill = data.bill("PO-3", 4);
        row(bill, 0).set("billentry_sub", null);
        set(row(bill, 1), "subtype", "B", "bom", bom);
        row(bill, 1).getDynamicObjectCollection("billentry_sub").get(0).set("subentrychangetype", "C");
        set(row(bill, 2), "subtype", "N", "billentry_sub", null);
        set(row(bill, 3), "entrychangetype", "C", "billentry_sub", null);
        assertRefused(run("submit", bill), "物料明细第1行的投料方式为手工录入，请录入发料明细。", "物料明细第2行的投料方式为BOM，请录入发料明细。");

        row(bill, 0).getDynamicObjectCollection("billentry_sub").addNew();
        row(bill, 1).getDynamicObjectCollection("billentry_sub").addNew();
        assertTrue(run("submit", bill).isSuccess());
    }

    /**
     * While overpay is not allowed, a zero price still passes on a gift row, or on a row marked C
     * even with a raised receive limit.
     */
    @Test
    public void overPayRulesGiveEachMessageOnce() {
        DynamicObject bill = data.bill("PO-4", 4);
        set(row(bill, 0), "price", 0, "ispresent", true);
        set(row(bill, 1), "price", 0, "receivebaseqtyup", 20, "entrychangetype", "C");
        assertTrue(run("submit", bill).isSuccess());

        row(bill, 0).set("ispresent", false);
        set(row(bill, 2), "price", 0, "receivebaseqtyup", 11);
        row(bill, 3).set("receivebaseqtyup", 12);
        // Rows 1, 3 and 4 now break the two rules, but each text appears only once; allowing
        // overpay clears both.
        assertRefused(run("submit", bill), "物料明细单价为0，应修改允许超额付款为“是”。", "物料明细收货上限数量大于数量，应允许超额付款，请修正。");
        bill.set("isallowoverpay", true);
        assertTrue(run("submit", bill).isSuccess());
    }

    /**
     * Saves an application parameter for data.org with the given batch-control level and control
     * source.
     */
    private DynamicObject params(String level, String source) {
        return save("bos_appparameter", "appid", "2FMGQ3DIDO+T", "org", data.org, "purbatchcontrol", level, "batchcontrolsource", source);
    }

    /**
     * With the material flagged isapprovedsupplier, a bill that has no matching source-list line
     * is refused. A line valid from yesterday to tomorrow counts only once frozenstatus is A.
     * Under level C with source A, the line's max of 8 caps the qty. The cap still holds when the
     * line names the product's group G1 instead of the material. Once the line has expired, the
     * no-source refusal returns.
     */
    @Test
    public void sourceListControlsApprovedMaterialByMaterialOrGroup() {
        DynamicObject group = save("bd_materialgroup", "number", "G1");
        store(set(data.product, "masterid", data.product.getPkValue(), "group", group));
        store(set(data.productInfo, "isapprovedsupplier", true));
        DynamicObject param = params("A", "B");
        DynamicObject bill = data.bill("PO-5", 1);
        String noSource = "第1行物料明细不满足货源控制。";
        assertRefused(run("submit", bill), noSource);

        long now = System.currentTimeMillis();
        DynamicObject list = ScPoFixture.create("pm_sourcelist", "org", data.org, "supplier", data.supplier, "status", "C", "enable", "1");
        DynamicObject line = set(list.getDynamicObjectCollection("entryentity").addNew(), "type", "A", "material", data.product,
                "effectdate", new Date(now - DAY), "expirydate", new Date(now + DAY), "frozenstatus", "B", "maxbillbaseqty", 8);
        store(list);
        assertRefused(run("submit", bill), noSource);
        line.set("frozenstatus", "A");
        store(list);
        assertTrue(run("submit", bill).isSuccess());

        store(set(param, "purbatchcontrol", "C", "batchcontrolsource", "A"));
        assertRefused(run("submit", bill), "第1行，订单“数量”大于货源清单中最大订单量8.00，无法提交请修改。");
        set(line, "type", "B", "material", null, "materialsort", group);
        store(list);
        assertRefused(run("submit", bill), "第1行，订单“数量”大于货源清单中最大订单量8.00，无法提交请修改。");
        line.set("expirydate", new Date(now - DAY));
        store(list);
        assertRefused(run("submit", bill), noSource);
    }

    /**
     * qty 4 is checked against max 5 and packing 3, with the pcs unit at precision 0 and
     * precisionaccount 3; the messages quote 2 for both limits. Level B passes with both texts as
     * warnings, level C refuses with the cannot-submit texts, and level A passes with no message.
     */
    @Test
    public void purchaseBatchWarnsAtLevelBAndRefusesAtLevelC() {
        store(set(data.productInfo, "maxbillbaseqty", 5, "packingbaseqty", 3));
        store(set(data.pcs, "precision", 0, "precisionaccount", "3"));
        DynamicObject param = params("B", "B");
        DynamicObject bill = data.bill("PO-6", 1);
        set(row(bill, 0), "qty", 4);
        OperationResult warned = run("submit", bill);
        assertTrue(warned.isSuccess());
        assertEquals(asList("第1行，订单“数量”大于物料采购信息中最大订单量2，是否继续？", "第1行，订单“数量”不符合物料采购信息中包装批量2的整数倍，是否继续？"),
                messages(warned));

        store(set(param, "purbatchcontrol", "C"));
        assertRefused(run("submit", bill), "第1行，订单“数量”大于物料采购信息中最大订单量2，无法提交请修改。",
                "第1行，订单“数量”不符合物料采购信息中包装批量2的整数倍，无法提交请修改。");
        store(set(param, "purbatchcontrol", "A"));
        OperationResult passed = run("submit", bill);
        assertTrue(passed.isSuccess() && passed.getMessages().isEmpty());
    }

    /**
     * Builds a bd_invoicebiztype whose mulbiz rows each point to a bos_devportal_bizcloud object
     * carrying one of the given ids.
     */
    private static DynamicObject invoiceType(String number, String... clouds) {
        DynamicObject type = ScPoFixture.create("bd_invoicebiztype", "number", number);
        for (String cloud : clouds) {
            type.getDynamicObjectCollection("mulbiz").addNew().set("fbasedataid", ScPoFixture.create("bos_devportal_bizcloud", "id", cloud));
        }
        store(type);
        return type;
    }

    /**
     * Two bills go through one submit. Only the one whose invoice type lists SCMC besides FI
     * passes, and the other gets a single message naming IT2.
     */
    @Test
    public void invoiceTypeMustServeTheAppCloud() {
        DynamicObject good = data.bill("PO-7", 1);
        DynamicObject bad = data.bill("PO-8", 1);
        good.set("invoicebiztype", invoiceType("IT1", "FI", "SCMC"));
        bad.set("invoicebiztype", invoiceType("IT2", "FI"));
        OperationResult result = run("submit", good, bad);
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(asList("发票类别“IT2”的应用领域需要包括“供应链云”，请到基础资料中调整，或重选发票类别。"), messages(result));
    }
}
