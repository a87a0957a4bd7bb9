/*
 * Prepares outsourcing purchase order bills for submit, audit and unaudit before the operation
 * transaction. Submit stamps each entry row with a sub-list number built from the bill number and
 * the row's position, and copies the header status and org onto the row. Audit and unaudit pass
 * each bill to ScPoHelper.updateEntryBillStatus with AUDIT or SAVE. That status update happens
 * only for the entity "sctm_scpo". Other operation keys do nothing.
 */
package kd.scmc.sctm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.scmc.sctm.business.ScPoHelper;

/**
 * @Description 委外采购订单
 **/
@SuppressWarnings("unused")
public class ScPoOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // beginSubmit reads every key added here, so removing one leaves that property unloaded
        // for the row and header reads below.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("org");

        // 分录
        fieldKeys.add("billentry");
        fieldKeys.add("subtype");
        fieldKeys.add("sublistno");
        fieldKeys.add("subliststatus");
        fieldKeys.add("entrypurorg");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Only "audit", "unaudit" and "submit" do any work; a null operation key would throw from
        // the string switch.
        switch (operationKey) {
            case "audit":
                this.beginAudit(dataEntities);
                break;
            case "unaudit":
                this.beginUnAudit(dataEntities);
                break;
            case "submit":
                this.beginSubmit(dataEntities);
                break;
            default:
                break;
        }
    }

    private void beginSubmit(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            String billNo = bill.getString("billno");
            String billStatus = bill.getString("billstatus");
            DynamicObject org = bill.getDynamicObject("org");

            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            // A bill without the entry collection is skipped entirely and keeps no row stamping.
            if (entry == null) {
                continue;
            }

            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);

                // Rows that ScPoHelper.isNotInput accepts get their sub-list number cleared, so a
                // row that changes category between submits loses its old number.
                if (ScPoHelper.isNotInput(row)) {
                    row.set("sublistno", null);
                } else {
                    // The index i is the row's position in the collection, so numbers follow
                    // current row order, and a deleted middle row shifts the numbers after it on
                    // the next submit.
                    row.set("sublistno", this.getSubListNo(billNo, i));
                }

                // Every row, including rows with a cleared number, takes the header status and org
                // as they are at submit time.
                row.set("subliststatus", billStatus);
                row.set("entrypurorg", org);
            }

        }
    }

    private void beginUnAudit(DynamicObject[] dataEntities) {
        this.updateEntryBillStatus(dataEntities, StatusEnum.SAVE);
    }

    private void beginAudit(DynamicObject[] dataEntities) {
        this.updateEntryBillStatus(dataEntities, StatusEnum.AUDIT);
    }

    private void updateEntryBillStatus(DynamicObject[] dataEntities, StatusEnum statusEnum) {
        // Audit status is pushed down only for the "sctm_scpo" entity; any other entity bound to
        // this plugin skips the update.
        if ("sctm_scpo".equals(this.billEntityType.getName())) {
            for (DynamicObject bill : dataEntities) {
                ScPoHelper.updateEntryBillStatus(bill, statusEnum);
            }
        }
    }

    private String getSubListNo(String orderNo, int rowIndex) {
        // The position is made 1-based and padded to four digits: bill "PO01" with rowIndex 0
        // gives "PO01#0001". Index 9999 gives "PO01#10000", because %04d pads but never truncates.
        return orderNo + "#" + String.format("%04d", rowIndex + 1);
    }

}
