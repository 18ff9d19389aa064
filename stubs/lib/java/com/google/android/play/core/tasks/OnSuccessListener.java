// Stand-in for Play Core 1.x's task listener (not served by any registry).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
