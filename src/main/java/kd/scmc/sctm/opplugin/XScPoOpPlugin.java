/*
 * After the bizvalid operation commits, updates the source bills of the processed bills. It first
 * reloads source orders of entity sctm_scpo, lets ScPoHelper recompute the group sub-entry
 * quantity on each of their entry rows, and saves only orders where some row changed. It then
 * compares each source bill's prepayment total from before the change, read from the operation
 * option variables, with the current sum of its prepay payment rows. It drops bills that allow
 * overpayment and fires the PrePayAmountChangeEvent subscription with the ids whose totals differ.
 * XScPoPreRateChangeValidator is added to the operation's validators.
 */
package kd.scmc.sctm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.sctm.business.ScPoHelper;
import kd.scmc.sctm.validator.XScPoPreRateChangeValidator;

public class XScPoOpPlugin extends AbstractOperationServicePlugIn {
	
	/**
	 * Fields that must be loaded on the bills; afterBizValid reads sourcebillentity and
	 * sourcebillid from them, and the rest are made available to the operation and its validators.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("sourcebillentity");				//源单标识
		fieldKeys.add("billno");						//编码
		fieldKeys.add("sourcebillid"); 					//源单id
		fieldKeys.add("payentrysrcid");					//源单分录行id
		fieldKeys.add("totalallamount");				//应付金额
		fieldKeys.add("isprepay");						//是否预付
		fieldKeys.add("payrate");						//预付比例
		fieldKeys.add("billentry_pay");					//付款
		fieldKeys.add("changebillno");					//变更单号
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new XScPoPreRateChangeValidator());
	}

    /**
     * Runs after the operation's transaction, so the source bill queries below see the data as
     * committed by this operation.
     */
    @Override
    public void afterExecuteOperationTransaction( AfterOperationArgs e ) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        
        // Only the bizvalid key triggers work; every other operation key passes through with no
        // effect.
        switch (operationKey) {
			case "bizvalid":
				afterBizValid(dataEntities);
				break;

			default:
				break;
		}
    }
    
    /**
     * Sub-entry quantities are saved before the prepayment comparison, and an empty or null batch
     * does neither step.
     */
    private void afterBizValid(DynamicObject[] dataEntities) {
    	if (null == dataEntities || dataEntities.length < 1) {
    		return;
    	}
    	
    	// 更新源单委外订单分录的分组子分录数量
    	updateSourceScPos(dataEntities);
    	// 比较变更前后的源单预付金额是否一致，若不一致则触发订阅方法
    	comparePrePayAmountChangeAndExecuteEvent(dataEntities);
    }

	/**
	 * 比较变更前后的源单预付金额是否一致，若不一致则触发订阅方法
	 * @param dataEntities
	 */
	private void comparePrePayAmountChangeAndExecuteEvent(DynamicObject[] dataEntities) {
		// 变更前源单id
		HashSet<Long> srcBillIds = new HashSet<>(10);
		// Only the first non-blank source entity is kept and used as the entity for the later
		// query, while ids from every bill go into the set regardless of their entity.
		String srcEntity = null;
		for (DynamicObject bill : dataEntities) {
			String sourceBillEntity = bill.getString("sourcebillentity");
			Long sourceBillId = bill.getLong("sourcebillid");
			if (StringUtils.isBlank(srcEntity) && StringUtils.isNotBlank(sourceBillEntity)) {
				srcEntity = sourceBillEntity;
			}
			
			// A zero id means the bill has no source, so it is left out.
			if (null != sourceBillId && 0 != sourceBillId) {
				srcBillIds.add(sourceBillId);
			}
		}
		
		if (null == srcBillIds || srcBillIds.isEmpty() || StringUtils.isBlank(srcEntity)) {
			return;
		}
		
		// 变更前源单预付金额
		Map<Long, BigDecimal> srcBeforeChangeAmountMap = getSrcBeforeChangePrePayAmount(operateOption);
		// Limits the before-change map to the source bills in this batch, so variables left for
		// other bills are not compared.
		srcBeforeChangeAmountMap.keySet().retainAll(srcBillIds);

		// 变更后源单当前预付金额
		QFilter isPrePay = new QFilter("billentry_pay.isprepay", "=", Boolean.TRUE);
		QFilter idFilter = new QFilter("id", "in", srcBillIds);
		Map<Long, BigDecimal> afterChangePayAmountSum = new HashMap<>(10);
		Set<Long> isallowoverpayIds = new HashSet<>(10);
		// Sums payamount over prepay payment rows grouped by bill id and its overpay flag, giving
		// one row per source bill; a bill with no prepay rows yields no row and is later treated
		// as zero.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcEntity,
				"id,isallowoverpay,billentry_pay.payamount as payamount",
				new QFilter[] { isPrePay, idFilter }, null);
				DataSet billPayAmountSumDataSet = dataSet.groupBy(new String[] { "id","isallowoverpay" }).sum("payamount")
						.finish()) {
			for (Row row : billPayAmountSumDataSet) {
				Long id = row.getLong("id");
				Boolean isallowoverpay = row.getBoolean("isallowoverpay");
				if (null != isallowoverpay && isallowoverpay) {
					isallowoverpayIds.add(id);
				}
			
				// A null sum counts as zero so compareTo in getPrePayChanged does not meet null.
				BigDecimal sumPayamount = row.getBigDecimal("payamount") == null ? BigDecimal.ZERO
						: row.getBigDecimal("payamount");
				afterChangePayAmountSum.put(id, sumPayamount);
			}
		}
		
		// Bills that allow overpayment are removed from both sides, so a change in their prepaid
		// total never fires the event.
		if (!isallowoverpayIds.isEmpty()) {
			for (Long id : isallowoverpayIds) {
				srcBeforeChangeAmountMap.remove(id);
				afterChangePayAmountSum.remove(id);
			}
			
			// If removing overpay bills left nothing on either side, there is nothing to compare.
			if (srcBeforeChangeAmountMap.isEmpty() && afterChangePayAmountSum.isEmpty()) {
				return;
			}
		}

		// 变更前后预付金额发生改变的源单id
		Set<Long> prePayChangedSrcBillIds = new HashSet<>(10);
		// Called in both directions so ids present in only one map are still found: with before
		// {1: 100} and after {} the first call reports 1 (100 vs 0); with before {} and after {2:
		// 50} the second call reports 2.
		prePayChangedSrcBillIds.addAll(getPrePayChanged(srcBeforeChangeAmountMap, afterChangePayAmountSum));
		prePayChangedSrcBillIds.addAll(getPrePayChanged(afterChangePayAmountSum,srcBeforeChangeAmountMap));
		
		if (prePayChangedSrcBillIds.isEmpty()) {
			return;
		}
		
		// 预付金额发生变化的触发订阅类
		Map<String,Object> param = new HashMap<>(3);
		param.put("entityno", srcEntity);
		// The id set is turned into a JSON string inside the map, and the whole map is serialized
		// again as the event's argument.
		param.put("billids", SerializationUtils.toJsonString(prePayChangedSrcBillIds));
		// 触发子订阅类
		EventServiceHelper.triggerEventSubscribe("PrePayAmountChangeEvent",  SerializationUtils.toJsonString(param));
	}
	
	/**
	 * 获取变更前源单的预付金额总额
	 * @param operateOption
	 * @return
	 */
	private Map<Long, BigDecimal> getSrcBeforeChangePrePayAmount(OperateOption operateOption){
		// Only entries whose key contains sumprepayamount are used, and the text before that
		// marker is the source bill id: key 1001sumprepayamount with value 500 gives 1001 mapped
		// to 500.
		Map<String, String> variables = operateOption.getVariables();
		Map<Long,BigDecimal> srcBillIdAndAmount = new HashMap<>(10);
		if (null == variables || variables.isEmpty()) {
			return srcBillIdAndAmount;
		}
		
		for (Map.Entry<String, String> entry : variables.entrySet()) {
			String key = entry.getKey();
			if (null != key && key.indexOf("sumprepayamount") != -1) {
				// A key whose prefix is not a plain number, or a value that is not a decimal,
				// makes parsing throw and the operation's after step fails.
				srcBillIdAndAmount.put(Long.parseLong(key.substring(0, key.indexOf("sumprepayamount"))),new BigDecimal(entry.getValue()));
			}
		}
		
		return srcBillIdAndAmount;
	}
	
	/**
	 * 变更前后预付金额不相等的源单id
	 * @param srcBeforeChangeAmountMap
	 * @param afterChangePayAmountSum
	 * @return
	 */
	private HashSet<Long> getPrePayChanged(Map<Long, BigDecimal> srcBeforeChangeAmountMap,Map<Long, BigDecimal> afterChangePayAmountSum){
		HashSet<Long> result = new HashSet<>(10);
		// A null amount counts as zero and a null id is skipped, so only real ids can be reported.
		for (Map.Entry<Long, BigDecimal> entry : srcBeforeChangeAmountMap.entrySet()) {
			Long srcBillId = entry.getKey();
			BigDecimal srcBeforeAmount = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
			if (srcBillId == null) {
				continue;
			}
			
			// 源单变更后的预付金额
			BigDecimal afterAmount = afterChangePayAmountSum.get(srcBillId) == null ? BigDecimal.ZERO
					: afterChangePayAmountSum.get(srcBillId);
			
			// compareTo ignores scale, so 100 and 100.00 count as equal and are not reported.
			if (srcBeforeAmount.compareTo(afterAmount) != 0) {
				result.add(srcBillId);
			}
		}
		
		return result;
	}

	/**
	 * 更新源单委外订单的分组子分录数量，有变化的源单保存
	 * @param dataEntities
	 */
	private void updateSourceScPos(DynamicObject[] dataEntities) {
		// querySourceScPos can return null, and updateSubDelGroupQty turns that into an empty list
		// so no save happens.
		List<DynamicObject> updateScPos = updateSubDelGroupQty(querySourceScPos(dataEntities));
		if (!updateScPos.isEmpty()) {
			SaveServiceHelper.update(updateScPos.toArray (new DynamicObject [0]));
		}
	}

	/**
	 * 更新源单各分录的分组子分录数量，返回有更新的源单
	 * @param sourceScPos
	 * @return
	 */
	private List<DynamicObject> updateSubDelGroupQty(DynamicObject[] sourceScPos){
		// Null means no source orders were found.
		if (null == sourceScPos) {
			return Collections.emptyList();
		}
		
		List<DynamicObject> updateScPos = new ArrayList<>(sourceScPos.length);
		for (DynamicObject scPo : sourceScPos) {
			DynamicObjectCollection entry = scPo.getDynamicObjectCollection("billentry");
			if (null == entry || entry.isEmpty()) {
				continue;
			}
			
			boolean update = false;
			for (DynamicObject row : entry) {
				// A non-empty result from ScPoHelper means that row changed; the loop still goes
				// on so every row of the order is recomputed.
				if (!ScPoHelper.updateSubDelGroupQty(row).isEmpty()) {
					update = true;
				}
			}
			
			// Only orders with at least one changed row are saved, which avoids writing unchanged
			// orders.
			if (update) {
				updateScPos.add(scPo);
			}
			
		}
		
		return updateScPos;
	}

	/**
	 * 查询源单委外订单
	 * @param dataEntities
	 * @return
	 */
	private  DynamicObject[] querySourceScPos(DynamicObject[] dataEntities) {
		List<Long> scPoIds = getScPoIds(dataEntities);
		if (scPoIds.isEmpty()) {
			// Returns null rather than loading with an empty id array.
			return null;
		}
		
		// Loads full sctm_scpo objects including their billentry collection, which
		// updateSubDelGroupQty edits in place.
		return BusinessDataServiceHelper.load(scPoIds.toArray(), EntityMetadataCache.getDataEntityType("sctm_scpo"));
	}

	/**
	 * 获取源单为委外订单的源单id
	 * @param dataEntities
	 * @return
	 */
	private List<Long> getScPoIds(DynamicObject[] dataEntities) {
		// Duplicate source ids are kept in the list when several bills point to the same order.
		List<Long> scPoIds = new ArrayList<>(dataEntities.length);
		for (DynamicObject bill : dataEntities) {
			// Bills whose source is any other entity are skipped, since only source sctm_scpo
			// orders have group sub-entry quantities updated here.
			if ("sctm_scpo".equals(bill.getString("sourcebillentity"))) {
				long scPoId = bill.getLong("sourcebillid");
				if (scPoId != 0) {
					scPoIds.add(scPoId);
				}
			}
		}
		
		return scPoIds;
	}
  
}
