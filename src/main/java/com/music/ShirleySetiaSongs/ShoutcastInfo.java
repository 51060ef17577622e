/*
 * An immutable result of parsing a SHOUTcast status page. parse builds one from the page body or
 * returns null, while none() gives a shared all-zero value with an empty name.
 */
package com.music.ShirleySetiaSongs;

/**
 * A SHOUTcast station's status as its server's "/7.html" page gives it, with the station's name.
 */
final class ShoutcastInfo {
    /**
     * All counts are zero and the name is empty; it is built once, so every caller gets the same
     * object.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * The stream status field, kept as the raw number the server sends.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String stationName;

    private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String stationName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.stationName = stationName;
    }

    /**
     * The one instance that marks missing station data; callers compare against it by reference.
     */
    static ShoutcastInfo none() {
        return NONE;
    }

    /**
     * The station's name, empty when the server gives none.
     */
    String getStationName() {
        return stationName;
    }

    /**
     * Parses a "/7.html" page, whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (the song title may itself hold commas).
     * Null for a page of any other form. A null station name is taken as empty.
     */
    static ShoutcastInfo parse(String html, String stationName) {
        int start = html.indexOf("<body>");
        // The search starts from the body's start; if start is -1, the check below returns null
        // anyway.
        int end = html.indexOf("</body>", start);
        if (start == -1 || end == -1) {
            return null;
        }
        // The limit of 7 keeps any commas in the song title inside the last field. For example,
        // "12,1,30,100,8,128,Song, Part 2" gives currentListeners 12, online 1, peak 30, max 100,
        // unique 8 and bitrate 128; the title is then dropped.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // A page with fewer fields, such as six numbers alone, cannot fill the record.
        if (fields.length != 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]),
                    stationName != null ? stationName : "");
        } catch (NumberFormatException e) {
            // Any field that is not a plain integer, including one padded with spaces such as "
            // 12", rejects the whole page.
            return null;
        }
    }
}
