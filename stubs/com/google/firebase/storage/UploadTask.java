// Stand-in for Firebase Storage's UploadTask: copies a stream into the local storage folder; see README.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred) {
        return new TaskSnapshot(bytesTransferred);
    }

    public class TaskSnapshot {

        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        /** Bytes copied so far; all of them in the success report. */
        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }
}
