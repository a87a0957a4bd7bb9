package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 苍穹平台替身：界面基类。按元数据创建插件并交给它们界面，转发事件；
 * 提示、确认框与打开的界面按顺序保留，供运行读取；确认框的回答交给全部插件。
 */
public abstract class FormView implements IFormView {

    protected final EntityType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };
    private final Map<String, Control> controls = new HashMap<>();
    /** 显示过的提示（含确认框的文本） */
    public final List<String> notifications = new ArrayList<>();
    /** 打开过的界面 */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    private String confirmCallBackId;
    private String confirmCustomValue;

    protected FormView(String entityName, String pluginsKey) {
        type = EntityMetadataCache.getDataEntityType(entityName);
        for (String className : type.getMeta(pluginsKey, Collections.<String>emptyList())) {
            AbstractFormPlugin plugin = EntityMetadataCache.newInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    protected void registerListener() {
        fire(plugin -> plugin.registerListener(new EventObject(this)));
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> {
            IDataEntityProperty property = type.findProperty(k);
            if (property instanceof EntryProp) {
                return new EntryGrid(k);
            }
            if (type.getMeta("toolbars", Collections.emptyList()).contains(k)) {
                return new Toolbar(k);
            }
            return property instanceof FieldProp && ((FieldProp) property).isRef() ? new BasedataEdit(k) : null;
        });
    }

    @Override
    public void showTipNotification(String message) {
        // In this stub the message is only appended to notifications, while the platform shows it
        // to the user on the page; the error and success variants below do the same.
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, confirmTypes, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, confirmTypes, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule) {
        // In this stub no dialog appears, unlike the platform, which shows a confirm box: the text
        // is only recorded, the options, button names and confirm type are ignored, and plugins
        // get the reply only when answer is called.
        notifications.add(detail == null || detail.isEmpty() ? message : message + "\n" + detail);
        confirmCallBackId = listener == null ? null : listener.getCallBackId();
        confirmCustomValue = customVaule;
    }

    /**
     * 回答当前的确认框：把回答、回调标识与自定义值交给全部插件
     */
    public void answer(MessageBoxResult result) {
        String callBackId = confirmCallBackId;
        confirmCallBackId = null;
        if (callBackId != null) {
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result, confirmCustomValue);
            fire(plugin -> plugin.confirmCallBack(event));
        }
    }

    /**
     * 等待回答的确认框的回调标识，没有为 null
     */
    public String getConfirmCallBackId() {
        return confirmCallBackId;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // In this stub the parameter is only recorded in shownForms, while the platform opens the
        // form.
        shownForms.add(parameter);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * 执行界面操作：插件操作前事件，未取消则执行操作（失败时显示其提示），再触发操作后事件；取消时返回 null
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRows());
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = execute(operateKey, option);
        if (!result.isSuccess()) {
            result.getMessages().forEach(message -> notifications.add(message.getMessage()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    protected abstract ListSelectedRowCollection getSelectedRows();

    protected abstract OperationResult execute(String operateKey, OperateOption option);

    /**
     * All three updateView overloads do nothing in this stub, while the platform refreshes the
     * shown value of the control from the model.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateView(String key, int rowIndex, int parentRowIndex) {
    }
}
