/*
 * A launcher screen that shows no layout of its own and only starts CoreService whenever it is
 * created, so reopening it delivers one more start command to a service that is already running.
 */
package com.symeza.symeza.cn_shdz_10058;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_shdz_10058.websocket.CoreService;

/**
 * The launcher screen; it starts the socket service.
 */
public class SymeZa extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, CoreService.class));
    }
}
