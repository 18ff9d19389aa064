// Stand-in for the Toasty library (not served by any registry): plain Toasts whose text
// starts with the kind of message, so error, warning and success are told apart.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, "Error: " + message, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, "Warning: " + message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, "Success: " + message, duration);
    }
}
