/*
 * Stand-in for the support library's ContextCompat (com.android.support:support-v4, not served): multipicker's
 * FileUtils asks it for a permission while it copies a picked file. It hands on to AndroidX's ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission);
    }
}
