/*
 * Refuses every bind by returning null and overrides no start handling, so starting it runs none
 * of its own code.
 */
package com.symeza.symeza.cn_shdz_10058.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that does nothing: the tap target of notices that open no screen.
 */
public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
