/*
 * Checks that the invoice category on each bill has an application area that includes the cloud of
 * the application that owns the bill entity. It collects the invoice category ids from all bills
 * and then loads, in one cached lookup, only those whose multi-select application area contains
 * that cloud id. Any bill whose category is absent from the result gets an error naming the
 * category number. Bills without a category are not checked, and the whole check is skipped when
 * there are no bills, no app id, or no app info.
 */
package kd.scmc.sctm.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票类别应用领域校验
 *
 */
public class InvoiceBizTypeValidator extends AbstractValidator{

    @Override
    public void validate() {
        // 获取应用ID
        String appId = this.getValidateContext().getBillEntityType().getAppId();
        if (getDataEntities() == null || getDataEntities().length == 0 ||  appId == null) {
            return;
        }
        // 根据应用ID获取应用信息
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        if(appInfo == null) {
        	return;
        }
        // 获取发票类别基础资料的ID
        Set<Long> invoiceBizTypeSet = new HashSet<>(10);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
            if (null != invoiceBizType) {
                // The set removes duplicates, so bills sharing one category cause a single lookup
                // entry.
                invoiceBizTypeSet.add((Long) invoiceBizType.getPkValue());
            }
        }
        if (invoiceBizTypeSet.isEmpty()) {
            return;
        }
        
        String bizCloudId = appInfo.getCloudId();
        // 过滤出应用领域包括当前应用所属云的发票类别基础资料
        QFilter qFilterCloud = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
        QFilter qFilterPkValue = new QFilter("id", "in", invoiceBizTypeSet);
        // The lookup filters by both cloud and id, so the returned map holds exactly the collected
        // categories that qualify, keyed by their ids.
        Map<Object, DynamicObject> invoiceBizTypes = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype", "id", new QFilter[]{qFilterCloud.and(qFilterPkValue)});

        // If the lookup returns null, the set is empty and every bill with a category is reported.
        Set<Object> invoiceBizTypeIdSet = invoiceBizTypes == null ? new HashSet<>() : invoiceBizTypes.keySet();

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
            if (null == invoiceBizType) {
            	continue;
            }
            
            Long invoiceBizTypeId = (Long) invoiceBizType.getPkValue();

            if (invoiceBizType != null && !invoiceBizTypeIdSet.contains(invoiceBizTypeId)) {
                addMessage(data, String.format(ResManager.loadKDString("发票类别“%s”的应用领域需要包括“供应链云”，请到基础资料中调整，或重选发票类别。", "InvoiceBizTypeValidator_0", "scmc-sctm"), invoiceBizType.get("number")), ErrorLevel.Error);
            }
        }
    }


}
