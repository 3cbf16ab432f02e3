/*
 * Holds AR metadata for a photo: 16-float projection and pose matrices plus horizontal and
 * vertical mirror flags. The map constructor parses them from decoded message data and falls back
 * to identity matrices when the data is short or missing. The array constructor and the setters
 * store the given references without copying.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.opengl.Matrix;

import java.util.Map;

public class PhotoArMetaData {
    private float[] projectionMatrix;

    private float[] poseMatrix;
    private boolean mirrorX;
    private boolean mirrorY;

    public PhotoArMetaData(Map<String, Object> data) {

        if (data != null) {
            // If the map is non-null but lacks this key, projectionMatrix stays null. Only a null
            // map guarantees identity matrices.
            if (data.containsKey("projection_matrix")) {

                Object[] metadataProjectionMatrix = (Object[]) data.get("projection_matrix");
                // A null array or one shorter than 16 gives identity. A longer array keeps only
                // its first 16 values, e.g. 20 entries keep indices 0 to 15.
                if (metadataProjectionMatrix != null && metadataProjectionMatrix.length >= 16) {

                    this.projectionMatrix = new float[16];
                    for (int projectionMatrixIndex = 0; projectionMatrixIndex < this.projectionMatrix.length; projectionMatrixIndex++) {

                        this.projectionMatrix[projectionMatrixIndex] = ((Number) metadataProjectionMatrix[projectionMatrixIndex]).floatValue();
                    }
                } else {

                    this.projectionMatrix = new float[16];
                    Matrix.setIdentityM(this.projectionMatrix, 0);
                }
            }

            // A missing key reads as false. A present key must hold a Boolean, or the cast fails.
            mirrorX = data.containsKey("mirror_x") && (boolean) data.get("mirror_x");
            mirrorY = data.containsKey("mirror_y") && (boolean) data.get("mirror_y");

            // This follows the same rules as the projection matrix: an absent key leaves
            // poseMatrix null.
            if (data.containsKey("pose_matrix")) {

                Object[] metadataPoseMatrix = (Object[]) data.get("pose_matrix");
                if (metadataPoseMatrix != null && metadataPoseMatrix.length >= 16) {

                    this.poseMatrix = new float[16];
                    for (int poseMatrixIndex = 0; poseMatrixIndex < this.poseMatrix.length; poseMatrixIndex++) {

                        this.poseMatrix[poseMatrixIndex] = ((Number) metadataPoseMatrix[poseMatrixIndex]).floatValue();
                    }
                } else {

                    this.poseMatrix = new float[16];
                    Matrix.setIdentityM(this.poseMatrix, 0);
                }
            }
        }
        else {

            // A null map gives identity for both matrices and no mirroring.
            this.projectionMatrix = new float[16];
            Matrix.setIdentityM(this.projectionMatrix, 0);

            this.poseMatrix = new float[16];
            Matrix.setIdentityM(this.poseMatrix, 0);

            this.mirrorX = false;
            this.mirrorY = false;
        }
    }

    /**
     * Stores the arrays by reference, and they may be null or any length.
     */
    public PhotoArMetaData(float[] projectionMatrix, float[] poseMatrix, boolean mirrorX, boolean mirrorY) {
        this.projectionMatrix = projectionMatrix;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        this.poseMatrix = poseMatrix;
    }

    public float[] getPoseMatrix() {
        return poseMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setMirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
    }

    public void setPoseMatrix(float[] poseMatrix) {
        this.poseMatrix = poseMatrix;
    }

    public void setProjectionMatrix(float[] projectionMatrix) {
        this.projectionMatrix = projectionMatrix;
    }
}
