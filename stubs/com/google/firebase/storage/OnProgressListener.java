// Stand-in for Firebase Storage's OnProgressListener; see README.
package com.google.firebase.storage;

public interface OnProgressListener<T> {

    void onProgress(T snapshot);
}
