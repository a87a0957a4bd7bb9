/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：组织本位币与汇率表、按汇率表取汇率 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;

public class CurrencyHelper {

    /** 组织（bos_org）的本位币 currency 与汇率表 exratetable：baseCurrencyID / exchangeRateTableID；组织不存在时 null */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null) {
            return null;
        }
        Map<String, Long> map = new HashMap<>(4);
        long currencyId = org.getLong("currency");
        long tableId = org.getLong("exratetable");
        map.put("baseCurrencyID", currencyId == 0L ? null : currencyId);
        map.put("exchangeRateTableID", tableId == 0L ? null : tableId);
        return map;
    }

    /**
     * 原币 src 到目标币 des 的汇率：同币别为 1、直接汇率；否则取汇率表中 bd_exrate（orgcur 原币、cur 目标币、
     * excval 汇率、exchangetype 换算方式）在该日期有效（effdate <= 日期 <= expdate，失效日期为空不限）且生效最晚的一条；
     * 找不到时汇率为 null
     */
    public static Map<String, Object> getExChangeRateMap(Long srcCurrencyId, Long desCurrencyId, Long exRateTableId, Date date) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("exchangetype", ExchangeTypeEnum.DIRECT.getValue());
        if (srcCurrencyId != null && srcCurrencyId.equals(desCurrencyId)) {
            map.put("exchangerate", BigDecimal.ONE);
            return map;
        }
        map.put("exchangerate", null);
        if (srcCurrencyId == null || desCurrencyId == null || exRateTableId == null) {
            return map;
        }
        Date day = date == null ? TimeServiceHelper.today() : date;
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId).and("cur", "=", desCurrencyId);
        DynamicObject found = null;
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate", "excval,exchangetype,effdate,expdate", new QFilter[]{filter})) {
            Date effDate = rate.getDate("effdate");
            Date expDate = rate.getDate("expdate");
            if ((effDate != null && effDate.after(day)) || (expDate != null && expDate.before(day))) {
                continue;
            }
            Date foundDate = found == null ? null : found.getDate("effdate");
            if (found == null || (effDate != null && (foundDate == null || effDate.after(foundDate)))) {
                found = rate;
            }
        }
        if (found != null) {
            map.put("exchangerate", found.getBigDecimal("excval"));
            String type = found.getString("exchangetype");
            if (type != null && !type.isEmpty()) {
                map.put("exchangetype", type);
            }
        }
        return map;
    }
}
