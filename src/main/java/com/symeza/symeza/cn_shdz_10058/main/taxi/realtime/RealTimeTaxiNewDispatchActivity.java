package com.symeza.symeza.cn_shdz_10058.main.taxi.realtime;

import android.app.Activity;

/**
 * Adds nothing to Activity; a new-dispatch push starts it with extras.
 */
public class RealTimeTaxiNewDispatchActivity extends Activity {
}
