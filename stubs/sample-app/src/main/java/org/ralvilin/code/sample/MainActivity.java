package org.ralvilin.code.sample;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for an app under test: the one Activity, which calls a helper when it is created.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.greet("sample");
	}
}
