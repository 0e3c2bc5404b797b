package com.valrera.android.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that shows its layout, then sets up its views and its data.
 */
public abstract class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so initView can find its views; initData runs after both.
        setContentView(getLayoutResId());
        initView();
        initData();
    }

    protected abstract int getLayoutResId();

    protected abstract void initView();

    protected abstract void initData();
}
