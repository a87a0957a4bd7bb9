/** mpscmm 替代实现（kd.mpscmm 库的简化可运行替代，依据本项目调用方编写）：委外BOM展开后的一行组件数据 */
package kd.mpscmm.msbd.common.pojo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class SCMCBomEntryData {
    private Long entryMaterialId;
    private String entryMaterialNumber;
    private Long entryUnitId;
    private BigDecimal entryQtyNumerator;
    private BigDecimal entryQtyDenominator;
    private String entryQtyType;
    private Date entryValidDate;
    private Date entryInvalidDate;
    private Map<String, Object> custParam;

    public Long getEntryMaterialId() { return entryMaterialId; }
    public void setEntryMaterialId(Long v) { this.entryMaterialId = v; }
    public String getEntryMaterialNumber() { return entryMaterialNumber; }
    public void setEntryMaterialNumber(String v) { this.entryMaterialNumber = v; }
    public Long getEntryUnitId() { return entryUnitId; }
    public void setEntryUnitId(Long v) { this.entryUnitId = v; }
    public BigDecimal getEntryQtyNumerator() { return entryQtyNumerator; }
    public void setEntryQtyNumerator(BigDecimal v) { this.entryQtyNumerator = v; }
    public BigDecimal getEntryQtyDenominator() { return entryQtyDenominator; }
    public void setEntryQtyDenominator(BigDecimal v) { this.entryQtyDenominator = v; }
    public String getEntryQtyType() { return entryQtyType; }
    public void setEntryQtyType(String v) { this.entryQtyType = v; }
    public Date getEntryValidDate() { return entryValidDate; }
    public void setEntryValidDate(Date v) { this.entryValidDate = v; }
    public Date getEntryInvalidDate() { return entryInvalidDate; }
    public void setEntryInvalidDate(Date v) { this.entryInvalidDate = v; }
    /** 展开参数 customEntryFields 指定的组件行字段值 */
    public Map<String, Object> getCustParam() { return custParam; }
    public void setCustParam(Map<String, Object> v) { this.custParam = v; }
}
