/*
 * Checks bills that do not allow overpayment and reports an error when an entry row suggests
 * overpayment should be allowed. A row that is not a gift and has a price of zero causes one
 * error. A row whose receipt upper-limit base quantity is greater than its base quantity causes
 * another. Rows with the cancel change type are skipped, and each of the two errors is added at
 * most once per bill; the loop stops once both are found.
 */
package kd.scmc.sctm.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;

public class ScPoAllowOverPayValidator extends AbstractValidator{

	private static final Log log = LogFactory.getLog(ScPoAllowOverPayValidator.class);

	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("receivebaseqtyup"); // 收货上限基本单位数量
		preparePropertys.add("baseqty"); // 基本数量
		preparePropertys.add("price"); // 单价
		preparePropertys.add("isallowoverpay"); // 允许超额付款
		preparePropertys.add("entrychangetype"); // 行变更类型
		preparePropertys.add("ispresent"); // 是否赠品
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			// Bills that allow overpayment need none of these checks, so they are skipped in full.
			boolean isAllowOverPay = bill.getBoolean("isallowoverpay");
			if (isAllowOverPay) {
				continue;
			}

			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// Both flags are reset for each bill, so a later bill can report the same errors
			// again.
			boolean hasPriceErrorCode = false;
			boolean hasUpQtyOrAmountErrorCode = false;
			if (null != entrys && entrys.size() > 0) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					if (hasPriceErrorCode && hasUpQtyOrAmountErrorCode) {
						break;
					}

					// 变更类型为取消行，不进行校验
					String changeType = entry.getString("entrychangetype");
					if (null != changeType && ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {

						continue;
					}

					// 同类错误已提示过则不再对后续行重复校验
					if (!hasPriceErrorCode) {
						BigDecimal price = entry.getBigDecimal("price");
						boolean isPresent = entry.getBoolean("ispresent");
						// A null price is not treated as zero, and gifts are exempt because a zero
						// price is expected for them.
						if (!isPresent && null != price && BigDecimal.ZERO.compareTo(price) == 0) {
							addErrorMessage(data, ResManager.loadKDString("物料明细单价为0，应修改允许超额付款为“是”。",
									"ScPoAllowOverPayValidator_0", "scmc-sctm"));
							hasPriceErrorCode = true;
						}

					}

					if (!hasUpQtyOrAmountErrorCode) {
						BigDecimal baseQty = entry.getBigDecimal("baseqty");
						BigDecimal receiveBaseQtyUp = entry.getBigDecimal("receivebaseqtyup");

						// Example: base quantity 10 with upper limit 12 gives an error; an upper
						// limit of 10 or less, or a null on either side, passes.
						if (null != baseQty && null != receiveBaseQtyUp && receiveBaseQtyUp.compareTo(baseQty) > 0) {
							addErrorMessage(data,
									ResManager
											.loadKDString(
													"物料明细收货上限数量大于数量，应允许超额付款，请修正。",
													"ScPoAllowOverPayValidator_1", "scmc-sctm"));
							hasUpQtyOrAmountErrorCode = true;
						}
					}

				}
			}
		}

	}

}
