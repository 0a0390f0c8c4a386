package com.melrovo.sholawatremik.albumremikterpoular;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Executed with the AssetFileDescriptor of an asset track; hands back its tags. The descriptor is
 * closed when the task is done with it.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected MetadataResult doInBackground(AssetFileDescriptor... assetFileDescriptors) {
        AssetFileDescriptor assetFileDescriptor = assetFileDescriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An asset the retriever cannot read has no tags to show.
            return new MetadataResult(null, null, null, null);
        } finally {
            release(retriever);
            try {
                assetFileDescriptor.close();
            } catch (IOException e) {
                // Already read or never readable; nothing else holds it.
            }
        }
    }
}
