/*
 * Turns three lifecycle callbacks into status values and leaves it to each subclass where they are
 * stored. The subclasses keep them in static fields, so the value outlives the activity instance.
 * Each callback calls super before it reports.
 */
package com.symeza.symeza.cn_shdz_10058.base;

import android.app.Activity;

import com.symeza.symeza.cn_shdz_10058.websocket.CoreService;

/**
 * A screen whose CONTENT_STATUS tells CoreService whether it is shown (STATUS_FRONT), paused
 * (STATUS_BACKGROUND) or not alive (STATUS_ON_PROGRESS).
 */
public abstract class StatusActivity extends Activity {

    /**
     * The subclasses write a static field, so the value describes the class, not one instance.
     * With two live instances, the last callback of either one wins.
     */
    protected abstract void setContentStatus(int status);

    @Override
    protected void onResume() {
        super.onResume();
        setContentStatus(CoreService.STATUS_FRONT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setContentStatus(CoreService.STATUS_BACKGROUND);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying a screen returns its status to the value it starts with, so a destroyed
        // screen and one that was never created look the same.
        setContentStatus(CoreService.STATUS_ON_PROGRESS);
    }
}
