/*
 * Imports orders given as nested maps through BillImporter, then checks which are cancelled with
 * which messages and which defaults the saved bills carry. The constructor saves the surrounding
 * base data: currencies and rates, bill and business types, line types, a tax rate, suppliers, a
 * payment condition and an operator group. It then gives the fixture organisation currency CNY,
 * rate table T1 and department D01 as default owner. bill builds a valid one-row order whose
 * header or row keys can be overridden, and load reads a saved bill back by id.
 */
package kd.scmc.sctm.formplugin;

import static kd.scmc.sctm.ScPoFixture.create;
import static kd.scmc.sctm.ScPoFixture.save;
import static kd.scmc.sctm.ScPoFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillImporter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 引入委外采购订单（ScPoImportPlugin、ScPoEditPlugin）：引入前检查与引入后默认值
 */
public class ScPoImportTest {

    private final ScPoFixture data = new ScPoFixture();
    private final DynamicObject cny = save("bd_currency", "number", "CNY");
    private final DynamicObject usd = save("bd_currency", "number", "USD");
    private final DynamicObject table = save("bd_exratetable", "number", "T1");
    private final DynamicObject dept = save("bos_org", "number", "D01");
    /**
     * The operator's user has D01 as main organisation, which becomes the order's department on
     * import.
     */
    private final DynamicObject op = save("bd_operator", "operatorid", save("bos_user", "mainorg", dept));
    private final DynamicObject lineType = save("bd_linetype", "number", "010");
    private final DynamicObject biz = save("bd_biztype", "number", "110", "defaultlinetype", lineType);
    /**
     * BT belongs to the order form; BT2, saved below for another form, is the type refused as not
     * matching.
     */
    private final DynamicObject bt = save("bos_billtype", "number", "BT", "billformid", create("bos_formmeta", "id", "sctm_scpo"));
    private final DynamicObject group;

    public ScPoImportTest() {
        // Links BT to business type 110, whose default line type 010 is filled into imported rows.
        save("pm_billtypeparameter", "billtype", bt, "biztype", biz);
        save("bos_billtype", "number", "BT2", "billformid", create("bos_formmeta", "id", "pm_purorderbill"));
        save("bd_linetype", "number", "030", "serviceattribute", create("bd_serviceattribute", "number", "3001"));
        save("bd_biztype", "number", "VMI", "isvmi", true, "defaultlinetype", lineType);
        save("bd_taxrate", "number", "V13", "taxrate", 13);
        // S002 has VMI enabled but only business function 1, so it is both the accepted VMI
        // supplier and the refused supplying supplier.
        save("bd_supplier", "number", "S002", "createorg", data.org, "bizfunction", "1", "enablevmi", true);
        // S009 is created by D01, not by the purchasing organisation.
        save("bd_supplier", "number", "S009", "createorg", dept, "bizfunction", "1,2,3,4");
        save("bos_org", "number", "2000", "orgfunctions", "05");
        // One box converts to 12 pcs, so 2 boxes give base quantity 24.
        save("bd_measureunitconv", "material", data.product, "srcunit", save("bd_measureunits", "number", "box",
                "precision", 0, "precisionaccount", "1"), "desunit", data.pcs, "numerator", 12, "denominator", 1);
        // The USD to CNY rate 7.1 applies when settlement is in USD and the organisation currency
        // is CNY.
        save("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.1"), "effdate", new Date(0));
        save("bd_exrate", "exratetable", table, "orgcur", cny, "cur", usd, "excval", new BigDecimal("0.14"), "effdate", new Date(0));
        // PC1 splits payment into 30% prepaid and 70% later, so the first payment row is 30% of
        // the total.
        DynamicObject cond = create("bd_paycondition", "number", "PC1");
        set(cond.getDynamicObjectCollection("entry").addNew(), "payrate", new BigDecimal(30), "isprepay", true);
        set(cond.getDynamicObjectCollection("entry").addNew(), "payrate", new BigDecimal(70), "isprepay", false);
        put(cond);
        // The group's entry carries the operator's key and number OP1, linking the two in both
        // directions.
        group = create("bd_operatorgroup", "number", "G1", "createorg", data.org, "operatorgrouptype", "CGZ");
        set(group.getDynamicObjectCollection("entryentity").addNew(), "id", op.getPkValue(), "number", "OP1");
        put(group);
        set(data.org, "currency", cny, "exratetable", table, "defaultowner", dept);
        // data.org already exists, so this save updates it; its default owner D01 becomes the
        // owner of rows and issue rows.
        put(data.org);
    }

    private static void put(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static void eq(Object expected, BigDecimal actual) {
        // compareTo ignores scale, so 10 and 10.00 match.
        assertEquals(0, new BigDecimal(expected.toString()).compareTo(actual));
    }

    private static void ref(DynamicObject expected, DynamicObject obj, String key) {
        assertEquals(expected.getPkValue(), obj.getDynamicObject(key).getPkValue());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> num(String number) {
        return map("number", number);
    }

    private static Map<String, Object> bill(Object... kv) {
        // Both lists are mutable ArrayLists so tests can append rows or issue rows.
        Map<String, Object> row = map("material", num("P001"), "qty", 10, "price", 5, "taxrateid", num("V13"),
                "billentry_sub", new ArrayList<>(Collections.singletonList(map("submaterial", num("C001"), "subunit", num("kg"),
                        "subdeliverorg", num("1000"), "qtynumerator", 2))));
        Map<String, Object> bill = map("org", num("1000"), "billtype", num("BT"), "supplier", num("S001"), "operator", num("OP1"),
                "paymode", "CREDIT", "billentry", new ArrayList<>(Collections.singletonList(row)));
        // Keys starting with e. go to the first row with the prefix removed and others to the
        // header. A later pair overwrites a default, including with null.
        for (int i = 0; i < kv.length; i += 2) {
            String key = (String) kv[i];
            (key.startsWith("e.") ? row : bill).put(key.replace("e.", ""), kv[i + 1]);
        }
        return bill;
    }

    private static BillImporter run(Map<String, Object>... bills) {
        return BillImporter.run("sctm_scpo", Arrays.asList(bills));
    }

    private static DynamicObject load(BillImporter result, int i) {
        return BusinessDataServiceHelper.loadSingle(result.savedIds.get(i), "sctm_scpo");
    }

    @Test
    public void importSavesFullBill() {
        BillImporter result = run(bill("paycondition", num("PC1"), "e.discounttype", "A", "e.discountrate", 10));
        assertEquals(Collections.emptyMap(), result.cancelMessages);
        DynamicObject po = load(result, 0);
        // Header defaults: business type from the bill type parameter, operator group from OP1's
        // membership, and department from the operator's main organisation. The order date is
        // today, the receiving supplier follows the ordering supplier, and currency and rate table
        // come from the organisation with rate 1.
        assertEquals("A", po.getString("billstatus"));
        assertEquals("1", po.getString("billcretype"));
        ref(biz, po, "biztype");
        ref(group, po, "operatorgroup");
        ref(dept, po, "dept");
        assertEquals(TimeServiceHelper.today(), po.getDate("biztime"));
        assertEquals(TimeServiceHelper.today(), po.getDynamicObjectCollection("billentry").get(0).getDate("deliverdate"));
        ref(data.supplier, po, "receivesupplier");
        ref(cny, po, "settlecurrency");
        ref(table, po, "exratetable");
        eq(1, po.getBigDecimal("exchangerate"));
        DynamicObject row = po.getDynamicObjectCollection("billentry").get(0);
        // Row defaults: line type 010 from the business type, owner D01 from the organisation,
        // unit pcs with base quantity 10, tax 13 from V13, and a receiving limit equal to the
        // quantity.
        ref(lineType, row, "linetype");
        ref(dept, row, "owner");
        assertEquals("成品", row.getString("materialname"));
        ref(data.pcs, row, "unit");
        eq(10, row.getBigDecimal("baseqty"));
        eq(13, row.getBigDecimal("taxrate"));
        eq(10, row.getBigDecimal("receiveqtyup"));
        // 10 × 5 = 50, less the 10% discount gives 45, plus 13% tax gives 50.85. The first payment
        // row is 30% of that, 15.255, rounded to 15.26.
        assertEquals(new BigDecimal("50.85"), po.getBigDecimal("totalallamount"));
        assertEquals(new BigDecimal("15.26"), po.getDynamicObjectCollection("billentry_pay").get(0).getBigDecimal("payamount"));
        DynamicObject subRow = row.getDynamicObjectCollection("billentry_sub").get(0);
        ref(data.kg, subRow, "subbaseunit");
        ref(dept, subRow, "subowner");
        // Issue quantity is 10 × 2 / 1 = 20, so the ratio is 2.
        eq(20, subRow.getBigDecimal("subqty"));
        eq(2, subRow.getBigDecimal("qtyratio"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refusalsCancelWithRowMessages() {
        // The appended row has feed method B but no issue rows, so it fails at row index 1.
        Map<String, Object> noBomRows = bill();
        ((List<Object>) noBomRows.get("billentry")).add(map("material", num("P001"), "qty", 1, "subtype", "B"));
        // The second issue row lacks a numerator, so it fails at issue row index 1.
        Map<String, Object> noNumerator = bill("e.subtype", "M");
        ((List<Object>) ((List<Map<String, Object>>) noNumerator.get("billentry")).get(0).get("billentry_sub"))
                .add(map("submaterial", num("C001"), "subunit", num("kg"), "subdeliverorg", num("1000")));
        // Each of the first eleven bills breaks one rule; only the last, an unchanged bill(), is
        // saved.
        BillImporter result = run(bill("org", num("2000")), bill("billtype", num("BT2")), bill("supplier", num("S009")),
                bill("providersupplier", num("S002")), bill("biztype", num("VMI")), bill("operator", num("OP9")),
                bill("paymode", "X"), bill("e.subtype", "N"), bill("e.linetype", num("030"), "e.subtype", "M"), noBomRows, noNumerator, bill());
        assertEquals(1, result.savedIds.size());
        // Keys of cancelMessages are input positions. Each message is prefixed with the failing
        // material row and issue row indexes, and header faults show 0,0.
        String[] expected = {"0,0:采购组织【2000】不在用户权限范围内。", "0,0:单据类型不符无法导入。",
                "0,0:订货供应商“S009”不在该采购组织的使用范围内。", "0,0:供货供应商【S002】没有供货职能，不允许导入。",
                "0,0:订货供应商“S001”不属于可VMI的供应商。", "0,0:业务员“OP9”没有该采购组织权限。", "0,0:付款方式不符无法导入。",
                "0,0:投料方式为不投料，发料明细不能有值。", "0,0:行类型为“费用项目”时，投料方式不能为“手工录入”。",
                "1,0:投料方式为BOM，请录入发料明细。", "0,1:投料方式为手工录入时，定额分子必录。"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(Collections.singletonList(expected[i]), result.cancelMessages.get(i));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void defaultsVmiOwnerUnitsDiscountAndRate() {
        // VMI business type with VMI supplier S002, an explicit operator group and USD settlement;
        // the row uses 2 boxes and a discount rate above 100.
        Map<String, Object> po = bill("biztype", num("VMI"), "supplier", num("S002"), "operatorgroup", num("G1"),
                "settlecurrency", num("USD"), "biztime", "2026-03-01", "e.unit", num("box"), "e.qty", 2,
                "e.discounttype", "A", "e.discountrate", 150);
        List<Object> rows = (List<Object>) po.get("billentry");
        rows.add(map("material", num("P001"), "qty", 1, "subtype", "N", "discounttype", "A", "discountrate", -5));
        rows.add(map("material", num("P001"), "qty", 1, "subtype", "N", "discounttype", "NULL", "discountrate", 10));
        DynamicObject saved = load(run(po), 0);
        // With only the group given, the operator is taken from its member.
        ref(op, saved, "operator");
        // USD settlement against organisation currency CNY uses the 7.1 rate.
        eq("7.1", saved.getBigDecimal("exchangerate"));
        List<DynamicObject> entry = saved.getDynamicObjectCollection("billentry");
        // Under VMI the row owner is the supplier, not the organisation's default owner.
        assertEquals("bd_supplier", entry.get(0).getString("ownertype"));
        assertEquals("S002", entry.get(0).getDynamicObject("owner").getString("number"));
        // Given an order date, the delivery date copies it instead of using today.
        assertEquals(saved.getDate("biztime"), entry.get(0).getDate("deliverdate"));
        eq(24, entry.get(0).getBigDecimal("baseqty"));
        eq(24, entry.get(0).getBigDecimal("receivebaseqtyup"));
        // Discount rates end up within 0 to 100: 150 becomes 100, -5 becomes 0, and type NULL
        // gives 0 even with rate 10.
        eq(100, entry.get(0).getBigDecimal("discountrate"));
        eq(0, entry.get(1).getBigDecimal("discountrate"));
        eq(0, entry.get(2).getBigDecimal("discountrate"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emptySubTypeTakesDefaultAndNonInvOrgKeepsSubRowWithoutDeliverOrg() {
        // Organisation 1000 now has orgfunctions 02 only, which changes how issue rows are filled.
        put(set(data.org, "orgfunctions", "02"));
        // A null feed method in the first row is replaced by the default M.
        Map<String, Object> po = bill("e.subtype", null);
        Map<String, Object> row = map("material", num("P001"), "qty", 1, "subtype", "M", "billentry_sub",
                new ArrayList<>(Collections.singletonList(map("submaterial", num("C001"), "subunit", num("kg"), "subdeliverorg", null, "qtynumerator", 1))));
        ((List<Object>) po.get("billentry")).add(row);
        List<DynamicObject> entry = load(run(po), 0).getDynamicObjectCollection("billentry");
        assertEquals("M", entry.get(0).getString("subtype"));
        DynamicObject subRow = entry.get(1).getDynamicObjectCollection("billentry_sub").get(0);
        // The issue row is saved with neither delivering organisation nor owner instead of being
        // refused.
        assertEquals(null, subRow.getDynamicObject("subdeliverorg"));
        assertEquals(null, subRow.getDynamicObject("subowner"));
    }
}
