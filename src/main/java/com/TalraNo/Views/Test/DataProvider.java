/*
 * Fixed list of test image paths and the server base URI they are appended to. TestActivity
 * downloads baseUri plus each path, ItemsLoader turns each path into one list row, and the adapter
 * uses the bare path as the key into the map of downloaded bitmaps.
 */
package com.TalraNo.Views.Test;

public class DataProvider {
    /*
    Пути к тестовым картинкам на сервере относительно baseUri
     */
    public static final String[] paths = {
            "/card/00/00/2d/34.jpg",
            "/card/00/00/2d/38.jpg",
            "/card/00/00/2d/3c.jpg",
            "/card/00/00/2d/40.jpg",
            "/card/00/00/2d/44.jpg",
            "/card/00/00/2d/48.jpg",
            "/card/00/00/2d/4c.jpg",
            "/card/00/00/2d/50.jpg",
            "/card/00/00/2d/54.jpg",
            "/card/00/00/2d/58.jpg",
            "/card/00/00/2d/64.jpg",
            "/card/00/00/2d/68.jpg",
            "/card/00/00/2d/6c.jpg",
            "/card/00/00/2d/70.jpg",
            "/card/00/00/2d/74.jpg",
            "/card/00/00/2d/78.jpg",
            "/card/00/00/2d/80.jpg",
            "/card/00/00/2d/84.jpg",
            "/card/00/00/2d/88.jpg",
            "/card/00/00/2d/8c.jpg",
    };

    /**
     * Mutable and public. It is read each time a request URL is built, so a change affects only
     * downloads started afterwards.
     */
    public static String baseUri = "http://dev.app.example/static/img/m";
}
