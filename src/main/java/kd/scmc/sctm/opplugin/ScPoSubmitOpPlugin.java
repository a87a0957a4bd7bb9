/*
 * Loads the entry fields that BomValidator reads (entries, row change type, BOM, feeding method)
 * and registers ScPoSettleOrgValidator and then BomValidator on the operation.
 */
package kd.scmc.sctm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.sctm.validator.BomValidator;
import kd.scmc.sctm.validator.ScPoSettleOrgValidator;

public class ScPoSubmitOpPlugin extends AbstractOperationServicePlugIn{
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The parent is called first so any keys it requests stay in the list before these are
		// appended.
		super.onPreparePropertys(e);
		 e.getFieldKeys().add("billentry"); // 物料明细
		 e.getFieldKeys().add("entrychangetype"); // 行变更类型
		 e.getFieldKeys().add("bom"); // BOM
		 e.getFieldKeys().add("subtype"); // 投料方式
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ScPoSettleOrgValidator());
		e.addValidator(new BomValidator());
	}
  
}
