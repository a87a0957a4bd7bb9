/*
 * Requires each active material row whose feed type is input or BOM to have at least one
 * non-cancelled issue-detail row. validate walks each bill's material rows and skips those that
 * need no issue details. It calls isAllChangeCancel to test the sub-rows. Each offending row gets
 * its own error, showing its 1-based number and the feed type's name.
 */
package kd.scmc.sctm.validator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.scmc.sctm.common.enums.SubType;

/**
 * 发料明细校验器
 */
public class ScPoSubEntryValidator extends AbstractValidator implements Serializable {
	private static final long serialVersionUID = 5632045684071220622L;

	@Override
	public Set<String> preparePropertys() {
		Set<String> fieldKeys = new HashSet<>(16);
		fieldKeys.add("entrychangetype");
		fieldKeys.add("subtype");
		fieldKeys.add("subentrychangetype");
		return fieldKeys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity extendedData : this.dataEntities) {
			DynamicObject bill = extendedData.getDataEntity();
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
			if (entry != null) {
				for (int i = 0; i < entry.size(); i++) {
					DynamicObject row = entry.get(i);
					// 物料明细 投料方式为 '非输入' 或该行已取消，无须校验
					String subType = row.getString("subtype");
					if (subType == null || SubType.NOT_INPUT.getValue().equals(subType)
							|| ChangeTypeEnum.isCancel(row.getString("entrychangetype"))) {
						continue;
					}

					DynamicObjectCollection subEntry = row.getDynamicObjectCollection("billentry_sub");
					// 物料明细 投料方式为 '输入'、'BOM'，需录入发料明细，且至少有一行未取消
					if (subEntry == null || isAllChangeCancel(subEntry)) {
						// This stays empty for any feed type other than input or BOM.
						String subTypeName = "";
						if (subType.equals(SubType.INPUT.getValue())) {
							subTypeName = SubType.INPUT.getName();
						} else if (subType.equals(SubType.BOM.getValue())) {
							subTypeName = SubType.BOM.getName();
						}
						// Index i is zero-based, so the third row (i = 2) is reported as row 3.
						this.addErrorMessage(extendedData, String.format(ResManager.loadKDString(
								"物料明细第%1$s行的投料方式为%2$s，请录入发料明细。", "ScPoSubEntryValidator_0", "scmc-sctm"),
								i + 1, subTypeName));
					}

				}
			}
		}
	}

	private boolean isAllChangeCancel(DynamicObjectCollection subEntry) {
		for (DynamicObject subRow : subEntry) {
			// The first sub-row that is not cancelled proves the entry still has a live issue
			// detail.
			if (!ChangeTypeEnum.isCancel(subRow.getString("subentrychangetype"))) {
				return false;
			}
		}
		return true;
	}

}
