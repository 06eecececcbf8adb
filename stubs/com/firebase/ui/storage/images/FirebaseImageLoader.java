// Stand-in for FirebaseUI's FirebaseImageLoader: a Glide 3 loader reading the storage stand-in's files; see README.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide load a StorageReference; a missing object throws, so Glide shows its error
 * drawable (or keeps the placeholder).
 */
public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(StorageReference model, int width, int height) {
        return new Fetcher(model.localFile());
    }

    private static class Fetcher implements DataFetcher<InputStream> {

        private final File file;
        private InputStream stream;

        Fetcher(File file) {
            this.file = file;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            // Reads a local file, where FirebaseUI streams the object from Cloud Storage.
            stream = new FileInputStream(file);
            return stream;
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        /** Glide's cache key: the object's file. */
        @Override
        public String getId() {
            return file.getPath();
        }

        @Override
        public void cancel() {
        }
    }
}
