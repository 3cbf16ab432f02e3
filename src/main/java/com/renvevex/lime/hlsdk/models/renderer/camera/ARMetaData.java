package com.renvevex.lime.hlsdk.models.renderer.camera;

import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The AR camera's view, projection and pose matrices (16 floats each, column-major) for one
 * frame. The getters hand out the arrays themselves: read them inside read(), which holds off
 * update() until the reader is done.
 */
public class ARMetaData {
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] poseMatrix = new float[16];
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public ARMetaData(float[] viewMatrix, float[] projectionMatrix, float[] poseMatrix) {
        System.arraycopy(viewMatrix, 0, this.viewMatrix, 0, 16);
        System.arraycopy(projectionMatrix, 0, this.projectionMatrix, 0, 16);
        System.arraycopy(poseMatrix, 0, this.poseMatrix, 0, 16);
    }

    /**
     * Metadata of a photo taken by another participant's AR camera; its view matrix is the inverse
     * of the pose. Null when a matrix is missing or the pose can't be inverted.
     */
    public static ARMetaData from(PhotoArMetaData photoArMetaData) {
        if (photoArMetaData == null) {
            return null;
        }
        float[] projection = photoArMetaData.getProjectionMatrix();
        float[] pose = photoArMetaData.getPoseMatrix();
        float[] view = new float[16];
        if (projection == null || projection.length < 16 || pose == null || pose.length < 16
                || !Matrix.invertM(view, 0, pose, 0)) {
            return null;
        }
        return new ARMetaData(view, projection, pose);
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getPoseMatrix() {
        return poseMatrix;
    }

    public void read(Runnable reader) throws InterruptedException {
        Lock readLock = lock.readLock();
        readLock.lockInterruptibly();
        try {
            reader.run();
        } finally {
            readLock.unlock();
        }
    }

    void update(float[] viewMatrix, float[] projectionMatrix, float[] poseMatrix) {
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            System.arraycopy(viewMatrix, 0, this.viewMatrix, 0, 16);
            System.arraycopy(projectionMatrix, 0, this.projectionMatrix, 0, 16);
            System.arraycopy(poseMatrix, 0, this.poseMatrix, 0, 16);
        } finally {
            writeLock.unlock();
        }
    }
}
