/*
 * Holds the keys used to trace down to a source bill by id and entity, plus a payment-entry source
 * id.
 */
package kd.scmc.sctm.common.consts;

/**
 * 计划字段
 *
 */
public class XScPoConst {

    // 向下追溯来源单据ID
    public static final String SOURCE_BILL_ID = "sourcebillid";

    // 向下追溯来源单据实体
    public static final String SOURCE_BILL_ENTITY = "sourcebillentity";

    public static final String SOURCE_PAYENTRYSRCID="payentrysrcid"; // 采购订单支付条件中对应的付款条件分录id
}
