/*
 * Base for splash screens that, when the app already has a foreground activity, closes itself and
 * brings the recorded top activity forward.
 */
package com.dalrovia.commons.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.dalrovia.commons.application.BaseApplication;

@SuppressLint({"CustomSplashScreen"})
public abstract class BaseSplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        BaseApplication.Companion companion = BaseApplication.Companion;
        if (companion.getForegroundActivityCount() > 0) {

            Class<?> topActivity = companion.takeContext().getTopActivity();

            if (topActivity != null) {

                // Finishing first keeps the splash off the back stack, and the reorder flag brings
                // an existing instance forward rather than creating one.
                finish();

                Intent intent = new Intent(this, topActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
    }
}
