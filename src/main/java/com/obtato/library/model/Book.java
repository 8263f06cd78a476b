package com.obtato.library.model;

/**
 * A book of a category's shelf: its cover (icon) and the PDF it is downloaded from (fileUrl).
 */
public class Book {

    private int category;
    private String name;
    private String icon;
    /**
     * The last path segment of this url names the local PDF file, so it has to end in the file
     * name.
     */
    private String fileUrl;

    public void setCategory(int category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
