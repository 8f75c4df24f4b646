/*
 * Creates the shared managers once per process and exposes them as fields to the activities and
 * fragments, along with the toolbar listener that MainActivity installs.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import com.appyet.manager.CredentialStore;
import com.appyet.manager.DisplayManager;
import com.appyet.manager.ForumManager;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.ViewTracker;
import com.facebook.drawee.backends.pipeline.Fresco;

public class ApplicationContext extends Application {
    /**
     * Told when the main toolbar scrolls out of sight and back.
     */
    public interface ToolbarListener {
        void onToolbarHidden();

        void onToolbarShown();
    }

    public ForumManager forumManager;
    public ThemeManager themeManager;
    public CredentialStore credentialStore;
    public ModuleManager moduleManager;
    public DisplayManager displayManager;
    public ViewTracker viewTracker;
    public ForumState forumState;
    public ToolbarListener toolbarListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is initialized at process start, before any manager is created.
        Fresco.initialize(this, null, null, false);
        moduleManager = new ModuleManager(this);
        // ModuleManager is created first because ForumManager needs it to find each module's url.
        forumManager = new ForumManager(moduleManager);
        themeManager = new ThemeManager(this);
        credentialStore = new CredentialStore(this);
        displayManager = new DisplayManager(this);
        viewTracker = new ViewTracker();
        forumState = new ForumState();
    }

    /**
     * The fragments start screens from this context, outside any activity: each starts as a new
     * task.
     */
    @Override
    public void startActivity(Intent intent) {
        // Android needs this flag to start an activity from a non-activity context, and it is
        // added to every intent started here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
