/*
 * Stand-in for the support library's ActionBarActivity (com.android.support:appcompat-v7 is not
 * served): the platform Activity, whose own action bar is handed on as the support action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {
	/** The platform action bar (null when the theme has none) */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
