/*
 * Builds the shared test data. The constructor clears the host Store, then saves an organisation,
 * a supplier, two units, a product with its purchase info and a component, and exposes each as a
 * final field. save, create and set work on key/value pairs, and bill assembles an unsaved order
 * from the fields. run executes an operation and messages flattens its result. Because the Store
 * is cleared first, the constructor must run before a test saves anything else.
 */
package kd.scmc.sctm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：清空替身存储后准备基础资料（采购兼库存组织、供应商、计量单位、成品与组件），并构造委外采购订单。
 */
public class ScPoFixture {

    public final DynamicObject org;
    public final DynamicObject supplier;
    public final DynamicObject pcs;
    public final DynamicObject kg;
    public final DynamicObject product;
    public final DynamicObject productInfo;
    public final DynamicObject component;

    public ScPoFixture() {
        // Every new fixture starts from an empty store, so test instances do not see records saved
        // by earlier ones.
        Store.clear();
        org = save("bos_org", "number", "1000", "orgfunctions", "02,05");
        supplier = save("bd_supplier", "number", "S001", "createorg", org, "bizfunction", "1,2,3,4");
        pcs = save("bd_measureunits", "number", "pcs", "precision", 2, "precisionaccount", "1");
        kg = save("bd_measureunits", "number", "kg", "precision", 3, "precisionaccount", "1");
        product = save("bd_material", "number", "P001", "name", "成品", "baseunit", pcs, "createorg", org, "status", "C", "enable", "1");
        // Material rows reference this purchase-info record rather than the product itself.
        productInfo = save("bd_materialpurchaseinfo", "number", "P001", "masterid", product, "purchaseunit", pcs);
        component = save("bd_material", "number", "C001", "name", "组件", "baseunit", kg, "createorg", org, "status", "C", "enable", "1");
    }

    /** 保存一个对象到替身存储，属性成对给出 */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = create(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject create(String entity, Object... values) {
        // Only builds the object; nothing is stored until save or SaveServiceHelper is called.
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), values);
    }

    public static DynamicObject set(DynamicObject obj, Object... values) {
        // Pairs are read as key then value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a repeated key overwrites the earlier value.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** 未保存的委外采购订单：给定行数的物料明细（成品 10 个，单价 5，投料方式 M，各一行组件发料明细） */
    public DynamicObject bill(String billNo, int rows) {
        // Header references are this instance's own objects, so the bill only fits the data this
        // fixture saved.
        DynamicObject bill = create("sctm_scpo", "billno", billNo, "org", org, "supplier", supplier, "biztime", new Date());
        for (int i = 0; i < rows; i++) {
            // Each iteration adds one material row with one issue row under it. The issue row gets
            // quantities of 10 but no numerator or denominator.
            DynamicObject row = set(bill.getDynamicObjectCollection("billentry").addNew(), "material", productInfo,
                    "unit", pcs, "baseunit", pcs, "qty", BigDecimal.TEN, "baseqty", BigDecimal.TEN, "price", new BigDecimal(5));
            set(row.getDynamicObjectCollection("billentry_sub").addNew(), "submaterial", component, "subunit", kg, "subbaseunit", kg,
                    "subqty", BigDecimal.TEN, "subbaseqty", BigDecimal.TEN);
        }
        return bill;
    }

    /** 以宿主的方式执行单据的操作 */
    public static OperationResult run(String operation, DynamicObject... bills) {
        // All bills go to one call with default options, so one result covers every bill passed.
        return OperationServiceHelper.executeOperate(operation, "sctm_scpo", bills, OperateOption.create());
    }

    public static List<String> messages(OperationResult result) {
        // Keeps only the message texts; levels are dropped.
        return result.getMessages().stream().map(ValidateResult::getMessage).collect(Collectors.toList());
    }
}
