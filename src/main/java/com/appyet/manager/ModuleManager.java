/*
 * Builds the app's single forum module from resources and the private "settings" preferences, and
 * finds modules by id. getModules creates a new Module and list on every call, so a forum_url
 * saved to the settings is picked up by the next call.
 */
package com.appyet.manager;

import android.content.Context;

import com.appyet.data.Module;
import com.weather.smaniotto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The configured forum modules. The server address is the setting "forum_url", by default the
 * app's string resource forum_url.
 */
public class ModuleManager {
    public static final String SETTINGS = "settings";
    public static final String FORUM_URL = "forum_url";

    private final Context context;

    public ModuleManager(Context context) {
        this.context = context;
    }

    public List<Module> getModules() {
        Module module = new Module();
        module.id = context.getResources().getInteger(R.integer.forum_module_id);
        module.name = context.getString(R.string.forum_name);
        // The saved setting wins, and the string resource is used only while no forum_url has been
        // stored.
        module.url = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(FORUM_URL, context.getString(R.string.forum_url));
        List<Module> modules = new ArrayList<Module>();
        modules.add(module);
        return modules;
    }

    public Module getModule(long id) {
        for (Module module : getModules()) {
            if (module.id == id) {
                return module;
            }
        }
        // Null when no module has the id; with one module, that is any id other than
        // forum_module_id.
        return null;
    }
}
