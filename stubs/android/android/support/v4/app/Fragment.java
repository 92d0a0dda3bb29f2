/*
 * Stand-in for the support library's Fragment (com.android.support:support-v4, not served): multipicker's
 * FilePicker names it in a constructor that the app doesn't call, and javac needs the class to choose between
 * the constructors. It holds nothing.
 */
package android.support.v4.app;

public class Fragment {
}
