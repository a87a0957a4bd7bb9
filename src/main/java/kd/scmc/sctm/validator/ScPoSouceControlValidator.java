/*
 * Checks purchase bill entries against approved source lists and against purchase batch limits,
 * adding messages to the bills. validate collects the distinct orgs of all bills and loads their
 * app parameters in one batch call. It then reads two settings per org: the control level
 * (purbatchcontrol, default "A") and the batch source (batchcontrolsource, default "B"). For each
 * bill, querySourceListInfo fetches the matching source list rows into a map keyed by org,
 * material, group and supplier. validateSourceControlAndPurBatch then walks the entries, looking
 * up that map and calling validatePurBatch row by row.
 */
package kd.scmc.sctm.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;

/**
 * 货源控制-采购
 *
 */
public class ScPoSouceControlValidator extends AbstractValidator {

	/**
	 * 指定校验的字段
     */
    @Override
    public Set<String> preparePropertys() {
        // Header keys and entry keys are listed by bare name, with "billentry" naming the entry
        // collection; every property read later through getDynamicObject or getBigDecimal on the
        // bill or its entries must be covered here.
        Set<String> fieldKeys = new HashSet<>(16);
        fieldKeys.add("entrychangetype");
        fieldKeys.add("org");
        fieldKeys.add("supplier");
        fieldKeys.add("biztime");
        fieldKeys.add("material");
        fieldKeys.add("baseqty");
        fieldKeys.add("qty");
        fieldKeys.add("unit");
        fieldKeys.add("billentry");
        return fieldKeys;
    }
    
	/**
	 * 校验入口
	 */
	public void validate() {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		int length = dataEntities.length;
		// Distinct org ids are gathered first so the parameters for all bills load in a single
		// cached call instead of one call per bill.
		Set<Long> orgIds = new HashSet<>(10);
		// 所有的组织
		for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity data = dataEntities[i];
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
            	orgIds.add((Long)org.getPkValue());
            }
        }
		// When no bill has an org there is nothing to check, since every bill would be skipped by
		// the org test in the loop below anyway.
		if (orgIds.isEmpty()) {
			return;
		}
		// 查询所有组织的批量配置
		AppParam appParam = new AppParam("2FMGQ3DIDO+T", "02", null, 0L);
	    // The returned map is keyed by org id as a string; getParamByKey parses those keys back to
	    // Long.
	    Map<String, Map<String, Object>> map = SystemParamServiceHelper
	           .loadBatchAppParameterByOrgFromCache(appParam, new ArrayList<>(orgIds));
	    // {组织id:{参数:值}}
	    Map<Long, String> valiLevelMap = getParamByKey(orgIds, map, "purbatchcontrol", "A");
	    Map<Long, String> valiSourceMap = getParamByKey(orgIds, map, "batchcontrolsource", "B");
	    for (int i = 0; i < length; i++) {
            ExtendedDataEntity data = dataEntities[i];
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject supplier = bill.getDynamicObject("supplier");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // Bills lacking an org, a supplier or entries are skipped without a message, because
            // both the query and the row checks need all three.
            if ((org == null) || (entrys == null || entrys.isEmpty()) || (supplier == null)) {
            	continue;
            }
            Long orgId = (Long) org.getPkValue();
            String validateLevel = valiLevelMap.get(orgId);
            String valiSource = valiSourceMap.get(orgId);
            // The source list is queried once per bill, scoped to that bill's org, supplier,
            // business time and materials.
            Map<String, SourceListInfo> sourceListInfoMap = querySourceListInfo(data, validateLevel, valiSource);
            validateSourceControlAndPurBatch(data, sourceListInfoMap, validateLevel, valiSource);
        }
	}

	/**
	 * 逐行校验货源控制及采购批量
	 */
	private void validateSourceControlAndPurBatch(ExtendedDataEntity data, Map<String, SourceListInfo> sourceListInfoMap, String validateLevel, String valiSource) {
		DynamicObject bill = data.getDataEntity();
        DynamicObject org = bill.getDynamicObject("org");
        Long orgId = (Long)org.getPkValue();
        DynamicObject supplier = bill.getDynamicObject("supplier");
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        // The loop index j is zero-based, so j + 1 is passed on as the row number shown in
        // messages.
        for (int j = 0; j < entrys.size(); j++) {
        	DynamicObject entry = entrys.get(j);
        	DynamicObject material = entry.getDynamicObject("material");
        	String entryChangeType = entry.getString("entrychangetype");
        	// Rows with change type "C" get neither the source control check nor the batch check.
        	if ("C".equals(entryChangeType)) {
        		continue;
        	}
        	SourceListInfo sourceListInfo = null;
        	if (material != null) {
        		boolean isapprovedsupplier = material.getBoolean("isapprovedsupplier");
        		// At level "A", materials not flagged isapprovedsupplier are skipped completely;
        		// at other levels they fall through to the batch check.
        		if (!isapprovedsupplier && "A".equals(validateLevel)) {
        			continue;
        		}
        		DynamicObject master = material.getDynamicObject("masterid");
        		if (master != null) {
        			Object masterPkValue = master.getPkValue();
        			// 以物料+供应商取值
        			String dimenKey = getDimenKey(orgId, (Long)masterPkValue, 0L, (Long)supplier.getPkValue());
        			sourceListInfo = sourceListInfoMap.get(dimenKey);
        			// A material-specific source list line takes precedence; the group-level line,
        			// keyed with material 0, is used only when no material match exists.
        			if (sourceListInfo == null) {
        				// 以物料分组+供应商取值
        				DynamicObject group = master.getDynamicObject("group");
        				if (group != null) {
        					Long materialGroupId = (Long)group.getPkValue();
        					dimenKey = getDimenKey(orgId, 0L, materialGroupId, (Long)supplier.getPkValue());
        					sourceListInfo = sourceListInfoMap.get(dimenKey);
        				}
        			}
        			// A missing match is a hard error only for approved-supplier materials,
        			// whatever the control level; non-approved materials only go on to the batch
        			// check.
        			if (sourceListInfo == null && isapprovedsupplier) {
        				String msg = String.format(ResManager.loadKDString("第%1$s行物料明细不满足货源控制。", "ScPoSouceControlValidator_0", "scmc-sctm"), j + 1);
        				addMessage(data, msg, ErrorLevel.Error);
        			}
        		}
        	}
        	// This runs even when the material is null or nothing matched; a null sourceListInfo
        	// makes validatePurBatch use the material's own purchase data.
        	validatePurBatch(data, sourceListInfo, entry, j + 1, validateLevel, valiSource);
        }
	}
	
	/**
	 * 校验采购批量：有货源清单且来源为货源清单时按货源清单，否则按物料采购信息
	 */
	private void validatePurBatch(ExtendedDataEntity data, SourceListInfo sourceListInfo, DynamicObject entry, int rowNum, String validateLevel, String valiSource) {
		// Control level "A" turns batch checking off, so no quantity messages are produced at that
		// level.
		if ("A".equals(validateLevel)) {
			return;
		}
		BigDecimal baseQty = entry.getBigDecimal("baseqty");
		// A missing or zero base quantity ends the check; this also keeps getDesQty from dividing
		// by baseQty when it is zero.
		if (baseQty == null || BigDecimal.ZERO.compareTo(baseQty) == 0) {
			return;
		}
		BigDecimal qty = entry.getBigDecimal("qty");
		// Source list limits apply only when a line matched and the batch source is "A"; every
		// other case uses the limits on the material.
		if (sourceListInfo != null && "A".equals(valiSource)) {
			BigDecimal sourceListMaxOrderBaseQty = sourceListInfo.getMaxOrderBaseQty();
			BigDecimal sourceListMinOrderBaseQty = sourceListInfo.getMinOrderBaseQty();
			BigDecimal sourceListPackingBaseQty = sourceListInfo.getPackingBaseQty();
			
			// A limit of zero means no limit. Comparison is in base units, while the message shows
			// the limit converted to the entry's own unit through getDesQty.
			if (sourceListMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(sourceListMaxOrderBaseQty) > 0) {
				BigDecimal maxBillQty = getDesQty(sourceListMaxOrderBaseQty, qty, baseQty, entry.getDynamicObject("unit"));
				// Level "C" gives the blocking wording and the other levels ask whether to
				// continue; addPurBatchErrorMsg then chooses warning or error from the same level.
				String msg = validateLevel.equals("C") ? String.format(ResManager.loadKDString("第%1$s行，订单“数量”大于货源清单中最大订单量%2$s，无法提交请修改。", "ScPoSouceControlValidator_1", "scmc-sctm"), rowNum, maxBillQty) : String.format(ResManager.loadKDString("第%1$s行，订单“数量”大于货源清单中最大订单量%2$s，是否继续？", "ScPoSouceControlValidator_2", "scmc-sctm"), rowNum, maxBillQty);
				addPurBatchErrorMsg(data, msg, validateLevel);
			}
			
			if (sourceListMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(sourceListMinOrderBaseQty) < 0) {
				BigDecimal minBillQty = getDesQty(sourceListMinOrderBaseQty, qty, baseQty, entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C") ? String.format(ResManager.loadKDString("第%1$s行，订单“数量”小于货源清单中最小订单量%2$s，无法提交请修改。", "ScPoSouceControlValidator_3", "scmc-sctm"), rowNum, minBillQty) : String.format(ResManager.loadKDString("第%1$s行，订单“数量”小于货源清单中最小订单量%2$s，是否继续？", "ScPoSouceControlValidator_4", "scmc-sctm"), rowNum, minBillQty);
				addPurBatchErrorMsg(data, msg, validateLevel);
			}
			
			// The base quantity must be a whole multiple of the packing quantity: with packing 12,
			// a base quantity of 30 leaves remainder 6 and is reported, while 24 passes.
			if (sourceListPackingBaseQty.compareTo(BigDecimal.ZERO) != 0 && !isDivideToInt(baseQty, sourceListPackingBaseQty)) {
				BigDecimal packingBillQty = getDesQty(sourceListPackingBaseQty, qty, baseQty, entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C") ? String.format(ResManager.loadKDString("第%1$s行，订单“数量”不符合货源清单中包装批量%2$s的整数倍，无法提交请修改。", "ScPoSouceControlValidator_5", "scmc-sctm"), rowNum, packingBillQty) : String.format(ResManager.loadKDString("第%1$s行，订单“数量”不符合货源清单中包装批量%2$s的整数倍，是否继续？", "ScPoSouceControlValidator_6", "scmc-sctm"), rowNum, packingBillQty);
				addPurBatchErrorMsg(data, msg, validateLevel);
			}
		} else {
			// Without a material there are no purchase limits to read, so the row is not checked
			// further.
			DynamicObject material = entry.getDynamicObject("material");
			if (material == null) {
				return;
			}
			BigDecimal matMaxOrderBaseQty = material.getBigDecimal("maxbillbaseqty");
			BigDecimal matMinOrderBaseQty = material.getBigDecimal("minbillbaseqty");
			BigDecimal matPackingBaseQty = material.getBigDecimal("packingbaseqty");
			// The same three checks as the source list branch, using the material's maximum,
			// minimum and packing base quantities with zero again meaning unset.
			if (matMaxOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(matMaxOrderBaseQty) > 0) {
				BigDecimal maxBillQty = getDesQty(matMaxOrderBaseQty, qty, baseQty, entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C") ? String.format(ResManager.loadKDString("第%1$s行，订单“数量”大于物料采购信息中最大订单量%2$s，无法提交请修改。", "ScPoSouceControlValidator_7", "scmc-sctm"), rowNum, maxBillQty) : String.format(ResManager.loadKDString("第%1$s行，订单“数量”大于物料采购信息中最大订单量%2$s，是否继续？", "ScPoSouceControlValidator_8", "scmc-sctm"), rowNum, maxBillQty);
				addPurBatchErrorMsg(data, msg, validateLevel);
			}
			if (matMinOrderBaseQty.compareTo(BigDecimal.ZERO) != 0 && baseQty.compareTo(matMinOrderBaseQty) < 0) {
				BigDecimal minBillQty = getDesQty(matMinOrderBaseQty, qty, baseQty, entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C") ? String.format(ResManager.loadKDString("第%1$s行，订单“数量”小于物料采购信息中最小订单量%2$s，无法提交请修改。", "ScPoSouceControlValidator_9", "scmc-sctm"), rowNum, minBillQty) : String.format(ResManager.loadKDString("第%1$s行，订单“数量”小于物料采购信息中最小订单量%2$s，是否继续？", "ScPoSouceControlValidator_10", "scmc-sctm"), rowNum, minBillQty);
				addPurBatchErrorMsg(data, msg, validateLevel);
			}
			if (matPackingBaseQty.compareTo(BigDecimal.ZERO) != 0 && !isDivideToInt(baseQty, matPackingBaseQty)) {
				BigDecimal packingBillQty = getDesQty(matPackingBaseQty, qty, baseQty, entry.getDynamicObject("unit"));
				String msg = validateLevel.equals("C") ? String.format(ResManager.loadKDString("第%1$s行，订单“数量”不符合物料采购信息中包装批量%2$s的整数倍，无法提交请修改。", "ScPoSouceControlValidator_11", "scmc-sctm"), rowNum, packingBillQty) : String.format(ResManager.loadKDString("第%1$s行，订单“数量”不符合物料采购信息中包装批量%2$s的整数倍，是否继续？", "ScPoSouceControlValidator_12", "scmc-sctm"), rowNum, packingBillQty);
				addPurBatchErrorMsg(data, msg, validateLevel);
			}
		}
	}
	
	/**
	 * qty1 是否为 qty2 的整数倍
	 */
	private boolean isDivideToInt(BigDecimal qty1, BigDecimal qty2) {
		// BigDecimal.compareTo ignores scale, so a remainder such as 0.00 still counts as zero.
		// Callers only pass a non-zero divisor.
		BigDecimal remainder = qty1.remainder(qty2);
		return remainder.compareTo(BigDecimal.ZERO) == 0;
	}
	
	/**
	 * 将基本数量换算为单据单位数量，按单位精度及舍入方式处理
	 */
	private BigDecimal getDesQty(BigDecimal srcBaseQty, BigDecimal qty, BigDecimal baseQty, DynamicObject unit) {
		// Converts a base-unit limit into the entry's unit using the entry's own ratio qty /
		// baseQty. Example: limit 100, qty 5, baseQty 60 gives 500 / 60; with precision 2 that is
		// 8.33 under HALF_UP or DOWN and 8.34 under UP.
		int precision = unit.get("precision") == null ? 10 : (Integer)unit.get("precision");
		String precisionaccount = (String)unit.get("precisionaccount");
		RoundingMode roundingMode = RoundingMode.HALF_UP;
		// precisionaccount "3" rounds up and "2" rounds down; any other value, including null,
		// keeps HALF_UP. Precision falls back to 10 decimals when the unit has none.
		if ("3".equals(precisionaccount)) {
			roundingMode = RoundingMode.UP;
		} else if ("2".equals(precisionaccount)) {
			roundingMode = RoundingMode.DOWN;
		}
		// Multiplying before dividing keeps the product exact, so rounding happens only once, in
		// the final divide.
		return srcBaseQty.multiply(qty).divide(baseQty, precision, roundingMode);

	}
	
	/**
	 * 查询货源清单所需要的信息
	 * @param data ExtendedDataEntity
	 * @return Map[String, SourceListInfo] 可能为空，不为null
	 */
	private Map<String, SourceListInfo> querySourceListInfo(ExtendedDataEntity data, String validateLevel, String valiSource) {
		// The returned map is never null; it stays empty when header fields are missing, no
		// material qualifies, or the query returns nothing.
		Map<String, SourceListInfo> sourceListInfoMap = new HashMap<>(10);
		DynamicObject bill = data.getDataEntity();
		DynamicObject org = bill.getDynamicObject("org");
		DynamicObject supplier = bill.getDynamicObject("supplier");
		Date bizTime = bill.getDate("biztime");
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		if ((org == null) || (supplier == null) || (bizTime == null) || (entrys == null || entrys.isEmpty())) {
			return sourceListInfoMap;
		}
		Long orgId = (Long)org.getPkValue();
		Long supplierId = (Long)supplier.getPkValue();
		List<Long> materialIds = new ArrayList<>(entrys.size());
		List<Long> materialGroupIds = new ArrayList<>(entrys.size());
		for (DynamicObject entry : entrys) {
	    	DynamicObject material = entry.getDynamicObject("material");
	    	String entryChangeType = entry.getString("entrychangetype");
	    	if (ChangeTypeEnum.CANCEL.getValue().equals(entryChangeType)) {
				continue;
			}
	    	if (material != null) {
				boolean isapprovedsupplier = material.getBoolean("isapprovedsupplier");
				// Non-approved materials are left out when the level is "A" or the batch source is
				// not "A", because then no source list line is needed for them; otherwise they are
				// collected so their batch limits can come from the source list.
				if (!isapprovedsupplier && ("A".equals(validateLevel) || !"A".equals(valiSource))) {
					continue;
				}
				DynamicObject master = material.getDynamicObject("masterid");
				if (master != null) {
					materialIds.add((Long)master.getPkValue());
					DynamicObject group = master.getDynamicObject("group");
					if (group != null) {
						materialGroupIds.add((Long)group.getPkValue());
					}
				}
			}
	    }
	    // With no material ids the query is skipped, which also avoids an empty "in" filter.
	    if (materialIds.isEmpty()) {
	    	return sourceListInfoMap;
	    }
	    QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
        // The effective window is inclusive at both ends: a line qualifies when effectdate <=
        // biztime <= expirydate.
        QFilter effectDateFilter = new QFilter("entryentity.effectdate", "<=", bizTime);
        QFilter expiryDateFilter = new QFilter("entryentity.expirydate", ">=", bizTime);
        QFilter materialScopeFilter = null;
        QFilter materialTypeFilter = new QFilter("entryentity.type", "=", "A");
        QFilter materialFilter = new QFilter("entryentity.material.masterid", "in", materialIds);
        QFilter frozenStatusFilter = new QFilter("entryentity.frozenstatus", "=", "A");
        // Type "A" lines must match a material master id. When groups were found, type "B" lines
        // matching a group id are added with OR, and the whole scope is ANDed with the other
        // filters.
        if (materialGroupIds.isEmpty()) {
        	materialScopeFilter = materialTypeFilter.and(materialFilter);
        } else {
        	QFilter groupTypeFilter = new QFilter("entryentity.type", "=", "B");
        	QFilter groupFilter = new QFilter("entryentity.materialsort", "in", materialGroupIds);
        	materialScopeFilter = materialTypeFilter.and(materialFilter).or(groupTypeFilter.and(groupFilter));
        }
        // The aliases given in the select string (type, material, materialsort and the three
        // quantities) are the names read from each row below.
        DynamicObjectCollection sourceListRows = QueryServiceHelper.query("pm_sourcelist", 
        		"id,org,supplier,status,enable,"
                 + "entryentity.type type,"
                 + "entryentity.material.masterid material,"
                 + "entryentity.materialsort materialsort,"
                 + "entryentity.minbillbaseqty minbillbaseqty,"
                 + "entryentity.maxbillbaseqty maxbillbaseqty,"
                 + "entryentity.packingbaseqty packingbaseqty",
                 new QFilter[] { statusFilter, enableFilter, orgFilter, supplierFilter, effectDateFilter, expiryDateFilter, materialScopeFilter, frozenStatusFilter });
	    if (sourceListRows == null || sourceListRows.isEmpty()) {
	        return sourceListInfoMap;
	    }
	    // { 组织+物料+物料分组+供应商: SourceListInfo}
	    for (DynamicObject sourceListRow : sourceListRows) {
	    	String type = sourceListRow.getString("type");
	    	Long materialId = 0L;
			Long materialGroupId = 0L;
	    	if ("A".equals(type)) {
	    		materialId = sourceListRow.getLong("material");
	    	} else if ("B".equals(type)) {
	    		materialGroupId = sourceListRow.getLong("materialsort");
	    	}
	    	Long sourceListOrgId = sourceListRow.getLong("org");
	    	Long sourceListSupplierId = sourceListRow.getLong("supplier");
	        BigDecimal minorderbaseqty = sourceListRow.getBigDecimal("minbillbaseqty");
	        BigDecimal maxorderbaseqty = sourceListRow.getBigDecimal("maxbillbaseqty");
	        BigDecimal packingbaseqty = sourceListRow.getBigDecimal("packingbaseqty");
	        sourceListInfoMap.put(getDimenKey(sourceListOrgId, materialId, materialGroupId, sourceListSupplierId), new SourceListInfo(minorderbaseqty, maxorderbaseqty, packingbaseqty));
	    }
		return sourceListInfoMap;
	}
	
	/**
	 * 获取维度对应的map的key
	 * @param orgId
	 * @param materialId
	 * @param materialGroupId
	 * @param supplierId
	 * @return String key
	 */
	private String getDimenKey(Long orgId, Long materialId, Long materialGroupId, Long supplierId) {
		// Joins the four ids with underscores in a fixed order, so a key such as "1_0_7_9" (org 1,
		// group 7, supplier 9) cannot collide with a material key for the same org and supplier.
		StringBuilder sb = new StringBuilder();
        sb.append(orgId).append('_').append(materialId).append('_').append(materialGroupId).append('_').append(supplierId);
        return sb.toString();
	}

	/**
	 * 查询所有ids的某个指定参数
	 * @param orgIds 组织ids
	 * @param allParams 查询下来的所有参数
	 * @param paramKey 参数键
	 * @param defValue 若数值为空，放的值
	 * @return Map[Long, String]
	 */
	private Map<Long, String> getParamByKey(Set<Long> orgIds, Map<String, Map<String, Object>> allParams, String paramKey, String defValue) {
		// When nothing was loaded every requested org gets the default. Otherwise only orgs
		// present as keys in allParams get an entry, and a missing, non-string or blank value
		// becomes the default.
		HashMap<Long, String> result = new HashMap<>();
		if (allParams == null || allParams.isEmpty()) {
			orgIds.forEach(orgId -> result.put(orgId, defValue));
			return result;
		}
		for (Map.Entry<String, Map<String, Object>> entry : allParams.entrySet()) {
            Map<String, Object> value = entry.getValue();
            String resultKey = entry.getKey();
            if (value != null && resultKey != null) {
                Object paramValueObj = value.get(paramKey);
                String paramValue = 
                		paramValueObj instanceof String && StringUtils.isNotBlank((String)paramValueObj) ? 
                				(String) paramValueObj : defValue;
                // Keys are parsed as longs; a key that is not numeric would throw
                // NumberFormatException here.
                result.put(Long.parseLong(resultKey), paramValue);
            }
        }
		return result;
	}
	
	/**
	 * 按校验级别添加提示：B 为警告，其余为错误
	 * @param data
	 * @param msg
	 * @param valiLevel
	 */
	private void addPurBatchErrorMsg(ExtendedDataEntity data, String msg, String valiLevel) {
		// Only level "B" downgrades to a warning; "C" and every other value are reported as
		// errors.
		ErrorLevel level = ErrorLevel.Error;
		if ("B".equals(valiLevel)) {
			level = ErrorLevel.Warning;
		}
		addMessage(data, msg, level);
	}
	
	/**
	 *
	 * 货源清单信息
	 */
	static class SourceListInfo {

		/**
		 * effectdate and expirydate are set only by the five-argument constructor; the
		 * three-argument one used by querySourceListInfo leaves them null.
		 */
		private Date effectdate;

		private Date expirydate;

		private BigDecimal minOrderBaseQty;

		private BigDecimal maxOrderBaseQty;

		private BigDecimal packingBaseQty;


		public SourceListInfo() {
		}

		public SourceListInfo(Date effectdate, Date expirydate, BigDecimal minOrderBaseQty,
				BigDecimal maxOrderBaseQty, BigDecimal packingBaseQty) {
			this.effectdate = effectdate;
			this.expirydate = expirydate;
			this.minOrderBaseQty = minOrderBaseQty;
			this.maxOrderBaseQty = maxOrderBaseQty;
			this.packingBaseQty = packingBaseQty;
		}
		
		/**
		 * Holds the three base-unit quantities of one source list line; validatePurBatch treats a
		 * zero value as no limit.
		 */
		public SourceListInfo(BigDecimal minOrderBaseQty, BigDecimal maxOrderBaseQty, BigDecimal packingBaseQty) {
			this.minOrderBaseQty = minOrderBaseQty;
			this.maxOrderBaseQty = maxOrderBaseQty;
			this.packingBaseQty = packingBaseQty;
		}

		public Date getEffectdate() {
			return effectdate;
		}

		public Date getExpirydate() {
			return expirydate;
		}

		public BigDecimal getMinOrderBaseQty() {
			return minOrderBaseQty;
		}

		public BigDecimal getMaxOrderBaseQty() {
			return maxOrderBaseQty;
		}

		public BigDecimal getPackingBaseQty() {
			return packingBaseQty;
		}

	}

}
