/*
 * A screen with no layout that only records its lifecycle in a static field, starting at
 * STATUS_ON_PROGRESS, so before its first creation it reads as not alive.
 */
package com.symeza.symeza.cn_shdz_10058.main;

import com.symeza.symeza.cn_shdz_10058.base.StatusActivity;
import com.symeza.symeza.cn_shdz_10058.websocket.CoreService;

public class Content extends StatusActivity {

    public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

    @Override
    protected void setContentStatus(int status) {
        CONTENT_STATUS = status;
    }
}
