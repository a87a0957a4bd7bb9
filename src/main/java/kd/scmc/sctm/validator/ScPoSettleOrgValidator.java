/*
 * Stops a bill from passing when its payment plan has an active prepayment row but its active
 * material rows have different settlement organizations. preparePropertys lists the entry fields
 * that validate reads. validate first scans each bill's payment rows for a prepayment flag. It
 * then compares each active material row's settlement organization with the first one found, by
 * primary key, and reports at most one error per bill.
 */
package kd.scmc.sctm.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;

/**
 * 付款计划存在预付行时，校验物料明细的结算组织是否相同
 */
public class ScPoSettleOrgValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("billentry");
		preparePropertys.add("entrysettleorg");
		preparePropertys.add("billentry_pay");
		preparePropertys.add("isprepay");
		preparePropertys.add("entrychangetype");
		preparePropertys.add("payentrychangetype");
		return preparePropertys;
	}

	@Override
	public void validate() {

		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			// 付款计划存在预付为是的行
			boolean isPrePay = false;
			DynamicObjectCollection payEntries = bill.getDynamicObjectCollection("billentry_pay");
			if (payEntries != null && payEntries.size() > 0) {
				for (int i = 0; i < payEntries.size(); i++) {
					DynamicObject entry = payEntries.get(i);
					// A cancelled row short-circuits before the assignment, so isPrePay stays
					// false. The first active row with the flag set stores true and ends the scan.
					if (!ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("payentrychangetype"))
							&& (isPrePay = entry.getBoolean("isprepay"))) {
						break;
					}
				}
			}
			if (isPrePay) {
				DynamicObjectCollection materialEntries = bill.getDynamicObjectCollection("billentry");
				// 物料明细的结算组织必须相同
				DynamicObject cachedSettleOrg = null;
				// A single material row can never conflict, so the comparison only runs when there
				// are two or more rows.
				if (materialEntries != null && materialEntries.size() > 1) {
					for (int i = 0; i < materialEntries.size(); i++) {
						DynamicObject entry = materialEntries.get(i);
						if (!ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("entrychangetype"))) {
							DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
							if (cachedSettleOrg == null) {
								cachedSettleOrg = settleOrg;
							} else {
								// Rows with no settlement organization are skipped. For example,
								// orgs A, none, B are flagged at the third row.
								if (settleOrg != null && !cachedSettleOrg.getPkValue().equals(settleOrg.getPkValue())) {
									this.addErrorMessage(data, ResManager.loadKDString(
											"付款计划预付为“是”时，物料明细的结算组织必须相同，请修改。", "ScPoSettleOrgValidator_0",
											"scmc-sctm"));
									// One message per bill is enough, so the scan stops at the
									// first mismatch.
									break;
								}
							}
						}
					}
				}
			}
		}
	}
}
