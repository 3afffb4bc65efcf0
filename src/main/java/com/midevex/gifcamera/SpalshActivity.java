/*
 * Launcher activity that opens MainScreen at once and finishes, plus a dp-to-pixel helper.
 */
package com.midevex.gifcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Launcher screen: opens MainScreen and closes itself.
 */
public class SpalshActivity extends Activity {

    public static int dpToPx(int dp) {
        // Uses the system display density and truncates the result, so 10 dp at density 2.75 gives
        // 27 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainScreen.class));
        finish();
    }
}
