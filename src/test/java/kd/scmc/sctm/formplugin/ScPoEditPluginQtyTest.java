/*
 * Opens orders built from the fixture and checks how the edit form recomputes issue quantities,
 * ratios and limits, fills defaults for new bills and rows, gates adding issue rows, and filters
 * or refuses F7 lists. Each test also gets an owner organisation set as the fixture organisation's
 * default owner, and a gram unit that converts 1000 g to 1 kg for the component. The helper s
 * joins field values into text, so assertions compare both values and their scale.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillModel;
import kd.bos.host.BillView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 委外订单表单（ScPoEditPlugin）：发料明细数量重算、新单与新增行默认值、增行限制、F7 过滤
 */
public class ScPoEditPluginQtyTest {

    private final ScPoFixture data = new ScPoFixture();
    private final DynamicObject owner = ScPoFixture.save("bos_org", "number", "OWN");
    /**
     * Precision 0, so gram quantities show without decimals.
     */
    private final DynamicObject g = ScPoFixture.save("bd_measureunits", "number", "g", "precision", 0, "precisionaccount", "1");

    {
        // From g to kg at 1 over 1000, so 10 g converts to 0.010 kg.
        ScPoFixture.save("bd_measureunitconv", "material", data.component, "srcunit", g, "desunit", data.kg, "numerator", 1, "denominator", 1000);
        // Every default owner filled in these tests is OWN because of this save.
        SaveServiceHelper.save(new DynamicObject[]{ScPoFixture.set(data.org, "defaultowner", owner)});
    }

    private static BillView open(DynamicObject bill) {
        // Saving first lets the view open the bill by primary key as an existing bill.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return BillView.open("sctm_scpo", bill.getPkValue());
    }

    private static DynamicObject sub(BillView view, int row) {
        return view.getModel().getEntryRowEntity("billentry_sub", row);
    }

    private static DynamicObject addSub(DynamicObject row, Object... values) {
        return ScPoFixture.set(row.getDynamicObjectCollection("billentry_sub").addNew(), values);
    }

    /** 各字段的值，逗号连接（数值保留精度，基础资料取编码） */
    private static String s(DynamicObject row, String keys) {
        StringJoiner joiner = new StringJoiner(",");
        for (String key : keys.split(",")) {
            Object v = row.get(key);
            // BigDecimal goes through toPlainString, so 20 and 20.000 render differently. Base
            // data prints its number, and anything else, null included, goes through
            // String.valueOf.
            joiner.add(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : String.valueOf(v));
        }
        return joiner.toString();
    }

    /** 服务属性 3001 的行类型（费用项目） */
    private static DynamicObject expense() {
        return ScPoFixture.save("bd_linetype", "serviceattribute", ScPoFixture.save("bd_serviceattribute", "number", "3001"));
    }

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    @Test
    public void qtyAndUnitRecomputeSubRowsAndMinGroupQtyOverLiveRows() {
        DynamicObject bill = data.bill("PO-1", 1);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        // Delivered base quantity 5 on the first issue row feeds the group quantity below.
        row.getDynamicObjectCollection("billentry_sub").get(0).set("subdelbaseqty", 5);
        addSub(row, "submaterial", data.component, "subunit", data.kg, "subbaseunit", data.kg, "qtynumerator", 2, "subdelbaseqty", 4);
        // Change type C marks this row as cancelled, so it is left out of the minimum.
        addSub(row, "submaterial", data.component, "subunit", data.kg, "subbaseunit", data.kg, "subdelbaseqty", 1, "subentrychangetype", "C");
        BillView view = open(bill);
        BillModel model = view.getModel();

        // Issue quantities follow qty × numerator / denominator: 20 × 1 = 20 and 20 × 2 = 40.
        // baseqty stays 10, so the ratios are 20 / 10 = 2 and 40 / 10 = 4.
        model.setValue("qty", 20, 0);
        assertEquals("20.000,20.000,2.0000000000,20.000,20.000", s(sub(view, 0), "subqty,subbaseqty,qtyratio,subqtyup,subbaseqtydown"));
        assertEquals("40.000,40.000,4.0000000000", s(sub(view, 1), "subqty,subbaseqty,qtyratio"));
        // 供应组数量取未取消行的最小值：10×5/20=2.5、10×4/40=1，取消行 10×1/20=0.5 不计
        assertEquals("1.000", s(model.getEntryRowEntity("billentry", 0), "subdelgroupqty"));

        // With baseqty 40 the ratios become 20 / 40 = 0.5 and 40 / 40 = 1. Group quantities become
        // 40 × 5 / 20 = 10 and 40 × 4 / 40 = 4, and the minimum is 4.
        model.setValue("baseqty", 40, 0);
        model.setValue("unit", data.kg.getPkValue(), 0);
        assertEquals("0.5000000000,1.0000000000", s(sub(view, 0), "qtyratio") + "," + s(sub(view, 1), "qtyratio"));
        assertEquals("4.000", s(model.getEntryRowEntity("billentry", 0), "subdelgroupqty"));
    }

    @Test
    public void wasteFormulaAAndBRoundUpAtSubUnitPrecision() {
        BillView view = open(data.bill("PO-2", 1));
        BillModel model = view.getModel();
        // 10 × 1 / 3 is rounded up at kg precision 3 to 3.334, not 3.333, and the ratio is 3.334 /
        // 10.
        model.setValue("qtydenominator", 3, 0);
        assertEquals("3.334,3.334,0.3334000000", s(sub(view, 0), "subqty,subbaseqty,qtyratio"));
        // Formula A divides the unrounded 3.3333… by 1 − 0.1, giving 3.7037…, rounded up to 3.704.
        model.setValue("scraprate", d("0.1"), 0);
        assertEquals("3.704", s(sub(view, 0), "subqty"));
        // Formula B multiplies instead: 3.3333… × 1.1 = 3.6667…, rounded up to 3.667.
        model.setValue("wasteformula", "B", 0);
        assertEquals("3.667", s(sub(view, 0), "subqty"));
        // Rate 1 under B doubles the quantity: 6.667.
        model.setValue("scraprate", 1, 0);
        assertEquals("6.667", s(sub(view, 0), "subqty"));
        // Under A, rate 1 makes the divisor zero, so quantity, base quantity and ratio are cleared
        // instead of failing. Later edits keep them empty while the rate stays 1.
        model.setValue("wasteformula", "A", 0);
        assertEquals("null,null,null", s(sub(view, 0), "subqty,subbaseqty,qtyratio"));
        model.setValue("qtynumerator", 2, 0);
        assertEquals("null", s(sub(view, 0), "subqty"));
    }

    @Test
    public void subUnitConvertsBaseQtyAndSubMaterialPutsDefaultsBack() {
        BillView view = open(data.bill("PO-3", 1));
        BillModel model = view.getModel();
        // Switching to g keeps 10 as the quantity, now in grams, and converts the base quantity to
        // 0.010 kg; the ratio is 0.010 / 10 = 0.001.
        model.setValue("subunit", g.getPkValue(), 0);
        assertEquals("10,0.010,0.0010000000", s(sub(view, 0), "subqty,subbaseqty,qtyratio"));
        // 2500 g sets the upper limit to the same value and converts to 2.500 kg.
        model.setValue("subqty", 2500, 0);
        assertEquals("2500,2500,2.500,2.500", s(sub(view, 0), "subqty,subqtyup,subbaseqty,subbaseqtyup"));
        // Back in kg the quantity 2500 is kept, so the base quantity becomes 2500 and the ratio
        // 2500 / 10 = 250.
        model.setValue("subunit", data.kg.getPkValue(), 0);
        assertEquals("2500,250.0000000000", s(sub(view, 0), "subbaseqty,qtyratio"));

        DynamicObject other = ScPoFixture.save("bd_material", "number", "C002", "baseunit", g);
        model.setValue("qtynumerator", 2, 0);
        model.setValue("scraprate", d("0.5"), 0);
        model.setValue("iscontrolsubqty", true, 0);
        model.setValue("subrateup", 10, 0);
        // Changing the component resets numerator, formula, rate and control settings. It takes
        // the new material's base unit g for both units and recomputes 10 × 1 / 1 = 10.
        model.setValue("submaterial", other.getPkValue(), 0);
        assertEquals("1,A,0,false,null,null,g,g,10,10,1.0000000000", s(sub(view, 0),
                "qtynumerator,wasteformula,scraprate,iscontrolsubqty,subrateup,subratedown,subunit,subbaseunit,subqty,subbaseqty,qtyratio"));
    }

    @Test
    public void ratesApplyOnlyUnderControl() {
        BillView view = open(data.bill("PO-4", 1));
        BillModel model = view.getModel();
        // Without the control flag the rate has no effect and the limits equal the quantity.
        model.setValue("subrateup", 10, 0);
        assertEquals("10,10", s(sub(view, 0), "subqtyup,subbaseqtyup"));
        model.setValue("iscontrolsubqty", true, 0);
        // Rates act as percentages: 10 × 1.20 = 12 up and 10 × 0.95 = 9.5 down.
        model.setValue("subrateup", 20, 0);
        model.setValue("subratedown", 5, 0);
        assertEquals("12.000,9.500,12.000,9.500", s(sub(view, 0), "subqtyup,subqtydown,subbaseqtyup,subbaseqtydown"));
        // A new quantity reapplies the same rates, giving 24 and 19, and the base quantity follows
        // at 20.
        model.setValue("subqty", 20, 0);
        assertEquals("24.000,19.000,20,24.000,19.000", s(sub(view, 0), "subqtyup,subqtydown,subbaseqty,subbaseqtyup,subbaseqtydown"));
        // Turning control off clears both rates and resets all limits to the quantity.
        model.setValue("iscontrolsubqty", false, 0);
        assertEquals("null,null,20,20,20,20", s(sub(view, 0), "subrateup,subratedown,subqtyup,subqtydown,subbaseqtyup,subbaseqtydown"));
    }

    @Test
    public void equalValuesAreNotRecomputed() {
        BillView view = open(data.bill("PO-5", 1));
        BillModel model = view.getModel();
        // Set directly on the row, outside the form, so any recompute would visibly overwrite
        // them.
        ScPoFixture.set(sub(view, 0), "subqty", 99, "subbaseqty", 77, "wasteformula", null);
        // 10.00 equals the stored 10 by value, the unit is unchanged, and a blank formula counts
        // as equal to null, so none of these three edits recomputes.
        model.setValue("qty", d("10.00"), 0);
        model.setValue("subunit", data.kg.getPkValue(), 0);
        model.setValue("wasteformula", " ", 0);
        assertEquals("99,77", s(sub(view, 0), "subqty,subbaseqty"));
        // A real change to A recomputes 10 × 1 / 1 = 10 at kg precision.
        model.setValue("wasteformula", "A", 0);
        assertEquals("10.000,10.000", s(sub(view, 0), "subqty,subbaseqty"));
    }

    @Test
    public void newBillAndAddedRowsGetSubTypeDeliverOrgAndOwner() {
        DynamicObject bill = data.bill("PO-6", 2);
        bill.getDynamicObjectCollection("billentry").get(1).set("linetype", expense());
        // Creating a view from an unsaved bill fills defaults: the ordinary row gets feed method M
        // and the expense-type row N.
        BillView view = BillView.create("sctm_scpo", bill);
        BillModel model = view.getModel();
        assertEquals("M,N", s(bill.getDynamicObjectCollection("billentry").get(0), "subtype") + "," + s(model.getEntryRowEntity("billentry", 1), "subtype"));
        // Issue rows get the order's organisation as delivering organisation and that
        // organisation's default owner.
        assertEquals("1000,OWN", s(sub(view, 0), "subdeliverorg,subowner"));
        // Organisation 2000 has no default owner, so choosing it clears the owner.
        model.setValue("subdeliverorg", ScPoFixture.save("bos_org", "number", "2000").getPkValue(), 0);
        assertEquals("2000,null", s(sub(view, 0), "subdeliverorg,subowner"));

        // A new issue row gets the same defaults, with quantity 10 shown at scale 10.
        model.createNewEntryRow("billentry_sub");
        assertEquals("1000,OWN,10.0000000000", s(sub(view, 1), "subdeliverorg,subowner,subqty"));
        // Adding a material row taken from another bill fills the same defaults for its issue row.
        model.createNewEntryRow("billentry", data.bill("PO-7", 1).getDynamicObjectCollection("billentry").get(0));
        assertEquals("1000,OWN", s(sub(view, 0), "subdeliverorg,subowner"));
    }

    @Test
    public void deliverOrgOnlyForInventoryOrgAndOwnerOnlyWhenOrgHasOne() {
        // With orgfunctions 02 only, both the delivering organisation and the owner stay empty.
        DynamicObject bill = ScPoFixture.set(data.bill("PO-8", 1), "org", ScPoFixture.save("bos_org", "number", "3000", "orgfunctions", "02"));
        assertEquals("null,null", s(sub(BillView.create("sctm_scpo", bill), 0), "subdeliverorg,subowner"));
        // With 02,05 but no default owner, only the delivering organisation is filled.
        bill = ScPoFixture.set(data.bill("PO-9", 1), "org", ScPoFixture.save("bos_org", "number", "4000", "orgfunctions", "02,05"));
        assertEquals("4000,null", s(sub(BillView.create("sctm_scpo", bill), 0), "subdeliverorg,subowner"));
    }

    @Test
    public void addSubRowAndF7TipsWhenValueMissing() {
        DynamicObject bill = data.bill("PO-10", 2);
        bill.getDynamicObjectCollection("billentry").get(1).set("subtype", "N");
        BillView view = open(bill);
        // No row selected, two rows selected, and a row with feed method N are all refused before
        // row 0 alone is accepted; each refusal adds a tip.
        assertFalse(view.clickItem("toolbar_sub", "addrow_sub"));
        view.selectRows("billentry", 0, 1);
        assertFalse(view.clickItem("toolbar_sub", "addrow_sub"));
        view.selectRows("billentry", 1);
        assertFalse(view.clickItem("toolbar_sub", "addrow_sub"));
        view.selectRows("billentry", 0);
        assertTrue(view.clickItem("toolbar_sub", "addrow_sub"));
        view.getModel().createNewEntryRow("billentry_sub");
        // The new issue row has no component and now no delivering organisation, which sets up the
        // two F7 refusals below.
        view.getModel().setValue("subdeliverorg", null, 1);
        assertNull(view.openF7("subunit"));
        assertNull(view.openF7("subwarehouse"));
        // The new material row has no material, so opening the BOM list is refused.
        view.getModel().createNewEntryRow("billentry");
        assertNull(view.openF7("bom"));
        // All six tips appear in the order the refusals happened.
        assertEquals(Arrays.asList("请选择一行物料。", "请选择一行物料。", "投料方式为不投料，发料明细不能增行。",
                "请选择组件编码。", "请选择发料组织。", "请选择“物料编码”。"), view.notifications);
    }

    private static String numbers(BillView view, String key) {
        // Joining the listed numbers with commas makes their order part of the assertion.
        return view.openF7(key).stream().map(o -> o.getString("number")).collect(Collectors.joining(","));
    }

    @Test
    public void f7ListsAreFilteredAndPickedMaterialGetsDefaultSubType() {
        // BOM-C belongs to the component and must not appear in the order row's BOM list.
        ScPoFixture.save("bd_scbom", "number", "BOM-P", "material", data.product);
        ScPoFixture.save("bd_scbom", "number", "BOM-C", "material", data.component);
        DynamicObject bill = data.bill("PO-11", 1);
        bill.getDynamicObjectCollection("billentry").get(0).set("linetype", expense());
        BillView view = open(bill);
        view.getModel().setValue("subdeliverorg", data.org.getPkValue(), 0);
        // Units offered are the component's base unit followed by the converted g.
        assertEquals("kg,g", numbers(view, "subunit"));
        // Owners offered are the delivering organisation and its default owner.
        assertEquals("1000,OWN", numbers(view, "subowner"));
        assertEquals("BOM-P", numbers(view, "bom"));

        // Picking the material on an expense-type row sets feed method N and leaves no issue rows.
        view.pickF7("material", data.productInfo.getPkValue());
        assertEquals("N,0", s(view.getModel().getEntryRowEntity("billentry", 0), "subtype") + "," + view.getModel().getEntryRowCount("billentry_sub"));
    }
}
