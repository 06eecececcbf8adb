// Stand-in for Firebase Storage's UploadTask: copies a stream into the local storage folder; see README.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred) {
        return new TaskSnapshot(bytesTransferred);
    }

    /**
     * Lacks Firebase's getMetadata.
     */
    public class TaskSnapshot extends StorageTask.SnapshotBase {

        TaskSnapshot(long bytesTransferred) {
            super(bytesTransferred);
        }
    }
}
