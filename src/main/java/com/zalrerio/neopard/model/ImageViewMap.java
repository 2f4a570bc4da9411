package com.zalrerio.neopard.model;

/*
@brief ImageView data mapping a list item to its adapter id and position.
 */
public class ImageViewMap {
    int adapterId;
    int position;
    public ImageViewMap(int pos, int id) {
        this.adapterId = id;
        this.position = pos;
    }

    public void setId(int id) {
        this.adapterId = id;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    public int getId() {
        return this.adapterId;
    }

    public int getPosition(){
        return this.position;
    }
}
