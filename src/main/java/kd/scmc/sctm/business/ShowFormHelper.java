/*
 * Builds show parameters for three kinds of form: a single bill, a list limited to given bill ids,
 * and a multi-bill list. Each builder returns a fresh parameter object for the caller to open. The
 * two list builders share DEFAULT_SHOW_TYPE, while the single-bill builder takes show type and
 * status from the caller.
 */
package kd.scmc.sctm.business;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开界面参数
 *
 */
public class ShowFormHelper {

    /**
     * Used by both list builders, never by getBillShowParameter.
     */
    public static final ShowType DEFAULT_SHOW_TYPE = ShowType.MainNewTabPage;

    /**
     * 单据界面
     */
    public static BillShowParameter getBillShowParameter(String formId, Object pkId, ShowType showType, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setShowType(showType);
        parameter.setStatus(status);
        return parameter;
    }

    /**
     * 单据列表，只列出给定的单据
     */
    public static ListShowParameter getBillListShowParameter(String formId, List<Long> ids) {
        ListShowParameter parameter = new ListShowParameter();
        // The form opened is the generic bos_list; setBillFormId tells it which bill entity to
        // list.
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setShowType(DEFAULT_SHOW_TYPE);
        // Keeps only bills whose id is in the given list, added to whatever filters the parameter
        // already holds.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        return parameter;
    }

    /**
     * 多单据列表：一个界面列出多种单据，参数 billids 为 实体 -> 单据 ids
     */
    public static FormShowParameter getMultiBillShowParameter(String caption, Map<String, List<Long>> billIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_multibilllist");
        parameter.setCaption(caption);
        parameter.setShowType(DEFAULT_SHOW_TYPE);
        // The entity-to-ids map reaches the multi-bill list only through this custom parameter
        // under the key billids.
        parameter.setCustomParam("billids", billIds);
        return parameter;
    }
}
