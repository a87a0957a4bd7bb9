/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：委外BOM展开结果（状态 SUCCESS 或失败信息、组件明细） */
package kd.mpscmm.msbd.common.pojo;

import java.util.ArrayList;
import java.util.List;

public class SCMCBomExpandData {
    private String resultStatus;
    private String resultMsg;
    private List<SCMCBomEntryData> entryDataList = new ArrayList<>();

    public String getResultStatus() { return resultStatus; }
    public void setResultStatus(String resultStatus) { this.resultStatus = resultStatus; }
    public String getResultMsg() { return resultMsg; }
    public void setResultMsg(String resultMsg) { this.resultMsg = resultMsg; }
    /** 组件明细（可修改的列表，调用方会移除不合格的组件） */
    public List<SCMCBomEntryData> getEntryDataList() { return entryDataList; }
}
