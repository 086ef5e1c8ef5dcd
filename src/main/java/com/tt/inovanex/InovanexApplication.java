package com.tt.inovanex;

import android.app.Application;

import com.orm.SugarContext;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public class InovanexApplication extends Application {

    /**
     * Set in onCreate, which runs before any activity or service of the process is created;
     * getInstance is non-null from then on.
     */
    private static InovanexApplication instance;
    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The release build links LeakCanary's no-op artifact, whose watcher does nothing.
        refWatcher = LeakCanary.install(this);
        // Favourites and the schedule are Sugar records.
        SugarContext.init(this);
    }

    public static InovanexApplication getInstance() {
        return instance;
    }

    public RefWatcher getRefWatcher() {
        return refWatcher;
    }
}
