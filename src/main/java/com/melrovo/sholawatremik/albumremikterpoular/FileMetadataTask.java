package com.melrovo.sholawatremik.albumremikterpoular;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Executed with a track's local path or http(s) URL; hands back its tags.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected MetadataResult doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot open or read has no tags to show.
            return new MetadataResult(null, null, null, null);
        } finally {
            release(retriever);
        }
    }
}
