/*
 * Drives the order's edit form through BillView to check how feed method, BOM, line type and
 * material changes treat issue rows and confirmations, and how expandbom fills rows or refuses.
 * Each test gets a new fixture plus three product BOMs built in field order: two audited ones of
 * different ages and a newer one with status A. The newest audited BOM, bomNew, is the one filled
 * on switching to feed method B. Helpers set a value and answer its confirmation, and read the
 * BOM, the issue rows of material row 0 and the last notification.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.BillView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 表单切换投料方式、BOM、物料及其确认，按BOM展开（ScPoEditPlugin）
 */
public class ScPoEditPluginBomTest {

    /**
     * Milliseconds in one day, used to shift BOM create times and validity windows away from now.
     */
    private static final long DAY = 86400000L;
    private static final MessageBoxResult YES = MessageBoxResult.Yes;
    private static final MessageBoxResult NO = MessageBoxResult.No;
    /**
     * Declared first because the fixture clears the Store; the fields below save into it and use
     * data and now, so they must stay after these two.
     */
    private final ScPoFixture data = new ScPoFixture();
    private final long now = System.currentTimeMillis();
    private final DynamicObject other = ScPoFixture.save("bos_org", "number", "2000", "orgfunctions", "02");
    private final DynamicObject alien = ScPoFixture.save("bd_material", "number", "C002", "createorg", other, "status", "C", "enable", "1");
    /**
     * Status C, created three days ago and older than bomNew, so it serves as the explicit
     * alternative rather than the default.
     */
    private final DynamicObject bomOld = bom("A1", "C", 3, data.component, -1);
    // 默认BOM（已审核中最新创建）：C001 有效，C001 已失效，C002 不是本组织可用物料
    private final DynamicObject bomNew = bom("A2", "C", 2, data.component, -1, data.component, -9, alien, -1);
    /**
     * The newest BOM but with status A; bomNew is filled as default instead, and expanding this
     * one is refused.
     */
    private final DynamicObject bomDraft = bom("D1", "A", 1, data.component, -1);

    /**
     * Each rows pair is a component and a day offset. Validity runs from now+offset to
     * now+offset+5 days, so -1 gives a window covering now, and -9 a window that ended four days
     * ago. Every entry uses ratio 2/1, usage type 1, loss formula A with rate 0 and aux property
     * 红.
     */
    private DynamicObject bom(String no, String status, int daysAgo, Object... rows) {
        DynamicObject bom = ScPoFixture.create("bd_scbom", "number", no, "material", data.product, "status", status,
                "enable", true, "createorg", data.org, "createtime", new Date(now - daysAgo * DAY));
        for (int i = 0; i < rows.length; i += 2) {
            int from = (Integer) rows[i + 1];
            ScPoFixture.set(bom.getDynamicObjectCollection("entry").addNew(), "entrymaterial", rows[i], "entryunit", data.kg,
                    "entryqtynumerator", 2, "entryqtydenominator", 1, "entryqtytype", "1", "entryvaliddate", new Date(now + from * DAY),
                    "entryinvaliddate", new Date(now + (from + 5) * DAY), "auxpty", "红", "lossformula", "A", "varlossrate", 0);
        }
        SaveServiceHelper.save(new DynamicObject[]{bom});
        return bom;
    }

    /**
     * The order date is the same instant the BOM windows are built from, so offset -1 entries are
     * valid for it. Each row gets the product's purchase info and quantity 10.
     */
    private BillView view(int rows) {
        BillView view = BillView.create("sctm_scpo");
        view.getModel().setValue("org", data.org.getPkValue());
        view.getModel().setValue("biztime", new Date(now));
        for (int i = 0; i < rows; i++) {
            view.getModel().createNewEntryRow("billentry");
            view.getModel().setValue("material", data.productInfo.getPkValue(), i);
            view.getModel().setValue("baseqty", BigDecimal.TEN, i);
            view.getModel().setValue("qty", BigDecimal.TEN, i);
        }
        return view;
    }

    /**
     * Always reads the issue rows of material row 0.
     */
    private static DynamicObjectCollection subs(BillView view) {
        return view.getModel().getEntryRowEntity("billentry", 0).getDynamicObjectCollection("billentry_sub");
    }

    private static BillView addSub(BillView view) {
        // The issue row is added under the selected material row, which is why row 0 is selected
        // first.
        view.selectRows("billentry", 0);
        view.getModel().createNewEntryRow("billentry_sub");
        return view;
    }

    /**
     * The value is always written at row 0 and must raise the given confirmation ID before the
     * answer is fed back.
     */
    private static void set(BillView view, String key, Object value, String confirm, MessageBoxResult answer) {
        view.getModel().setValue(key, value, 0);
        assertEquals(confirm, view.getConfirmCallBackId());
        view.answer(answer);
    }

    private static Object bomId(BillView view) {
        DynamicObject bom = (DynamicObject) view.getModel().getValue("bom", 0);
        return bom == null ? null : bom.getPkValue();
    }

    private static String last(BillView view) {
        // Prompt texts also land in notifications, so this can return a confirmation text as well
        // as a plain tip.
        return view.notifications.get(view.notifications.size() - 1);
    }

    @Test
    public void switchingWithoutConfirm() {
        BillView view = view(1);
        // With no issue rows there is nothing to discard, so switching to B fills bomNew without
        // asking.
        view.getModel().setValue("subtype", "B", 0);
        assertNull(view.getConfirmCallBackId());
        assertEquals(bomNew.getPkValue(), bomId(view));
        // Leaving feed method B clears the BOM.
        view.getModel().setValue("subtype", "M", 0);
        assertNull(bomId(view));
        view.getModel().setValue("subtype", "B", 0);
        // A new purchase-info record gives row 0 a different material. The change drops the issue
        // row just added and resets feed method to M and the BOM to empty, with no prompt.
        DynamicObject info = ScPoFixture.save("bd_materialpurchaseinfo", "number", "C001", "masterid", data.component);
        addSub(view).getModel().setValue("material", info.getPkValue(), 0);
        assertNull(view.getConfirmCallBackId());
        assertEquals("M", view.getModel().getValue("subtype", 0));
        assertNull(bomId(view));
        assertEquals(0, subs(view).size());
    }

    @Test
    public void subTypeConfirm() {
        BillView view = addSub(view(1));
        set(view, "subtype", "B", "subtype_confirm", NO);
        // No keeps feed method M and the existing issue row.
        assertEquals("M", view.getModel().getValue("subtype", 0));
        assertEquals(1, subs(view).size());
        set(view, "subtype", "B", "subtype_confirm", YES);
        // Yes applies B, fills the default BOM and drops the issue rows.
        assertEquals(bomNew.getPkValue(), bomId(view));
        assertEquals(0, subs(view).size());
        set(addSub(view), "subtype", "N", "subtype_confirm", YES);
        // The last notification is the prompt text shown before the answer.
        assertEquals("修改投料方式，将清除BOM编码和发料明细信息，是否确认修改？", last(view));
        assertNull(bomId(view));
        assertEquals(0, subs(view).size());
    }

    @Test
    public void bomConfirm() {
        BillView view = view(1);
        // Switching to B first fills bomNew; the issue row is added afterwards so the BOM change
        // below has something to discard.
        view.getModel().setValue("subtype", "B", 0);
        set(addSub(view), "bom", bomOld.getPkValue(), "bom_confirm", NO);
        // No leaves bomNew and the issue row in place.
        assertEquals(bomNew.getPkValue(), bomId(view));
        assertEquals(1, subs(view).size());
        set(view, "bom", bomOld.getPkValue(), "bom_confirm", YES);
        assertEquals(bomOld.getPkValue(), bomId(view));
        assertEquals(0, subs(view).size());
    }

    @Test
    public void lineTypeChangeToExpenseItemClearsSubRows() {
        // Line type whose service attribute number is 3001, which the form treats as an expense
        // item.
        DynamicObject expense = ScPoFixture.save("bd_linetype", "number", "E", "serviceattribute",
                ScPoFixture.save("bd_serviceattribute", "number", "3001"));
        BillView view = addSub(view(1));
        set(view, "linetype", expense.getPkValue(), "callback_linetype", YES);
        // Accepting the line type change forces feed method N and clears the issue rows.
        assertEquals("N", view.getModel().getValue("subtype", 0));
        assertEquals(0, subs(view).size());
    }

    @Test
    public void expandBomFillsSubRows() {
        // Makes the other organisation the default owner, so the filled owner can be told apart
        // from the delivering organisation.
        SaveServiceHelper.save(new DynamicObject[]{ScPoFixture.set(data.org, "defaultowner", other)});
        BillView view = view(1);
        view.getModel().setValue("subtype", "B", 0);
        view.selectRows("billentry", 0);
        // bomNew holds three entries. The valid C001 becomes the single issue row, and the expired
        // C001 is left out without a message. C002, created by another organisation, is reported,
        // while the valid entry is still filled.
        view.invokeOperation("expandbom");
        assertEquals("按BOM展开存在失败\n物料明细第1行展开失败，组件编码C002不是当前采购组织已审核可用的物料。", last(view));
        assertEquals(1, subs(view).size());
        DynamicObject sub = subs(view).get(0);
        assertEquals(data.component.getPkValue(), sub.getDynamicObject("submaterial").getPkValue());
        assertEquals(data.kg.getPkValue(), sub.getDynamicObject("subunit").getPkValue());
        // Quantity 10 × 2 / 1 gives 20 at the kg precision 3, and qtyratio is 20 / 10 = 2.
        assertEquals(new BigDecimal("20.000"), sub.getBigDecimal("subqty"));
        assertEquals(0, new BigDecimal(2).compareTo(sub.getBigDecimal("qtyratio")));
        assertEquals("红", sub.get("subauxpty"));
        // The delivering organisation comes from the order's organisation, and the owner from that
        // organisation's default owner.
        assertEquals(data.org.getPkValue(), sub.getDynamicObject("subdeliverorg").getPkValue());
        assertEquals(other.getPkValue(), sub.getDynamicObject("subowner").getPkValue());
        assertEquals(TimeServiceHelper.today(), sub.getDate("subdeliverdate"));

        // With issue rows present, expanding asks first; No keeps the same row object.
        view.invokeOperation("expandbom");
        assertEquals("expandbom", view.getConfirmCallBackId());
        view.answer(NO);
        assertEquals(sub, subs(view).get(0));
        view.invokeOperation("expandbom");
        // Yes replaces rather than appends, so there is still one row with the same quantity.
        view.answer(YES);
        assertEquals(1, subs(view).size());
        assertEquals(new BigDecimal("20.000"), subs(view).get(0).getBigDecimal("subqty"));
    }

    @Test
    public void expandBomRefusals() {
        BillView view = view(1);
        // One tip per precondition, checked in this order: order date, a selection, at most 100
        // selected rows, feed method B, a BOM entered.
        String[] tips = {"请选择订单日期。", "请选择要执行的数据。", "最多支持100行物料明细行展开，请修改。",
                "物料明细第1行投料方式不是BOM，无法按BOM展开，请修改投料方式。", "物料明细第1行，请录入“BOM编码”。"};
        for (int i = 0; i < tips.length; i++) {
            view.getModel().setValue("biztime", i == 0 ? null : new Date(now));
            // Case 2 selects 101 indexes although the view has one row; the refusal follows the
            // count of selected indexes.
            view.selectRows("billentry", i == 1 ? new int[0] : i == 2 ? IntStream.range(0, 101).toArray() : new int[]{0});
            if (i == 4) {
                view.getModel().setValue("subtype", "B", 0);
                view.getModel().setValue("bom", null, 0);
            }
            // Each refusal returns null and leaves one tip. Each iteration also undoes the
            // previous case's cause, so only the intended check fails.
            assertNull(view.invokeOperation("expandbom"));
            assertEquals(tips[i], last(view));
        }
    }

    @Test
    public void expandBomFailures() {
        // Created now, with its only component valid from nine days ago until four days ago, so
        // the order date lies outside the window.
        DynamicObject past = bom("P1", "C", 0, data.component, -9);
        // Its only component is C002 from the other organisation.
        DynamicObject alienOnly = bom("X1", "C", 0, alien, -1);
        BillView view = view(3);
        Object[] boms = {bomDraft, past, alienOnly};
        for (int i = 0; i < 3; i++) {
            // Switching to B fills a default BOM first and the explicit value then overrides it.
            // No prompt appears because these rows have no issue rows.
            view.getModel().setValue("subtype", "B", i);
            view.getModel().setValue("bom", ((DynamicObject) boms[i]).getPkValue(), i);
        }
        view.selectRows("billentry", 0, 1, 2);
        view.invokeOperation("expandbom");
        // Failures of all three rows are joined into one notification, and the third names no row.
        // No row gets issue rows.
        assertEquals("按BOM展开存在失败\n物料明细第1行，按BOM展开失败，BOM未审核。\n"
                + "物料明细第2行展开失败，“订单日期”不在BOM组件有效期范围内。\n"
                + "物料明细按BOM展开失败，BOM维护的组件编码均不是当前采购组织已审核可用的物料。", last(view));
        for (int i = 0; i < 3; i++) {
            assertEquals(0, view.getModel().getEntryRowEntity("billentry", i).getDynamicObjectCollection("billentry_sub").size());
        }
    }
}
