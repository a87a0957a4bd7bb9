/*
 * Checks each entry row's BOM against its feeding method. Rows with a null or cancel change type,
 * or a blank subtype, are skipped. A BOM feeding method requires a BOM, and any other method
 * requires the BOM to be empty. When the operation's custom parameter ischeckbomcompliance is
 * true, a row with feeding method BOM and a BOM also needs the BOM's material to match the master
 * of the row's material. Each failing row adds an error that names its one-based row number.
 */
package kd.scmc.sctm.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.sctm.common.enums.SubType;

public class BomValidator extends AbstractValidator {
    private static final  String PARAM_ISCHECKBOMCOMPLIANCE = "ischeckbomcompliance";
	/**
	 * Adds material to the loaded fields because the compliance check reads both the entry
	 * material and the BOM material.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("billentry");
		preparePropertys.add("entrychangetype");
		preparePropertys.add("bom");
		preparePropertys.add("material");
		preparePropertys.add("subtype");
		return preparePropertys;
	}

	@Override
	public void validate() {
	    // Compliance checking is off unless the custom parameter string carries
	    // ischeckbomcompliance with the text true, in any letter case; a missing validation map or
	    // a blank parameter leaves it off.
	    boolean isCheckBomCompliance = false;
		Map<String, Object> validation = getValidation();
		if (validation != null) {
		    String customparameter = (String) validation.get("customparameter");
		    if(StringUtils.isNotBlank(customparameter)) {
				 String isCheckBomComplianceStr = MethodParameterUtil.getValue(customparameter, PARAM_ISCHECKBOMCOMPLIANCE);
				 isCheckBomCompliance = "true".equalsIgnoreCase(isCheckBomComplianceStr);
		    }
		}
		
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (null != entrys && entrys.size() > 0) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					String subType = entry.getString("subtype");
					String changeType = entry.getString("entrychangetype");
					DynamicObject bom = entry.getDynamicObject("bom");
					// A null change type skips the row just as a cancelled row does, so only rows
					// with a known non-cancel change type and a set subtype are checked.
					if (null != changeType && !ChangeTypeEnum.CANCEL.getValue().equals(changeType)
							&& StringUtils.isNotBlank(subType)) {
						if (null == bom && SubType.BOM.getValue().equals(subType)) {
							addMessage(data, String.format(
									ResManager.loadKDString("物料明细第%1$s行的”投料方式“为BOM，请录入“BOM编码”。",
											"BomValidator_0", "scmc-sctm"),
									i + 1), ErrorLevel.Error);
						} else if (null != bom && !SubType.BOM.getValue().equals(subType)) {
							// Picks the display name for the message; a subtype other than INPUT
							// or NOT_INPUT gives an empty name.
							String subTypeName = subType.equals(SubType.INPUT.getValue()) ? SubType.INPUT.getName()
									: (subType.equals(SubType.NOT_INPUT.getValue()) ? SubType.NOT_INPUT.getName() : "");
							addMessage(data, String.format(
									ResManager.loadKDString("第%1$s行”投料方式“为%2$s，“BOM编码”应为空，请修改。",
											"BomValidator_1", "scmc-sctm"),
									i + 1, subTypeName), ErrorLevel.Error);
						} else if(isCheckBomCompliance && bom != null){
						    DynamicObject bomMaterial = bom.getDynamicObject("material");
						    DynamicObject material = entry.getDynamicObject("material");

							if (material != null && bomMaterial != null) {
								DynamicObject masterid = material.getDynamicObject("masterid");

								// Comparison uses the master id of the row material against the
								// primary key of the BOM material, so a row whose material has no
								// master id is not checked.
								if (masterid != null) {
									long materialId = masterid.getLong("id");
									Long bomMaterialId = (Long) bomMaterial.getPkValue();

									// Example: if the row's material has master 10 and the BOM's
									// material key is 12, the row gets an error; equal ids pass.
									if (bomMaterialId != null && bomMaterialId.compareTo(materialId) != 0) {
										addMessage(data, String.format(
												ResManager.loadKDString(
												"第%1$s行“BOM编码”不是“物料编码”已审核可用的委外BOM，请修改。",
												"BomValidator_2", "scmc-sctm"),
												i + 1), ErrorLevel.Error);
									}

								}

							}
						}
					}
				}
			}

		}

	}
	

}
