/*
 * Keeps the running Application in a static field set in onCreate, where it also loads ULConfig,
 * so the settings are read before any activity calls init; getMApplication returns null before
 * onCreate.
 */
package cn.norrovia.base;

import android.app.Application;

/**
 * The manifest's Application: keeps itself for getMApplication() and reads the settings at start.
 */
public class ULApplication extends Application {
    private static ULApplication mApplication;

    public static ULApplication getMApplication() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        ULConfig.load(this);
    }
}
