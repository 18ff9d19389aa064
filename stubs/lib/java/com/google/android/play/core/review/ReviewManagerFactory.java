// Stand-in for Play Core 1.x's review manager factory (an app-store library, not served by any registry).
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
