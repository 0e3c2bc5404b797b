package android.support.v4.app;

import android.app.Activity;

/**
 * Empty replacement for the support library's FragmentActivity (not served); Glide 3.7.0 names it.
 */
public class FragmentActivity extends Activity {
}
