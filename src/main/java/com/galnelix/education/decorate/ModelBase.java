/*
 * Lifecycle hooks for a component attached to an activity and a view, with callbacks named after
 * activity lifecycle stages.
 */
package com.galnelix.education.decorate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 生命周期回调
 */
public interface ModelBase {
    public void attach(Activity activity, View view);

    public void onCreate(Bundle savedInstanceState);

    public void onResume();

    public void onStop();

    public void onDestroy();

}
