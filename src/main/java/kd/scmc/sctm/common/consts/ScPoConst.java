/*
 * Holds the field keys of the subcontract plan bill, grouped by header, plan entry, feed sub-entry
 * and pay entry, along with the operation keys the list plugin dispatches on. Entry fields are
 * read as the entry key, a dot and the field key, such as billentry.subtype in the list query.
 * Most quantity keys come in pairs, one in the entry unit and one in the base unit.
 */
package kd.scmc.sctm.common.consts;

public class ScPoConst {

    // 标识
    public static final String BILL_NAME = "sctm_scpo";

    // 头字段
    public static final String BILLSTATUS = "billstatus";// 单据状态
    public static final String PAIDALLAMOUNT = "paidallamount";// 本币已计划付款金额
    /**
     * Read as a boolean per bill. The pay-by-performance change requires every selected bill to
     * hold the same value of this field before it asks for confirmation.
     */
    public static final String ISALLOWOVERPAY = "isallowoverpay";// 是否按履约支付
    public static final String PAIDPREALLAMOUNT = "paidpreallamount";// 本币应付款金额

    // 入口
    public static final String BILLENTRY = "billentry";// 计划
    /**
     * A header-level key stored on each plan entry row, so each row can carry its own settlement
     * organization.
     */
    public static final String ENTRYSETTLEORG = "entrysettleorg";// 入口结算组织

    // 计划_行
    public static final String SUB_TYPE = "subtype";// 投料类型
    public static final String SUB_LIST_NO = "sublistno";// 投料清单编号
    public static final String SUB_LIST_STATUS = "subliststatus"; // 投料清单状态
    public static final String ENTRY_PUR_ORG = "entrypurorg";// 采购组织

    public static final String ENTRY_BOM = "bom";// BOM

    // 计划行执行字段
    public static final String JOIN_QTY = "joinqty";// 已计划入库数量
    /**
     * Execution quantities come in pairs. The two keys of a pair differ only by "base" in the
     * name: one holds the entry-unit amount and the other the base-unit amount.
     */
    public static final String JOIN_BASE_QTY = "joinbaseqty";// 已计划入库基本单位数量

    public static final String RECEIVE_QTY = "receiveqty";//已收货入库数量（计划确认单驱动：采购收货单上游单据为计划）
    public static final String RECEIVE_BASE_QTY = "receivebaseqty";//已收货入库基本单位数量（计划确认单驱动：采购收货单上游单据为计划）

    public static final String INV_QTY = "invqty";// 已计划入库数量（计划确认单驱动：采购发票上游单据为计划）
    public static final String INV_BASE_QTY = "invbaseqty";// 已计划入库数量（计划确认单驱动：采购发票上游单据为计划）

    public static final String REC_RET_QTY = "recretqty";//已收货入库退货数量（计划确认单驱动：采购收货单上游单据为计划退货）
    public static final String REC_RET_BASE_QTY = "recretbaseqty";//已收货入库退货基本单位数量（计划确认单驱动：采购收货单上游单据为计划退货）

    /**
     * The three chargeable keys here hold quantity, base quantity and amount. The two keys after
     * them hold the same quantity pair for a different upstream bill.
     */
    public static final String JOINPAYABLEPRICEQTY = "joinpayablepriceqty";// 已计划计费数量（计划确认单驱动：采购发票上游单据为计划）
    public static final String JOINPAYABLEBASEQTY = "joinpayablebaseqty";// 已计划计费基本单位数量（计划确认单驱动：采购发票上游单据为计划）
    public static final String PAYABLEAMOUNT = "payableamount";// 已计划计费金额（计划确认单驱动：采购发票上游单据为计划）
    public static final String PAYABLEPRICEQTY = "payablepriceqty";// 已计划计费数量（采购收货单上游为计划）
    public static final String PAYABLEBASEQTY = "payablebaseqty";// 已计划计费基本单位数量（采购收货单上游为计划）

    public static final String RETURN_QTY = "returnqty";// 已计划退货数量
    public static final String RETURN_BASE_QTY = "returnbaseqty";// 已计划退货数量（基本单位数量）
    public static final String INV_RET_QTY = "invretqty";// 已计划退货数量（计划确认单驱动：采购发票上游单据为计划）
    public static final String INV_RET_BASE_QTY = "invretbaseqty";// 已计划退货数量（计划确认单驱动：采购发票上游单据为计划）
    public static final String SUB_DEL_GROUP_QTY = "subdelgroupqty";// 已计划投料数量

    /**
     * Change-type key of a plan entry row. The feed sub-entry and the pay entry each have their
     * own change-type key further down.
     */
    public static final String ENTRYCHANGETYPE = "entrychangetype";

    // 投料分录
    public static final String SUB_ENTRY = "billentry_sub";// 投料信息

    public static final String SUB_MATERIAL = "submaterial";// 投料物料
    public static final String SUB_UNIT = "subunit";// 投料单位
    public static final String SUB_BASE_UNIT = "subbaseunit";// 投料基本单位
    /**
     * The numerator and denominator are stored as separate fields, and qtytype holds the type of
     * this pair.
     */
    public static final String QTY_NUMERATOR = "qtynumerator";// 分子
    public static final String QTY_DENOMINATOR = "qtydenominator";// 分母
    public static final String QTY_TYPE = "qtytype";// 分子分母类型
    public static final String WASTE_FORMULA = "wasteformula";// 损耗计算公式
    public static final String SCRAP_RATE = "scraprate";// 报废率
    public static final String SUB_DEL_DATE = "subdeliverdate";// 投料日期
    /**
     * The feed quantity and its base-unit twin are linked by the conversion rate stored under
     * qtyratio.
     */
    public static final String SUB_QTY = "subqty";// 投料数量
    public static final String SUB_BASE_QTY = "subbaseqty";// 基本单位数量
    public static final String QTY_RATIO = "qtyratio";// 换算率

    public static final String SUB_WAREHOUSE = "subwarehouse";// 投料仓库

    public static final String SUB_DELIVER_ORG = "subdeliverorg";// 建议发料组织

    public static final String SUB_OWNER_TYPE = "subownertype";// 货主类型
    public static final String SUB_OWNER = "subowner";// 货主

    /**
     * The control flag goes with the bounds that follow. These are given as lower and upper rates,
     * and as lower and upper quantities in both entry and base units.
     */
    public static final String IS_CONTROL_SUB_QTY = "iscontrolsubqty";// 是否控制投料数量
    public static final String SUB_RATE_DOWN = "subratedown";// 允许投料下限率%
    public static final String SUB_RATE_UP = "subrateup";// 允许投料上限率%
    public static final String SUB_QTY_DOWN = "subqtydown";// 允许投料数量下限
    public static final String SUB_BASE_QTY_DOWN = "subbaseqtydown";// 允许投料基本单位数量下限
    public static final String SUB_QTY_UP = "subqtyup";// 允许投料数量上限
    public static final String SUB_BASE_QTY_UP = "subbaseqtyup";// 允许投料基本单位数量上限

    public static final String SUB_AUX_PTY = "subauxpty";// 投料辅助属性

    // 投料行执行字段
    public static final String JOIN_SUB_QTY = "joinsubqty";// 已计划投料数量
    /**
     * Feed-row execution keys mirror the plan-row ones: joined, delivered, delivery-returned and
     * returned, each paired with a base-unit key.
     */
    public static final String JOIN_SUB_BASE_QTY = "joinsubbaseqty";// 已计划投料基本单位数量

    public static final String SUB_DEL_QTY = "subdelqty";// 已投料出库数量
    public static final String SUB_DEL_BASE_QTY = "subdelbaseqty";// 已投料出库基本单位数量

    public static final String SUB_DEL_RET_QTY = "subdelretqty";// 已投料出库退货数量
    public static final String SUB_DEL_RET_BASE_QTY = "subdelretbaseqty";// 已投料出库退货数量基本单位数量

    public static final String RETURN_SUB_QTY = "returnsubqty"; // 已计划投料退货数量
    public static final String RETURN_SUB_BASE_QTY = "returnsubbaseqty"; // 已计划投料退货基本单位数量

    /**
     * Change-type key of a feed sub-entry row, kept apart from the plan-row and pay-row change
     * types.
     */
    public static final String SUBENTRYCHANGETYPE = "subentrychangetype";
    // 计划-结算

    public static final String BILLENTRY_PAY = "billentry_pay"; //计划结算信息


    /**
     * Change-type key of a pay entry row; pay entry fields are addressed under billentry_pay.
     */
    public static final String PAY_ENTRY_CHANGE_TYPE = "payentrychangetype"; //变更类型

    /**
     * Pay entry fields. These are separate from the header keys paidallamount and
     * paidpreallamount.
     */
    public static final String ISPREPAY = "isprepay";

    public static final String PAYRATE = "payrate";

    public static final String JOINPAYAMOUNT = "joinpayamount";

    public static final String PAIDAMOUNT = "paidamount";



    // 操作
    public static final String OP_SHOW_SUB_LIST = "showsublist";
    /**
     * The list plugin compares operation keys against the key of the running operation in its
     * switch statements, so each value must match the operation key defined on the form.
     */
    public static final String OP_DELIVER = "subdeliver";
    /**
     * Also used as the option variable name and as the confirm callback id in the two-pass
     * pay-by-performance change.
     */
    public static final String OP_PAYACCORDSETTING = "payaccordsetting";// 按履约支付
    public static final String OP_EXPANDBOM = "expandbom";// 展开BOM

}
