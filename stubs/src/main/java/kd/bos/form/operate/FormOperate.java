package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** 苍穹平台替身：表单操作。 */
public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
