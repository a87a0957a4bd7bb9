/*
 * Computes the material sub-entry quantities of an order row and writes them onto the row, and
 * also holds assorted lookup and form helpers. Each update method pairs with a calc method that
 * returns a map of field keys to new values; batchSet copies that map onto the row and hands back
 * its key set so callers can tell which fields changed. For a variable-quantity row the chain runs
 * calcSubEntryRow, getSubQty, calcSubQtyUpDown for the main unit, then calcSubBaseQty, which in
 * turn calls calcSubQtyRatio and calcSubQtyUpDown for the base unit. Every quantity this class
 * rounds itself uses RoundingMode.UP. The remaining methods pass comma-separated id lists through
 * operation options, build show parameters for linked bills and choose a default BOM.
 */
package kd.scmc.sctm.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.mspur.business.PoTplHelper;
import kd.scmc.sctm.common.enums.QtyType;
import kd.scmc.sctm.common.enums.SubType;
import kd.scmc.sctm.common.enums.WasteFormula;

/**
 * 委外采购订单基础类
 * @see kd.mpscmm.mspur.business.PoTplHelper
 */
public class ScPoHelper {

    /**
     * Entity key used by getDefaultBom both for the base-data org filter and for the cached load.
     */
    private static final String ENTITY_SCBOM = "bd_scbom";

    /**
     * 更新单据分录行的状态
     *
     * @return void
     */
    public static void updateEntryBillStatus(DynamicObject bill, StatusEnum statusEnum) {
        // Sets the same status value on every row of "billentry". A bill with no such collection
        // is left unchanged.
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        if (entry == null) {
            return;
        }
        for (DynamicObject row : entry) {
            row.set("subliststatus", statusEnum.getValue());
        }
    }

    /**
     * 更新单据的全部委外用料清单
     *
     * @return void
     */
    public static void updateAllSubEntry(DynamicObject entryRow) {
        // Reads the parent quantities once and passes them to every sub row. Null values go
        // through getNotNull first, so each row is computed from the same pair of inputs.
        BigDecimal qty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("qty"));
        BigDecimal baseQty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("baseqty"));
        DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("billentry_sub");
        if (subEntry == null) {
            return;
        }
        for (DynamicObject subEntryRow : subEntry) {
            updateSubEntryRow(subEntryRow, qty, baseQty);
        }
    }

    /**
     * 更新所有行的需求用量倒冲系数
     *
     * @return void
     */
    public static void updateAllSubQtyRatio(DynamicObject entryRow) {
        // Recomputes only the backflush ratio of each sub row from that row's stored subbaseqty.
        // No quantity or limit is touched.
        BigDecimal baseQty = BigDecimalUtil.getNotNull(entryRow.getBigDecimal("baseqty"));
        DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("billentry_sub");
        if (subEntry == null) {
            return;
        }
        for (DynamicObject subEntryRow : subEntry) {
            updateSubQtyRatio(subEntryRow, baseQty);
        }
    }

    /**
     * 更新委外用料清单
     *
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> updateSubEntryRow(DynamicObject subEntryRow, BigDecimal qty, BigDecimal baseQty) {
        // Returns an empty set when the row's quantity type is not VARIABLE, because
        // calcSubEntryRow then yields an empty map and nothing is written.
        return batchSet(subEntryRow, calcSubEntryRow(subEntryRow, qty, baseQty));
    }

    /**
     * 更新需求基本数量
     *
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> updateSubBaseQty(DynamicObject subEntryRow, BigDecimal baseQty) {
        // Recomputes the base quantity from the row's stored subqty and units. The same map also
        // carries qtyratio and the base-unit limits, so all of them are overwritten together.
        return batchSet(subEntryRow, calcSubBaseQty(subEntryRow,
                subEntryRow.getDynamicObject("submaterial"),
                subEntryRow.getBigDecimal("subqty"),
                subEntryRow.getDynamicObject("subunit"),
                subEntryRow.getDynamicObject("subbaseunit"), baseQty));
    }

    /**
     * 更新需求用量倒冲系数
     *
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> updateSubQtyRatio(DynamicObject subEntryRow, BigDecimal baseQty) {
        // Pass the parent row's base quantity. A blank value on either side writes null into
        // qtyratio.
        return batchSet(subEntryRow, calcSubQtyRatio(subEntryRow.getBigDecimal("subbaseqty"), baseQty));
    }

    /**
     * 更新需求数量上下限
     *
     * @param isBase true基本数量，false主数量
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> updateSubQtyUpDown(DynamicObject subEntryRow, boolean isBase) {
        // isBase only decides which pair of limit fields receives the result. The inputs are
        // always read from the row's subqty, rates and subunit.
        return batchSet(subEntryRow, calcSubQtyUpDown(subEntryRow.getBoolean("iscontrolsubqty"),
                subEntryRow.getBigDecimal("subqty"),
                subEntryRow.getBigDecimal("subrateup"),
                subEntryRow.getBigDecimal("subratedown"),
                subEntryRow.getDynamicObject("subunit"), isBase));
    }

    /**
     * 更新需求数量上下限
     *
     * @param isUp true取上限，false取下限
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> updateSubQtyUpDownByRate(DynamicObject subEntryRow, boolean isUp) {
        // Recalculates one side (upper or lower) for both the main and the base quantity from the
        // row's stored rate.
        return batchSet(subEntryRow, calcSubQtyUpDownByRate(subEntryRow, isUp));
    }

    /**
     * 根据全部委外用料清单，更新供应组数量
     *
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> updateSubDelGroupQty(DynamicObject row) {
        // Writes the minimum over the non-cancelled sub rows. When the sub collection is null,
        // getMinSubDelGroupQty returns null, so the field is kept and an empty set is returned.
        final String subDelGroupQtyKey = "subdelgroupqty";
        BigDecimal baseQty = BigDecimalUtil.getNotNull(row.getBigDecimal("baseqty"));
        BigDecimal minSubDelGroupQty = getMinSubDelGroupQty(row.getDynamicObjectCollection("billentry_sub"), baseQty);
        if (minSubDelGroupQty != null) {
            row.set(subDelGroupQtyKey, minSubDelGroupQty);
            return Collections.singleton(subDelGroupQtyKey);
        }
        return Collections.emptySet();
    }

    /**
     * 更新需求单位
     *
     * @return java.util.Set<java.lang.String>
     */
    public static Set<String> updateSubUnit(DynamicObject subRow) {
        // Uses the non-overwriting batchSet, so units already chosen on the row stay. Only null
        // fields receive the material's base unit.
        return batchSet(subRow, getDefaultSubUnit(subRow.getDynamicObject("submaterial")), false);
    }

    /**
     * 计算委外用料清单
     *
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> calcSubEntryRow(DynamicObject subEntryRow, BigDecimal qty, BigDecimal baseQty) {
        // Only VARIABLE quantity rows scale with the parent quantity. Any other type returns an
        // empty map and leaves the stored values alone.
        if (QtyType.VARIABLE.getValue().equals(subEntryRow.getString("qtytype"))) {
            BigDecimal subQty = getSubQty(subEntryRow, qty);
            // The main-unit limits are computed from the freshly derived subQty, not from the
            // stored one. This keeps them consistent with the "subqty" value put into the same map
            // below.
            Map<String, Object> map = calcSubQtyUpDown(subEntryRow.getBoolean("iscontrolsubqty"),
                    subQty,
                    subEntryRow.getBigDecimal("subrateup"),
                    subEntryRow.getBigDecimal("subratedown"),
                    subEntryRow.getDynamicObject("subunit"), false);
            // The base quantity is also derived from the new subQty. The two maps use disjoint
            // keys, so putAll merges them without overwriting anything.
            Map<String, Object> baseMap = calcSubBaseQty(subEntryRow, subEntryRow.getDynamicObject("submaterial"),
                    subQty, subEntryRow.getDynamicObject("subunit"),
                    subEntryRow.getDynamicObject("subbaseunit"), baseQty);
            map.put("subqty", subQty);
            map.putAll(baseMap);
            return map;
        }
        return Collections.emptyMap();
    }

    /**
     * 计算需求数量上下限
     *
     * @param isBase true基本数量，false主数量
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> calcSubQtyUpDown(boolean isControlSubQty, BigDecimal subQty,
                                                       BigDecimal receiveRateUp, BigDecimal receiveRateDown,
                                                       DynamicObject subUnit, boolean isBase) {
        final String upKey;
        final String downKey;
        if (isBase) {
            upKey = "subbaseqtyup";
            downKey = "subbaseqtydown";
        } else {
            upKey = "subqtyup";
            downKey = "subqtydown";
        }
        BigDecimal upValue = subQty;
        BigDecimal downValue = subQty;
        // Limits are widened only when control is on and subQty is not blank. Otherwise both
        // limits equal subQty, which may be null. A null rate for one side leaves that side equal
        // to subQty.
        if (isControlSubQty && BigDecimalUtil.isNotBlank(subQty)) {
            if (receiveRateUp != null) {
                // PoTplHelper applies the rate at the unit's precision, rounding UP.
                upValue = PoTplHelper.getReceiveQtyUp(
                        subQty, receiveRateUp, BillQuantityHelper.getPrecision(subUnit), getSubQtyRoundingMode());
            }
            if (receiveRateDown != null) {
                downValue = PoTplHelper.getReceiveQtyDown(
                        subQty, receiveRateDown, BillQuantityHelper.getPrecision(subUnit), getSubQtyRoundingMode());
            }
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put(upKey, upValue);
        map.put(downKey, downValue);
        return map;
    }

    /**
     * 重新从上下限比例获取上下限
     *
     * @param isUp true取上限，false取下限
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> calcSubQtyUpDownByRate(DynamicObject subEntryRow, boolean isUp) {
        final String rateKey;
        final String qtyKey;
        final String baseQtyKey;
        if (isUp) {
            rateKey = "subrateup";
            qtyKey = "subqtyup";
            baseQtyKey = "subbaseqtyup";
        } else {
            rateKey = "subratedown";
            qtyKey = "subqtydown";
            baseQtyKey = "subbaseqtydown";
        }
        // When control is off or the rate is blank, the limit fields are reset to the current
        // quantities rather than cleared. Missing quantities arrive here through getNotNull.
        BigDecimal qtyValue = BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal("subqty"));
        BigDecimal baseQtyValue = BigDecimalUtil.getNotNull(subEntryRow.getBigDecimal("subbaseqty"));
        boolean isControlSubQty = subEntryRow.getBoolean("iscontrolsubqty");
        BigDecimal rate = subEntryRow.getBigDecimal(rateKey);
        if (isControlSubQty && BigDecimalUtil.isNotBlank(rate)) {
            // The main and base quantities are each rounded at their own unit's precision. Because
            // of this, the two limits need not be an exact unit conversion of each other.
            qtyValue = PoTplHelper.getReceiveQtyUpDown(
                    qtyValue, rate, BillQuantityHelper.getPrecision(subEntryRow.getDynamicObject("subunit")),
                    getSubQtyRoundingMode(), isUp);
            baseQtyValue = PoTplHelper.getReceiveQtyUpDown(
                    baseQtyValue, rate, BillQuantityHelper.getPrecision(subEntryRow.getDynamicObject("subbaseunit")),
                    getSubQtyRoundingMode(), isUp);
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put(qtyKey, qtyValue);
        map.put(baseQtyKey, baseQtyValue);
        return map;
    }

    /**
     * 计算委外需求基本用量
     *
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> calcSubBaseQty(DynamicObject subEntryRow, DynamicObject material,
                                                     BigDecimal subQty, DynamicObject subUnit, DynamicObject subBaseUnit, BigDecimal baseQty) {
        // Stays null unless the material, both units and a non-blank subQty are all present.
        // Further on, a null subBaseQty leads to a null qtyratio and null base limits.
        BigDecimal subBaseQty = null;
        if (material != null && subUnit != null && subBaseUnit != null && BigDecimalUtil.isNotBlank(subQty)) {
            // With identical units no conversion lookup is needed, and the quantity is copied as
            // is.
            if (subUnit.getPkValue().equals(subBaseUnit.getPkValue())) {
                subBaseQty = subQty;
            } else {
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(
                        (Long) material.getPkValue(), (Long) subUnit.getPkValue(), (Long) subBaseUnit.getPkValue());
                if (muConv != null) {
                    int numerator = muConv.getInt("numerator");
                    int denominator = muConv.getInt("denominator");
                    if (denominator != 0) {
                        // Applies the material's unit conversion as subQty × numerator ÷
                        // denominator, rounded UP to the base unit's precision (capped at 10).
                        // Example: 5 × 12 ÷ 1 = 60. A missing conversion or a zero denominator
                        // leaves the value null.
                        subBaseQty = subQty.multiply(new BigDecimal(numerator))
                                .divide(new BigDecimal(denominator), getPrecision(subBaseUnit), getSubQtyRoundingMode());
                    }
                }
            }
        }
        // The ratio map is created first because it is mutable. The base quantity and the
        // base-unit limits are then added to that same map.
        Map<String, Object> map = calcSubQtyRatio(subBaseQty, baseQty);
        map.put("subbaseqty", subBaseQty);
        Map<String, Object> upDownMap = calcSubQtyUpDown(subEntryRow.getBoolean("iscontrolsubqty"),
                subBaseQty,
                subEntryRow.getBigDecimal("subrateup"),
                subEntryRow.getBigDecimal("subratedown"),
                subEntryRow.getDynamicObject("subbaseunit"), true);
        map.putAll(upDownMap);
        return map;
    }

    /**
     * 计算需求用量倒冲系数
     *
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> calcSubQtyRatio(BigDecimal subBaseQty, BigDecimal baseQty) {
        BigDecimal qtyRatio = null;
        if (BigDecimalUtil.isNotBlank(baseQty) && BigDecimalUtil.isNotBlank(subBaseQty)) {
            // Gives base requirement per parent base unit. For example, subBaseQty 250 over
            // baseQty 100 gives 2.5.
            qtyRatio = BigDecimalUtil.divide(subBaseQty, baseQty);
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("qtyratio", qtyRatio);
        return map;
    }

    /**
     * 计算供应组数量
     *
     * @return java.math.BigDecimal
     */
    public static BigDecimal calcSubDelGroupQty(DynamicObject subRow, BigDecimal baseQty) {
        return calcSubDelGroupQty(baseQty, subRow.getBigDecimal("subbaseqty"),
                subRow.getBigDecimal("subdelbaseqty"),
                subRow.getDynamicObject("subbaseunit"));
    }

    /**
     * 计算供应组数量
     *
     * @return java.math.BigDecimal
     */
    public static BigDecimal calcSubDelGroupQty(BigDecimal baseQty, BigDecimal subBaseQty,
                                                BigDecimal subDelBaseQty, DynamicObject subBaseUnit) {
        // Any blank input yields zero rather than null, and the zero check on subBaseQty also
        // keeps the division below from dividing by zero.
        if (BigDecimalUtil.isBlank(subDelBaseQty) || BigDecimalUtil.isBlank(baseQty) ||
                BigDecimalUtil.isBlank(subBaseQty)) {
            return BigDecimalUtil.ZERO;
        }
        // Scales the delivered amount back to parent units: baseQty × subDelBaseQty ÷ subBaseQty.
        // Example: 100 × 30 ÷ 200 = 15. Rounding follows the unit's own rounding mode, not the UP
        // mode used elsewhere.
        return baseQty.multiply(subDelBaseQty)
                .divide(subBaseQty, BillQuantityHelper.getPrecision(subBaseUnit), BillQuantityHelper.getUnitRoundingMode(subBaseUnit));
    }

    /**
     * 获取最小的供应组数量
     *
     * @return java.math.BigDecimal
     */
    public static BigDecimal getMinSubDelGroupQty(DynamicObjectCollection subEntry, BigDecimal baseQty) {
        // Null here means nothing to compute, and the caller then leaves its field as is. This is
        // different from an empty or fully cancelled collection, which reduces to ZERO.
        if (subEntry == null) {
            return null;
        }
        // Rows whose change type counts as cancel are skipped. The smallest group quantity among
        // the rest limits how many parent units are covered; for example, 15 and 40 give 15.
        return subEntry.stream().filter(subRow -> !ChangeTypeEnum
                .isCancel(subRow.getString("subentrychangetype")))
                .map(subRow -> calcSubDelGroupQty(subRow, baseQty))
                .reduce(BigDecimal::min).orElse(BigDecimalUtil.ZERO);
    }

    /**
     * 获取选中行下标
     *
     * @return int[]
     */
    public static int[] getSelectedRow(Control control) {
        // Any control other than an entry grid gives an empty array, never null.
        if (control instanceof EntryGrid) {
            return ((EntryGrid) control).getSelectRows();
        }
        return new int[0];
    }

    /**
     * 获取选中的子单据ids
     *
     * @return java.util.List<java.lang.Long>
     * @see ScPoHelper#getSubListIds(kd.bos.dataentity.OperateOption)
     */
    public static List<Long> getSubListIds(EventObject args) {
        // Reads the ids stored in the operation option under the sub-list entity key. When the
        // event source is not a form operation, the result is an empty list.
        return getBillIdList(args, "sctm_scposublist");
    }

    /**
     * 获取选中的子单据ids
     *
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getSubListIds(OperateOption option) {
        return getBillIdList(option, "sctm_scposublist");
    }

    /**
     * 获取自定义参数中选中的ids
     *
     * @return java.util.List<java.lang.Long>
     * @see ScPoHelper#getBillIdList(kd.bos.dataentity.OperateOption, java.lang.String)
     */
    public static List<Long> getBillIdList(EventObject args, String billName) {
        // The custom parameter holds ids joined by commas, for example "12,34" becomes [12, 34]. A
        // missing parameter gives an empty, immutable list.
        return str2LongList(getCustomParam(args, billName));
    }

    /**
     * 获取自定义参数中选中的ids
     *
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getBillIdList(OperateOption option, String billName) {
        return str2LongList(getCustomParam(option, billName));
    }

    /**
     * 获取自定义参数中选中的ids
     *
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getBillIdSet(OperateOption option, String billName) {
        // Same parse as getBillIdList, but duplicate ids collapse into one.
        return str2LongSet(getCustomParam(option, billName));
    }

    /**
     * 获取 没有下游单据的 提示信息
     *
     * @return java.lang.String
     */
    public static String getNoPushedMessage() {
        return ResManager.loadKDString(
                "没有关联数据。", "ScPoHelper_0", "scmc-sctm");
    }

    /**
     * 获取 超过查询数量上限的 提示信息
     *
     * @return java.lang.String
     */
    public static String getQueryMaxMessage() {
        return ResManager.loadKDString(
                "超过查询数量上限，请减少查询数量。", "ScPoHelper_1", "scmc-sctm");
    }

    /**
     * 获取委外领料出库单表单参数
     *
     * @return kd.bos.form.FormShowParameter
     */
    public static FormShowParameter getImOutShowParameter(EventObject args) {
        // Ids are read under the target bill's own key. One id opens that bill in edit mode,
        // several open a list, and none returns null for the caller to handle.
        List<Long> subListIds = getBillIdList(args, "im_osmaterialreqoutbill");
        if (subListIds.isEmpty()) {
            return null;
        }
        if (subListIds.size() == 1) {
            return ShowFormHelper.getBillShowParameter(
                    "im_osmaterialreqoutbill", subListIds.get(0), ShowFormHelper.DEFAULT_SHOW_TYPE, OperationStatus.EDIT);
        }
        return ShowFormHelper.getBillListShowParameter("im_osmaterialreqoutbill", subListIds);
    }

    /**
     * 获取委外发料下查表单参数
     *
     * @return kd.bos.form.FormShowParameter
     */
    public static FormShowParameter getSubTrackDownShowParameter(EventObject args) {
        // Null means nothing was selected. The track-down query below receives at least one id.
        List<Long> subListIds = getSubListIds(args);
        if (subListIds.isEmpty()) {
            return null;
        }
        // Downstream bills are grouped by entity key. Any of the same sub-list type are appended
        // after the selected ids, and the combined list is put back under that key, so the view
        // shows the selection as well as its targets.
        Map<String, List<Long>> billMap = getTrackDownBills(subListIds);
        List<Long> trackDownSubListIds = billMap.get("sctm_scposublist");
        if (trackDownSubListIds != null) {
            subListIds.addAll(trackDownSubListIds);
        }
        billMap.put("sctm_scposublist", subListIds);
        return ShowFormHelper.getMultiBillShowParameter(ResManager.loadKDString(
                "委外采购订单发料查询", "ScPoHelper_2", "scmc-sctm"),
                billMap);
    }

    /**
     * 获取物料的默认单位和默认基本单位
     *
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject getDefaultUnit(DynamicObject material) {
        if (material == null) {
            return null;
        }
        // Both the default unit and the default base unit come from the material's "baseunit". A
        // null material gives null.
        return material.getDynamicObject("baseunit");
    }

    /**
     * 获取默认需求单位信息
     *
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> getDefaultSubUnit(DynamicObject material) {
        DynamicObject defaultUnit = getDefaultUnit(material);
        // The same unit object is placed under both keys, so a new sub row starts with identical
        // requirement and base units, and calcSubBaseQty then copies the quantity without
        // conversion.
        Map<String, Object> result = new HashMap<>(4);
        result.put("subbaseunit", defaultUnit);
        result.put("subunit", defaultUnit);
        return result;
    }

    public static String getCustomParam(EventObject eventObject, String key) {
        // Only a FormOperate source carries an OperateOption. Any other source yields null, and
        // the id parsers then return empty collections.
        Object source = eventObject.getSource();
        if (source instanceof FormOperate) {
            return getCustomParam(((FormOperate) source).getOption(), key);
        }
        return null;
    }

    public static String getCustomParam(OperateOption option, String key) {
        // Returns null when the key is absent.
        return option.getVariableValue(key, null);
    }

    public static void setCustomParam(EventObject eventObject, String key, String value) {
        // A source that is not a FormOperate is silently ignored, and nothing is stored.
        Object source = eventObject.getSource();
        if (source instanceof FormOperate) {
            setCustomParam(((FormOperate) source).getOption(), key, value);
        }
    }

    public static void setCustomParam(OperateOption option, String key, String value) {
        option.setVariableValue(key, value);
    }

    public static boolean isNotInput(DynamicObject row) {
        // Decided by SubType from the row's "subtype" value.
        return SubType.isNotInput(row.getString("subtype"));
    }

    public static boolean isAudit(FormShowParameter showParameter) {
        // True only for a bill show parameter whose bill status is AUDIT. Every other parameter
        // type yields false.
        if (showParameter instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) showParameter;
            BillOperationStatus billStatus = billShowParameter.getBillStatus();
            return BillOperationStatus.AUDIT.equals(billStatus);
        }
        return false;
    }

    /**
     * 行类型的服务属性编码是否为3001
     */
    public static boolean isExpenseItemLineType(DynamicObject lineType) {
        // A missing line type or service attribute is treated as not matching rather than raising
        // an error.
        if (lineType == null) {
            return false;
        }
        DynamicObject attr = lineType.getDynamicObject("serviceattribute");
        if (attr == null) {
            return false;
        }
        return "3001".equals(attr.getString("number"));
    }

    public static boolean isInvOrg(Long orgId) {
        // Checks, for the current request's user, whether orgId passes OrgHelper's permission
        // check on the "sctm_scpo" entity with code "05".
        return OrgHelper.checkHasPermissionOrg(
                "sctm_scpo", "05", orgId, RequestContext.get().getCurrUserId());
    }

    public static boolean canUpdateSubOwner(String ownerType) {
        // True only when the owner type equals the organisation owner type value.
        return OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType);
    }

    public static String collection2Str(Collection<?> list) {
        // Writes ids as text joined by commas, for example [12, 34] becomes "12,34". A null or
        // empty collection gives "".
        if (list == null || list.isEmpty()) {
            return "";
        }
        return list.stream().map(Object::toString).collect(Collectors.joining(","));
    }

    public static List<Long> str2LongList(String str) {
        if (str == null) {
            return Collections.emptyList();
        }
        // Each comma-separated part must parse as a long. Order and duplicates are kept.
        return Arrays.stream(str.split(",")).map(Long::parseLong).collect(Collectors.toList());
    }

    public static Set<Long> str2LongSet(String str) {
        if (str == null) {
            return Collections.emptySet();
        }
        // Same parse as str2LongList, but duplicates are dropped and order is not kept.
        return Arrays.stream(str.split(",")).map(Long::parseLong).collect(Collectors.toSet());
    }

    private static Map<String, List<Long>> getTrackDownBills(List<Long> subListIds) {
        // Finds the target bills of the given sub-list ids, keyed by entity name.
        Map<String, HashSet<Long>> trackDownBills = BFTrackerServiceHelper.findTargetBills(
                "sctm_scposublist", subListIds.toArray(new Long[0]));
        if (trackDownBills == null || trackDownBills.isEmpty()) {
            // Returns a mutable map even when nothing is found, because the caller puts the
            // selected ids into it afterwards.
            return new HashMap<>(4);
        }
        // Sized to twice the entry count so the map does not resize. Each HashSet is copied into
        // an ArrayList so the result matches the List-based signature the show parameter helper
        // expects.
        Map<String, List<Long>> map = new LinkedHashMap<>(trackDownBills.size() << 1);
        for (Map.Entry<String, HashSet<Long>> entry : trackDownBills.entrySet()) {
            map.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return map;
    }

    /**
     * 将Map中的数据填到编辑实体中
     */
    private static Set<String> batchSet(DynamicObject subEntryRow, Map<String, Object> map) {
        // Overwrites every key, null values included, so a null from a calc method clears that
        // field.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            subEntryRow.set(entry.getKey(), entry.getValue());
        }
        // The returned keys are those of the map that was passed in.
        return map.keySet();
    }

    /**
     * 将Map中的数据填到编辑实体中
     *
     * @param isCover true覆盖，false不覆盖原数据仅填充空值
     */
    private static Set<String> batchSet(DynamicObject subEntryRow, Map<String, Object> map, boolean isCover) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            // Only fields that are currently null are filled. Non-null values are kept.
            if (!isCover && subEntryRow.get(key) != null) {
                // 已有值不覆盖
                continue;
            }
            subEntryRow.set(key, entry.getValue());
        }
        // Returns every key of the map, including keys that were skipped because the field already
        // had a value.
        return map.keySet();
    }

    /**
     * 获取委外需求数量
     *
     * @param qty 主数量
     * @return java.math.BigDecimal
     */
    private static BigDecimal getSubQty(DynamicObject subEntryRow, BigDecimal qty) {
        // Derives the requirement quantity from the parent quantity, the usage fraction
        // qtynumerator ÷ qtydenominator and the scrap rate, using the formula the row selects.
        String wasteFormula = subEntryRow.getString("wasteformula");
        BigDecimal denominator = subEntryRow.getBigDecimal("qtydenominator");

        // A blank quantity or denominator yields null. The zero check on the denominator also
        // keeps the division below from dividing by zero.
        if (BigDecimalUtil.isBlank(qty) || BigDecimalUtil.isBlank(denominator)) {
            // 关键属性为空，不计算
            return null;
        }

        BigDecimal numerator = BigDecimalUtil
                .getNotNull(subEntryRow.getBigDecimal("qtynumerator"));
        BigDecimal scrapRate = BigDecimalUtil
                .getNotNull(subEntryRow.getBigDecimal("scraprate"));
        int precision = getPrecision(subEntryRow.getDynamicObject("subunit"));

        if (WasteFormula.A.getValue().equals(wasteFormula)) {
            // A scrap rate of exactly one would make 1 − rate zero, so null is returned instead.
            if (BigDecimalUtil.equals(BigDecimalUtil.ONE, scrapRate)) {
                return null;
            }
            // Formula A divides by the yield. Example: 100 × 2 ÷ 1 = 200, then 200 ÷ (1 − 0.2) =
            // 250, rounded UP to the unit's precision.
            return BigDecimalUtil.divide(qty.multiply(numerator), denominator)
                    .divide(BigDecimalUtil.ONE.subtract(scrapRate), precision, getSubQtyRoundingMode());
        }

        if (WasteFormula.B.getValue().equals(wasteFormula)) {
            // Formula B applies the scrap rate to the same usage value through
            // BigDecimalUtil.getByGrowRate, then rounds UP to the unit's precision.
            return BigDecimalUtil.getByGrowRate(
                    BigDecimalUtil.divide(qty.multiply(numerator), denominator),
                    scrapRate).setScale(precision, getSubQtyRoundingMode());
        }
        // Any other formula value yields null, so no quantity is derived.
        return null;
    }

    private static int getPrecision(DynamicObject unit) {
        // Takes the unit's quantity precision but never more than 10 decimal places.
        return Math.min(BillQuantityHelper.getPrecision(unit), 10);
    }

    private static RoundingMode getSubQtyRoundingMode() {
        // Rounding away from zero means a computed requirement is never below the exact value. For
        // example, 2.341 at precision 2 becomes 2.35.
        return RoundingMode.UP;
    }

    /**
     * 获取默认bom ID (最晚创建, 且已审核, 已生效)
     * 若bom未找到, 返回null
     * @return Long
     */
    public static Long getDefaultBom(Long materialMasterid, Long orgId) {
        // A null or zero material or org id yields null without running a query.
        if (materialMasterid == null || materialMasterid.compareTo(0L) == 0
                || orgId == null || orgId.compareTo(0L) == 0) {
            return null;
        }
        QFilter materialFilter = new QFilter("material.id", "=", materialMasterid);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Only BOMs for this material that are enabled, have status "C" and are visible to the org
        // are loaded. Just id and createtime are read.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_SCBOM, orgId);
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache(ENTITY_SCBOM, "id,createtime",
                new QFilter[]{materialFilter, enableFilter, statusFilter, orgFilter});
        Long defBomId = null;
        if (boms != null && boms.size() > 0) {
            Date lastCreateTime = null;
            List<DynamicObject> objs = new ArrayList<>(boms.values());
            for (int i = 0; i < objs.size(); i++) {
                DynamicObject obj = objs.get(i);
                if (obj != null) {
                    Long bomId = obj.getLong("id");
                    Date createTime = obj.getDate("createtime");
                    // BOMs with no create time are skipped. When create times are equal, the first
                    // one found is kept, because only a strictly later time replaces the current
                    // pick.
                    if (createTime != null) {
                        if (defBomId == null) {
                            defBomId = bomId;
                        }
                        if (lastCreateTime == null) {
                            lastCreateTime = createTime;
                            continue;
                        }
                        if (createTime.after(lastCreateTime)) {
                            lastCreateTime = createTime;
                            defBomId = bomId;
                        }
                    }
                }
            }
        }
        return defBomId;
    }

}
