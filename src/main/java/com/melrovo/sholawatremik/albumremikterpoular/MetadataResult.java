package com.melrovo.sholawatremik.albumremikterpoular;

/**
 * What a MetadataTask hands back. A live stream's result holds the parsed status line of its
 * server, or null; when the server answered with a page that is no status line, getBadHtml() is
 * the stream address, which the activity then does not query again. A file's result holds its
 * tags, each null when the file has none or could not be read.
 */
public class MetadataResult {
    private final ParsedResult parsedResult;
    private final String badHtml;
    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    MetadataResult(ParsedResult parsedResult, String badHtml) {
        this.parsedResult = parsedResult;
        this.badHtml = badHtml;
        this.title = null;
        this.artist = null;
        this.album = null;
        this.year = null;
    }

    MetadataResult(String title, String artist, String album, String year) {
        this.parsedResult = null;
        this.badHtml = null;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public ParsedResult getParsedResult() {
        return this.parsedResult;
    }

    public String getBadHtml() {
        return this.badHtml;
    }

    public String getTitle() {
        return this.title;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getYear() {
        return this.year;
    }
}
