// Stand-in for Firebase Storage's StorageTask: a file copy run on a background thread; see README.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies on its own thread and reports on the main looper: progress after each chunk, then
 * success or failure. A listener added after the end is still called (success or failure only).
 */
public abstract class StorageTask<S> {

    /**
     * Unlike Firebase's StorageTask, this is no Task and has no cancel, pause or resume.
     */
    private final List<OnSuccessListener<? super S>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super S>> progressListeners = new ArrayList<>();
    private boolean done;
    private S result;
    private Exception failure;

    /** What the snapshots of both tasks report. */
    public static class SnapshotBase {

        /**
         * Unlike Firebase snapshots, there is no total byte count or metadata.
         */
        private final long bytesTransferred;

        SnapshotBase(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        /** Bytes copied so far; all of them in the success report. */
        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }

    /** The snapshot reporting this many bytes copied. */
    abstract S snapshot(long bytesTransferred);

    /**
     * Copies in (or, when null, the file from) into to, through a temporary file so readers never
     * see half an object.
     */
    void start(final InputStream in, final File from, final File to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long count = 0;
                File part = new File(to.getPath() + ".part");
                try {
                    InputStream src = in != null ? in : new FileInputStream(from);
                    try {
                        to.getAbsoluteFile().getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(part);
                        try {
                            byte[] buf = new byte[8192];
                            for (int n; (n = src.read(buf)) != -1; ) {
                                out.write(buf, 0, n);
                                count += n;
                                final S snap = snapshot(count);
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress(snap);
                                    }
                                });
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        src.close();
                    }
                    if (!part.renameTo(to)) {
                        throw new java.io.IOException("Cannot write " + to);
                    }
                    finish(snapshot(count), null);
                } catch (Exception ex) {
                    part.delete();
                    // The failure is the raw exception, unlike Firebase, which reports a
                    // StorageException.
                    finish(null, ex);
                }
            }
        }).start();
    }

    public synchronized StorageTask<S> addOnSuccessListener(final OnSuccessListener<? super S> listener) {
        if (!done) {
            successListeners.add(listener);
        } else if (failure == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public synchronized StorageTask<S> addOnFailureListener(final OnFailureListener listener) {
        if (!done) {
            failureListeners.add(listener);
        } else if (failure != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(failure);
                }
            });
        }
        return this;
    }

    public synchronized StorageTask<S> addOnProgressListener(OnProgressListener<? super S> listener) {
        if (!done) {
            progressListeners.add(listener);
        }
        return this;
    }

    private synchronized void progress(S snap) {
        for (OnProgressListener<? super S> l : progressListeners) {
            l.onProgress(snap);
        }
    }

    /** Posts the end to the main looper, after the progress reports already posted. */
    private void finish(final S snap, final Exception ex) {
        post(new Runnable() {
            @Override
            public void run() {
                List<OnSuccessListener<? super S>> ok;
                List<OnFailureListener> failed;
                synchronized (StorageTask.this) {
                    done = true;
                    result = snap;
                    failure = ex;
                    ok = new ArrayList<>(successListeners);
                    failed = new ArrayList<>(failureListeners);
                }
                if (ex == null) {
                    for (OnSuccessListener<? super S> l : ok) {
                        l.onSuccess(snap);
                    }
                } else {
                    for (OnFailureListener l : failed) {
                        l.onFailure(ex);
                    }
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
