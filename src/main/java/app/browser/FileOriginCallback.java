package app.browser;

import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import com.lansavia.nomad.Logger;

import java.util.Map;

public final class FileOriginCallback implements ValueCallback {
    public volatile WebStorage.Origin origin = null;
    public final Object lock = new Object();

    @Override
    public void onReceiveValue(Object value) {
        Map<String,Object> map = (Map<String, Object>) value;
        // Only the first matching result is stored. Because origin is volatile, woken waiters see
        // the value.
        if (this.origin == null && map.containsKey("file:///")) {
            this.origin = (WebStorage.Origin) map.get("file:///");
            Logger.logInfo("Nomad", map.toString());
            synchronized(this.lock) {
                this.lock.notifyAll();
            }
        }
    }
}
