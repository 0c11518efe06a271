package com.mivorio.dev455392.app978224;

/**
 * What a track-info task found: for a live stream, its server's statistics page (status,
 * listeners, bitrate and the song now on air); for a track, the title and bitrate in its own
 * metadata.
 */
final class LoadedItem {
    private static final LoadedItem EMPTY = new LoadedItem("");

    private final String title;
    /** Non-zero while the stream is on air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;

    LoadedItem(String title) {
        // getTitle therefore never returns null.
        this.title = (title != null) ? title : "";
    }

    /** The one "nothing found" result; callers compare against it by identity. */
    static LoadedItem empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    /**
     * Reads a SHOUTcast statistics page (/7.html), whose body is
     * "current,status,peak,max,unique,bitrate,song title"; null when the text is not one.
     */
    static LoadedItem fromStatisticsPage(String page) {
        // Strips everything up to <body> and from </body> on, in any letter case and across lines.
        // Text with no body tags passes through unchanged apart from the trim.
        String body = page.replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas in the song title: "12,1,40,100,9,128,A, B" gives the title
        // "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Field 6 is taken first, and any bad number among fields 0 to 5 makes the whole page
            // give null.
            LoadedItem item = new LoadedItem(fields[6].trim());
            item.currentListeners = Integer.parseInt(fields[0].trim());
            item.status = Integer.parseInt(fields[1].trim());
            item.peakListeners = Integer.parseInt(fields[2].trim());
            item.maxListeners = Integer.parseInt(fields[3].trim());
            item.uniqueListeners = Integer.parseInt(fields[4].trim());
            item.bitrate = Integer.parseInt(fields[5].trim());
            return item;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
