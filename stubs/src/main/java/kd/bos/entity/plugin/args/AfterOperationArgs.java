package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** 苍穹平台替身：操作事务提交后事件。 */
public class AfterOperationArgs extends BeginOperationTransactionArgs {

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
