package com.velneto.lounesmatoub;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file or a remote URL. */
public class MetadataTask extends TrackInfoTask.Metadata<String> {

    public MetadataTask(DoneHandler handler) {
        super(handler);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
