// Stand-in for Play Core 1.x's task listener (not served by any registry).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
