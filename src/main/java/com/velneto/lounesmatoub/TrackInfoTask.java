package com.velneto.lounesmatoub;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Base of the track info lookups the screen runs behind its progress dialog. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface DoneHandler {
        void onMetadata(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year with MediaMetadataRetriever in the background and hands
     * them to the DoneHandler on the UI thread; all four are null when the source can't be read.
     */
    abstract static class Metadata<P> extends TrackInfoTask<P, String[]> {
        private final DoneHandler handler;

        Metadata(DoneHandler handler) {
            this.handler = handler;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        protected String[] doInBackground(P... sources) {
            String[] tags = new String[4];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } catch (Exception e) {
                tags = new String[4];
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            handler.onMetadata(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
