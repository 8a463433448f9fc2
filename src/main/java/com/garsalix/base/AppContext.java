package com.garsalix.base;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application so that code without a context of its own (the log libraries) can reach
 * one. Set once from Application.onCreate.
 */
public class AppContext {

    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    /**
     * The application context, or null before setApplication.
     */
    public static Context getContext() {
        return application == null ? null : application.getApplicationContext();
    }
}
