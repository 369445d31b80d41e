package com.dorvanor.conference.pic.models;

/**
 * One entry of the alphabet index beside the networking list: a letter and the position of the
 * first user under it (null when there is none).
 */
public class IndexScrollerModel {

    private String key;
    private Integer pos;

    public IndexScrollerModel(String key, Integer pos) {
        this.key = key;
        this.pos = pos;
    }

    public String getKey() {
        return key;
    }

    public Integer getPos() {
        return pos;
    }
}
