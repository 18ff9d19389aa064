// Stand-in for Google Play services' Task (not served by any registry): a task that has
// already completed successfully, so a listener added to it runs at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    public boolean isSuccessful() {
        return true;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
