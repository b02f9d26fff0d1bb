/*
 * Holds one playlist entry as public string fields, which the playlist adapter reads directly for
 * its index, title and duration columns.
 */
package com.pelritix.buddhaapp.objects;

/**
 * Plain holder. index and duration are display strings.
 */
public class PlaylistItem {
    public String index;
    public String title;
    public String desc;
    public String duration;// 播放时间
    public String url;// 资源名称全路径

    public PlaylistItem() {
    }

    public PlaylistItem(String index, String title, String desc, String duration, String url) {
        this.index = index;
        this.title = title;
        this.desc = desc;
        this.duration = duration;
        this.url = url;
    }
}
