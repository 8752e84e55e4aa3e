package com.brareno.ui.activity;

import android.app.Activity;

/**
 * The base of the SDK's own screens.
 */
public class PPBaseActivity extends Activity {
}
