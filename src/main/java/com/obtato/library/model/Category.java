package com.obtato.library.model;

import java.io.Serializable;

/**
 * A category as the content server sends it. A non-empty link points at another category list;
 * an empty one means the category holds books, fetched by its id.
 */
public class Category implements Serializable {

    /**
     * Gson fills these fields from the server's JSON.
     */
    private int id;
    private String title;
    private String link;
    private Photos photos;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public Photos getPhotos() {
        return photos;
    }

    /**
     * This class must also be Serializable, or passing a Category as the "cat" extra fails.
     */
    public static class Photos implements Serializable {

        private String original;

        public String getOriginal() {
            return original;
        }
    }
}
