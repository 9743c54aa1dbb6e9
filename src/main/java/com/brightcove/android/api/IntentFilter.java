/*
 * Declares a single yes-or-no check applied to an Android Intent.
 */
package com.brightcove.android.api;

import android.content.Intent;

/**
 * Filter the Intent
 */
public interface IntentFilter {
	boolean filterIntent(Intent intent);
}
