// Stand-in for Firebase Storage's FileDownloadTask: copies a stored object into a local file; see README.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred) {
        return new TaskSnapshot(bytesTransferred);
    }

    public class TaskSnapshot extends StorageTask.SnapshotBase {

        TaskSnapshot(long bytesTransferred) {
            super(bytesTransferred);
        }
    }
}
