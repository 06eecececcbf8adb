// Stand-in for Firebase Storage's StorageReference: a path under the local storage folder; see README.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {

    /** Relative path without leading or trailing slashes; "" for the root. */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The path may hold several segments, e.g. "images/ab-1.jpg". */
    public StorageReference child(String pathString) {
        String p = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? p : path + "/" + p);
    }

    /** Copies the stream into this object on a background thread, then closes the stream. */
    public UploadTask putStream(final InputStream stream) {
        UploadTask task = new UploadTask();
        task.start(stream, null, localFile());
        return task;
    }

    /** Copies this object into destination; a missing object fails. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        // A missing object fails with FileNotFoundException here, not Firebase's StorageException.
        task.start(null, localFile(), destination);
        return task;
    }

    /** Stand-in only: the file that holds this object (read by FirebaseImageLoader). */
    public File localFile() {
        return new File(FirebaseStorage.folder(), path);
    }
}
