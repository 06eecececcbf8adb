// Stand-in for Google Play services' OnSuccessListener (tasks); see README.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
