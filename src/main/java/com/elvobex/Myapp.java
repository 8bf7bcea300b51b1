/*
 * Application class whose only method applies a given background resource to a given view.
 */
package com.elvobex;

import android.app.Application;
import android.view.View;

/**
 * The application: each screen sets its background through it, with the drawable that fits the
 * current orientation.
 */
public class Myapp extends Application {

	public void setBackground(View layout, int bgid) {
		layout.setBackgroundResource(bgid);
	}
}
