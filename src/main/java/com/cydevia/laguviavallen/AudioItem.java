/*
 * An immutable playlist entry: source URL, display title, description and a type that picks the
 * info source.
 */
package com.cydevia.laguviavallen;

/**
 * One track of a playlist. The type says where its info comes from: TYPE_STREAM, TYPE_FILE or
 * any other word for a track with no info source.
 */
public class AudioItem {
    static final String TYPE_STREAM = "stream";
    static final String TYPE_FILE = "file";

    final String url;
    final String title;
    final String description;
    /**
     * Compared with equals in Audio495800, so null or an unknown word falls through to the
     * no-source branch.
     */
    final String type;

    AudioItem(final String url, final String title, final String description, final String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
