/*
 * Plain holder for a linked text entry made of a title, a description, a target URL and an image
 * URL. Each is read and written through its own getter and setter, with no checks or conversion.
 */
package com.uc.vadda.ui.ugc;

public class UgcTextInfo {
    private String title;
    private String description;
    private String url;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
