/*
 * Walks one outsourced purchase order through the host as a user would. seed saves each piece of
 * base data at once, so later seeds can point to it. The BillView and its BillModel then take
 * header values, one material row and one issue row, and that model is the only state every later
 * step writes to and reads from. Save, submit and audit run in that order. Finally the bill is
 * read back from the model and its status, row fields and issue quantities are printed.
 */
package example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.BillView;
import kd.bos.host.BillModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例：扮演宿主走一遍委外采购订单：准备基础资料，新建单据，录入物料明细与发料明细，保存、提交、审核，打印结果。
 */
public class ScPoExample {

    public static void main(String[] args) {
        // 基础资料：采购兼库存组织、供应商、两个计量单位、成品与组件物料
        DynamicObject org = seed("bos_org", "number", "1000", "name", "委外组织", "orgfunctions", "02,05");
        // The organisation must already be saved before it can name itself as default owner, so it
        // is saved a second time after this set. Issue rows take their owner from this field.
        org.set("defaultowner", org);
        SaveServiceHelper.save(new DynamicObject[]{org});
        DynamicObject supplier = seed("bd_supplier", "number", "S001", "name", "加工厂", "createorg", org);
        DynamicObject pcs = seed("bd_measureunits", "number", "pcs", "precision", 2, "precisionaccount", "1");
        DynamicObject kg = seed("bd_measureunits", "number", "kg", "precision", 3, "precisionaccount", "1");
        DynamicObject product = seed("bd_material", "number", "P001", "name", "成品", "baseunit", pcs, "createorg", org);
        // The material-row field takes this purchase-info record, not the bd_material itself,
        // which is why its key is the one set at row 0 below.
        DynamicObject productPurInfo = seed("bd_materialpurchaseinfo", "masterid", product, "purchaseunit", pcs);
        DynamicObject component = seed("bd_material", "number", "C001", "name", "组件", "baseunit", kg, "createorg", org);

        // 新建委外采购订单，录入表头
        BillView view = BillView.create("sctm_scpo");
        BillModel model = view.getModel();
        model.setValue("billno", "SCPO-0001");
        model.setValue("org", org.getPkValue());
        model.setValue("supplier", supplier.getPkValue());
        model.setValue("biztime", new Date());

        // 物料明细：成品 10 个，单价 5
        model.createNewEntryRow("billentry");
        model.setValue("material", productPurInfo.getPkValue(), 0);
        model.setValue("unit", pcs.getPkValue(), 0);
        model.setValue("baseunit", pcs.getPkValue(), 0);
        model.setValue("price", new BigDecimal("5"), 0);
        model.setValue("baseqty", new BigDecimal("10"), 0);
        model.setValue("qty", new BigDecimal("10"), 0);

        // 发料明细：选中物料行，点“增行”，录入组件，定额 3/2
        view.selectRows("billentry", 0);
        if (view.clickItem("toolbar_sub", "addrow_sub")) {
            model.createNewEntryRow("billentry_sub");
            // Index 0 here addresses the first issue row under the selected material row. With
            // quantity 10 and ratio 3/2, the issue quantity is expected to come out as 10 × 3 / 2
            // = 15.
            model.setValue("submaterial", component.getPkValue(), 0);
            model.setValue("qtynumerator", new BigDecimal("3"), 0);
            model.setValue("qtydenominator", new BigDecimal("2"), 0);
        }

        // A failed operation does not stop the loop, so a later operation still runs and reports
        // its own result and messages.
        for (String operation : new String[]{"save", "submit", "audit"}) {
            OperationResult result = view.invokeOperation(operation);
            System.out.println(operation + ": " + (result.isSuccess() ? "成功" : "失败"));
            for (ValidateResult message : result.getMessages()) {
                System.out.println("  " + message.getLevel() + " " + message.getMessage());
            }
        }

        // The data entity is read after the operations, so status, sublistno, subliststatus and
        // issue quantities show whatever those operations wrote back.
        DynamicObject bill = model.getDataEntity();
        System.out.println("单据 " + bill.getString("billno") + " 状态 " + bill.getString("billstatus"));
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            System.out.println("  物料明细 " + row.getInt("seq") + ": sublistno=" + row.getString("sublistno")
                    + " subliststatus=" + row.getString("subliststatus"));
            for (DynamicObject subRow : row.getDynamicObjectCollection("billentry_sub")) {
                System.out.println("    发料明细 " + subRow.getDynamicObject("submaterial").getString("number")
                        + ": subqty=" + subRow.getBigDecimal("subqty") + " subbaseqty=" + subRow.getBigDecimal("subbaseqty"));
            }
        }
    }

    /**
     * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a non-String key throws ClassCastException.
     */
    private static DynamicObject seed(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
