// Stand-in for Play Core 1.x's review info (an app-store library, not served by any registry).
package com.google.android.play.core.review;

public class ReviewInfo {
}
