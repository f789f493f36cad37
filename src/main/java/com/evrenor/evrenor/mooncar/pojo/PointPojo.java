/*
 * Mutable pair of float canvas coordinates, with public fields changed in place.
 */
package com.evrenor.evrenor.mooncar.pojo;

/**
 * 画布上的一个点
 */
public class PointPojo {

    public float x;
    public float y;

    public PointPojo(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
