/*
 * Rejects a change bill whose price-and-tax total is not above the source order's paid amount when
 * its prepayment rows differ from the source. validate collects the source entity and source bill
 * ids from all bills. It then loads each source bill's paid amount and payment-plan rows in one
 * query and publishes per-bill prepayment sums as option variables. checkPrePayRateChanged
 * compares each change bill's prepayment rows against the source rows and adds at most one error
 * per bill.
 */
package kd.scmc.sctm.validator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变更单价税合计小于等于源订单已付金额时，校验付款计划预付行的付款比例不允许变更
 */
public class XScPoPreRateChangeValidator extends AbstractValidator implements Serializable {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		Set<Long> srcBillIds = new HashSet<>(10);

		// 委外预付款变更单关联上源单业务实体
		String srcBillEntity = null;

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			String sourceBillEntity = bill.getString("sourcebillentity");
			Long sourceBillId = bill.getLong("sourcebillid");

			// Only the first non-blank source entity is kept, and that one entity is queried for
			// every bill's source id.
			if (StringUtils.isBlank(srcBillEntity) && StringUtils.isNotBlank(sourceBillEntity)) {
				srcBillEntity = sourceBillEntity;
			}

			// Bills with a null or zero source bill id are left out of the query, and later also
			// out of the check.
			if (null != sourceBillId && sourceBillId.longValue() != 0) {
				srcBillIds.add(sourceBillId);
			}
		}

		if (StringUtils.isBlank(srcBillEntity) || srcBillIds == null || srcBillIds.isEmpty()) {
			return;
		}

		QFilter idFilter = new QFilter("id", "in", srcBillIds);

		Map<Long, BigDecimal> sumPayAmount = new HashMap<>(10);
		Map<Long, BigDecimal> srcBillPaidAmountMap = new HashMap<>(10);
		Map<Long, Map<String, Object>> srcBillPayEntryMap = new HashMap<>(10);

		// The query returns one row per source payment-plan entry, and each row repeats its bill's
		// header amounts.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcBillEntity,
				"id,totalallamount,paidallamount,"
						+ "billentry_pay.id payentryid,billentry_pay.payamount as payamount," + "billentry_pay.payrate payrate,"
						+ "billentry_pay.isprepay isprepay", new QFilter[] { idFilter },
				null)) {
			for (Row row : dataSet) {
				Long id = row.getLong("id");
				BigDecimal paidallamount = row.getBigDecimal("paidallamount");
				// The put repeats for every entry of the same bill, but each time it writes that
				// bill's same header value.
				srcBillPaidAmountMap.put(id, paidallamount);

				Long payentryid = row.getLong("payentryid");
				BigDecimal payamount = row.getBigDecimal("payamount");
				BigDecimal payrate = row.getBigDecimal("payrate");
				Boolean isprepay = row.getBoolean("isprepay");
				Map<String, Object> map = new HashMap<>(3);
				map.put("payrate", payrate);
				map.put("isprepay", isprepay);
				// Keyed by the source payment-entry id, which change rows point to through
				// payentrysrcid.
				srcBillPayEntryMap.put(payentryid, map);

				if (isprepay != null && isprepay) {
					// 预付金额
					BigDecimal sum = sumPayAmount.get(id) == null ? BigDecimal.ZERO : sumPayAmount.get(id);
					sum = sum.add(payamount);
					sumPayAmount.put(id, sum);
				}
			}
			// Each bill's prepayment total is stored in the validate option as a string. For
			// example, bill 1001 with prepay amounts 300 and 200 sets 1001sumprepayamount to
			// "500".
			sumPayAmount.entrySet().forEach(entry -> getOption()
					.setVariableValue(entry.getKey() + "sumprepayamount", entry.getValue().toString()));
		}

		// No source bill came back from the query, so there is nothing to compare against.
		if (srcBillPaidAmountMap.isEmpty()) {
			return;
		}

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject xbill = dataEntity.getDataEntity();
			Long sourceBillId = xbill.getLong("sourcebillid");
			if (null == sourceBillId || Long.compare(sourceBillId, 0) == 0) {
				continue;
			}
			checkPrePayRateChanged(dataEntity, sourceBillId, srcBillPaidAmountMap, srcBillPayEntryMap);
		}
	}

	private void checkPrePayRateChanged(ExtendedDataEntity dataEntity, Long sourceBillId,
			Map<Long, BigDecimal> srcBillPaidAmountMap, Map<Long, Map<String, Object>> srcBillPayEntryMap) {
		DynamicObject xbill = dataEntity.getDataEntity();
		BigDecimal xTotalAmount = xbill.getBigDecimal("totalallamount");
		BigDecimal srcPaidAmount = srcBillPaidAmountMap.get(sourceBillId);
		// 价税合计大于订单已付金额，校验通过
		if (null != xTotalAmount && null != srcPaidAmount && xTotalAmount.compareTo(srcPaidAmount) > 0) {
			return;
		}

		DynamicObjectCollection xPayEntrys = xbill.getDynamicObjectCollection("billentry_pay");
		if (null == xPayEntrys || xPayEntrys.isEmpty()) {
			return;
		}

		// 寻找付款计划是否有是预付
		boolean hasIsPrePayEntry = false;
		for (int i = 0; i < xPayEntrys.size(); i++) {
			DynamicObject xpayEntry = xPayEntrys.get(i);
			boolean isPrePay = xpayEntry.getBoolean("isprepay");
			if (isPrePay) {
				hasIsPrePayEntry = true;
				break;
			}
		}
		
		// 付款计划页签没有是预付，校验通过
		if (!hasIsPrePayEntry) {
			return;
		}

		// Built once, so every failure below reports the same text with the change bill number.
		String msg = String.format(ResManager.loadKDString(
				"单据编号%1$s价税合计小于等于订单已付金额，不允许变更付款计划预付行的付款比例。",
				"XScPoPreRateChangeValidator_0", "scmc-sctm"),
				xbill.getString("changebillno"));

		for (int i = 0; i < xPayEntrys.size(); i++) {
			DynamicObject xpayEntry = xPayEntrys.get(i);
			boolean isPrePay = xpayEntry.getBoolean("isprepay");
			if (!isPrePay) {
				continue;
			}

			Long sourceEntryId = xpayEntry.getLong("payentrysrcid");
			// A prepayment row that has no source entry is rejected outright.
			if ( null == sourceEntryId || sourceEntryId.equals(0L)) {
				this.addMessage(dataEntity, msg, ErrorLevel.Error);
				return;
			}
			
			BigDecimal xPayRate = xpayEntry.getBigDecimal("payrate");
			
			Map<String, Object> map = srcBillPayEntryMap.get(sourceEntryId);
			// A source entry that is missing from the query result is also rejected.
			if (null == map) {
				this.addMessage(dataEntity, msg, ErrorLevel.Error);
				return ;
			}
			
			Object isprepay = map.get("isprepay");
			Object payrate = map.get("payrate");
			// Fails when the source row was not a prepayment, or when the rate differs by
			// compareTo, so 30 and 30.00 count as equal. A null new rate skips the rate test.
			if ((isprepay instanceof Boolean && !(boolean) isprepay)
					|| ( payrate instanceof BigDecimal  && xPayRate != null && xPayRate.compareTo((BigDecimal) payrate) != 0)) {
				this.addMessage(dataEntity, msg, ErrorLevel.Error);
				// Returning after the first failure keeps this to one message per bill.
				return;
			}
		}
	}
}
