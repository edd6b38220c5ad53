/*
 * Feeds a bundled asset's byte range to a MediaMetadataRetriever for the metadata task, closing
 * the descriptor in finally whether or not setDataSource throws; any exception still propagates.
 */
package com.velneto.lounesmatoub;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset and closes its descriptor. */
public class AssetMetadataTask extends TrackInfoTask.Metadata<AssetFileDescriptor> {

    public AssetMetadataTask(DoneHandler handler) {
        super(handler);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
