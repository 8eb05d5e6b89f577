/*
 * Adds nothing to Activity and, unlike the StatusActivity screens, reports no lifecycle status.
 */
package com.symeza.symeza.cn_shdz_10058.main.realtime.rider;

import android.app.Activity;

public class RealTimeRiderRateForDriverActivity extends Activity {
}
