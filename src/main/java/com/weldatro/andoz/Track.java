/*
 * Holds one playlist entry as four strings fixed by the package-private constructor; it is
 * Serializable with a fixed serialVersionUID, so Java serialization can write and read it.
 */
package com.weldatro.andoz;

import java.io.Serializable;

/**
 * One entry of a Playlist.
 */
public class Track implements Serializable {
    private static final long serialVersionUID = 1L;

    final String file;
    final String title;
    final String description;
    final String type;

    Track(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
