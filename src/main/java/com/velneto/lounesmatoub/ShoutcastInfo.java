/*
 * Holds the listener counts, status, bitrate and song title that a stream server reports on one
 * comma-separated line. parse returns the single shared EMPTY instance for null input, fewer than
 * seven fields or any field that isn't a number. Callers can therefore test for "no information"
 * by identity with empty().
 */
package com.velneto.lounesmatoub;

/** A stream server's status as its 7.html page reports it. */
public class ShoutcastInfo {
    /**
     * Counts all zero and an empty title; returned from every failed parse.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance meaning "no information". */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
     * title", optionally inside &lt;html&gt;&lt;body&gt;; the song title may contain commas.
     */
    public static ShoutcastInfo parse(String body) {
        if (body == null) {
            return EMPTY;
        }
        String lower = body.toLowerCase();
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // Keeps only the text between the tags, skipping the 6 characters of "<body>". For
            // example, "<html><body>5,1,9,50,7,128,Song</body></html>" becomes
            // "5,1,9,50,7,128,Song"; without a closing tag the text runs to the end.
            body = body.substring(start + 6, end >= 0 ? end : body.length());
        }
        // The limit of 7 leaves later commas inside the title. For example,
        // "3,1,10,50,8,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // Field order on the line: current listeners, status, peak, max, unique, bitrate.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
