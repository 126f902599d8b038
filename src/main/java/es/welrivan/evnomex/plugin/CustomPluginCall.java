/*
 * Lets the plug-in run one of its own methods as if the page had called it. The call is built with
 * a listener, and the method resolves or rejects it as usual. The result then goes to the
 * listener's success or error instead of becoming a script sent to the page.
 */
package es.welrivan.evnomex.plugin;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

/** A PluginCall made by the plug-in itself: its resolve and reject go to its listener, not to the bridge. */
public class CustomPluginCall extends PluginCall {
    private final WelrivanEvnomexPlugin.MultiAbstractListener<Object, CustomPluginCall> listener;

    public CustomPluginCall(MessageHandler msgHandler, String pluginId, String callbackId, String methodName, JSObject data,
                            WelrivanEvnomexPlugin.MultiAbstractListener<Object, CustomPluginCall> listener) {
        super(msgHandler, pluginId, callbackId, methodName, data);
        this.listener = listener;
    }

    @Override
    public void resolve(JSObject data) {
        listener.success(data, this);
    }

    @Override
    public void resolve() {
        listener.success(null, this);
    }

    @Override
    public void reject(String msg, String code, Exception ex, JSObject data) {
        listener.error(msg, this);
    }
}
