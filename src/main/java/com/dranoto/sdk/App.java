/*
 * Registers this Application with PangApplication when the process creates it.
 */
package com.dranoto.sdk;

public class App extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        PangApplication.setApplication(this);
    }
}
