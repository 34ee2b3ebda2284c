package com.dranoto.sdk;

import androidx.i.b_2;

public class App extends b_2 {

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first call takes effect; later ones are ignored there.
        PangApplication.setApplication(this);
    }
}
