/*
 * Holds a face count and a face array; imgDirection defaults to 3.
 */
package com.uc.falcon.base.model;

public class DetectResult {
    public int faceCount;
    public FaceInfo[] faces;
    public int imgDirection = 3;
}
