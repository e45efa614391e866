// Stand-in for libpd's PdUiDispatcher: keeps the listeners added per symbol. receiveFloat and
// receiveBang are the engine's side; with no engine here, a run or a test calls them to hand a
// message to every listener of that symbol.
package org.puredata.android.utils;

import org.puredata.core.PdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdUiDispatcher {
    private final Map<String, List<PdListener>> listeners = new HashMap<>();

    public void addListener(String symbol, PdListener listener) {
        List<PdListener> list = listeners.get(symbol);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(symbol, list);
        }
        list.add(listener);
    }

    public void removeListener(String symbol, PdListener listener) {
        List<PdListener> list = listeners.get(symbol);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void release() {
        listeners.clear();
    }

    public void receiveFloat(String source, float x) {
        for (PdListener listener : listenersOf(source)) {
            listener.receiveFloat(source, x);
        }
    }

    public void receiveBang(String source) {
        for (PdListener listener : listenersOf(source)) {
            listener.receiveBang(source);
        }
    }

    private List<PdListener> listenersOf(String symbol) {
        List<PdListener> list = listeners.get(symbol);
        return list == null ? new ArrayList<PdListener>() : new ArrayList<>(list);
    }
}
