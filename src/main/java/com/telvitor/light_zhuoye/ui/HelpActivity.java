/*
 * Shows the help layout; tapping the back view finishes the activity.
 */
package com.telvitor.light_zhuoye.ui;

import android.os.Bundle;
import android.view.View;

import com.telvitor.light_zhuoye.R;
import com.telvitor.light_zhuoye.util.ViewUtil;

/**
 * 使用帮助
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // ViewUtil attaches the click listener and the pressed-alpha effect to the back view in
        // one call.
        ViewUtil.clickEffectByAlphaWithSrc(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, findViewById(R.id.help_tv_back));
    }
}
