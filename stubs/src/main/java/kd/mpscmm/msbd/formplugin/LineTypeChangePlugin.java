/**
 * mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：采购类单据表单的行类型插件替身，
 * 只做一件事：物料明细的行类型真正变化时，询问是否按新行类型重置委外投料方式（回调 callback_linetype）
 */
package kd.mpscmm.msbd.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class LineTypeChangePlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!"linetype".equals(e.getProperty().getName())) {
            return;
        }
        for (ChangeData changeData : e.getChangeSet()) {
            if (CommonUtils.isRealChanged(changeData.getOldValue(), changeData.getNewValue())) {
                this.getView().showConfirm(ResManager.loadKDString("行类型已变更，是否按新的行类型重置委外投料方式？", "LineTypeChangePlugin_0", "mpscmm-msbd"),
                        null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("callback_linetype", this), null,
                        "{\"linetype_rowindex\":\"" + changeData.getRowIndex() + "\"}");
            }
        }
    }
}
