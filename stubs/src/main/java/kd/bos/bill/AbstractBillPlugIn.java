package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** 苍穹平台替身：单据表单插件基类。 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
