/*
 * Serializable plain data holder: a labeled rectangle's position, rotation and size, plus a source
 * id.
 */
package com.zalrolix.wrenda.mode;

import java.io.Serializable;

public class CropRect implements Serializable {
    public String label = "";
    public double x;
    public double y;
    public double rotation;
    public double width;
    public double height;
    public String sourceId;
}
