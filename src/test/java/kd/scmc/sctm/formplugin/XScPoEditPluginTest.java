/*
 * Checks the change-bill edit view of sctm_xscpo when a row's subtype or material changes. Sub
 * rows carrying change types B or A are cancelled or removed, and blank-typed sub rows stay. A
 * subtype change on a row whose only sub row is blank goes through without a prompt, while the row
 * holding B and A asks for subtype_confirm first. A material change applies at once.
 */
package kd.scmc.sctm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.BillView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sctm.ScPoFixture;

/**
 * 变更单界面（ScPoEditPlugin）：修改投料方式、物料时按发料明细的变更类型取消或删除
 */
public class XScPoEditPluginTest {

    private final ScPoFixture data = new ScPoFixture();

    private List<String> subChangeTypes(BillView view, int row) {
        return view.getModel().getDataEntity().getDynamicObjectCollection("billentry").get(row)
                .getDynamicObjectCollection("billentry_sub").stream().map(sub -> sub.getString("subentrychangetype")).collect(Collectors.toList());
    }

    @Test
    public void changeBillCancelsChangedAndRemovesAddedSubRows() {
        DynamicObject x = ScPoFixture.create("sctm_xscpo", "billno", "PO-1", "org", data.org);
        // One array per entry row lists the change types of its sub rows: row 0 has a single blank
        // one, row 1 has B, A and blank, and row 2 has B and A.
        String[][] subs = {{""}, {"B", "A", ""}, {"B", "A"}};
        for (String[] types : subs) {
            DynamicObject row = ScPoFixture.set(x.getDynamicObjectCollection("billentry").addNew(), "material", data.productInfo, "subtype", "M");
            for (String type : types) {
                ScPoFixture.set(row.getDynamicObjectCollection("billentry_sub").addNew(), "submaterial", data.component, "subentrychangetype", type);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{x});
        BillView view = BillView.open("sctm_xscpo", x.getPkValue());

        // Row 0 has nothing but a blank-typed sub row, so no confirmation appears and the row is
        // left unchanged.
        view.getModel().setValue("subtype", "N", 0);
        assertNull(view.getConfirmCallBackId());
        assertEquals(Arrays.asList(""), subChangeTypes(view, 0));

        view.getModel().setValue("subtype", "N", 1);
        assertEquals("subtype_confirm", view.getConfirmCallBackId());
        // After Yes, of the sub rows B, A and blank, one ends as C and one is removed, leaving C
        // followed by the blank row.
        view.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("C", ""), subChangeTypes(view, 1));

        DynamicObject other = ScPoFixture.save("bd_materialpurchaseinfo", "number", "P002", "masterid", data.product);
        // Switching row 2 to another purchase info of the same master product needs no
        // confirmation and leaves a single C sub row.
        view.getModel().setValue("material", other.getPkValue(), 2);
        assertNull(view.getConfirmCallBackId());
        assertEquals(Arrays.asList("C"), subChangeTypes(view, 2));
    }
}
