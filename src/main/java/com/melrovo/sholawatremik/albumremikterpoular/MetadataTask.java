package com.melrovo.sholawatremik.albumremikterpoular;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. A task runs once and, unless it is cancelled, hands exactly one
 * MetadataResult to its callback on the main thread. The activities keep the running task in a
 * raw MetadataTask field to cancel it.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, MetadataResult> {
    private final MetadataCallback callback;

    public interface MetadataCallback {
        void metadataTaskResults(MetadataResult metadataResult);
    }

    protected MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MetadataResult metadataResult) {
        if (this.callback != null) {
            this.callback.metadataTaskResults(metadataResult);
        }
    }

    /**
     * The tags the track-info dialog shows, read from a retriever whose data source is set.
     */
    static MetadataResult readTags(MediaMetadataRetriever retriever) {
        return new MetadataResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }
}
