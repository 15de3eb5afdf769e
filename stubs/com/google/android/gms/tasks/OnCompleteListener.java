// Stand-in for Google Play services' Task listener: told when a task is settled.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
