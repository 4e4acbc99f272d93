// Stand-in for the web-view plug-in's manager, which the game brings: the dialogs of the open
// views by name. Not packed into the jar.
package com.dralanix.uniwebview;

import java.util.HashMap;
import java.util.Map;

public class UniWebViewManager {
    private static final UniWebViewManager instance = new UniWebViewManager();
    private final Map<String, UniWebViewDialog> dialogs = new HashMap<>();

    public static UniWebViewManager getInstance() {
        return instance;
    }

    public void setUniWebViewDialog(String name, UniWebViewDialog dialog) {
        dialogs.put(name, dialog);
    }

    public UniWebViewDialog getUniWebViewDialog(String name) {
        return dialogs.get(name);
    }
}
