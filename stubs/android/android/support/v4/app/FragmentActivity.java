/*
 * Stand-in for the support library's FragmentActivity (com.android.support:support-v4, not served):
 * multipicker's PickerManager hands one on as an Activity on its Fragment path, which the app doesn't take, and
 * the JVM's verifier needs the class to see that it is an Activity. It adds nothing.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
