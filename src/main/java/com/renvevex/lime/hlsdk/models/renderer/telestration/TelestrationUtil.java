/*
 * Maps a touch on the video surface back to a point in the received video's pixel space, or to a
 * 0..1 normalized point, and stores it on the ControlPoint. The touch is first passed through the
 * inverse of the photo transformation matrix from HLGssVideoManager, expressed in surface pixels.
 * It is then offset and scaled from the centered, height-fitted video rectangle into video pixels.
 * Two small helpers supply a fallback video size and build a WorldPoint from an array.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.SizeF;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class TelestrationUtil {

    /**
     * Wraps the photo matrix, which works in unit coordinates, in the scale and translation of the
     * fitted video rect (M = T*S*photo*S^-1*T^-1) and applies the inverse of M. Example: a
     * 1920x1080 surface and a 4:3 photo give aspectRatio 0.75, scaleX 1440, scaleY 1080 and
     * translateX 240, the same rect that getCenteredRectForAspect builds.
     */
    private static PointF mapTouchToPhotoPoint(PointF rawOnscreenPoint, RectF screenRect, float photoAspect) {
        // Y is flipped to bottom-up for the matrix math and flipped back when the result is built.
        float[] point = new float[]{rawOnscreenPoint.x, screenRect.height() - rawOnscreenPoint.y, 0f, 1f};
        float[] photoMat = HLGssVideoManager.getInstance().getPhotoTransformationMatrix();
        float screenAspect = screenRect.width() / screenRect.height();

        float aspectRatio = photoAspect / screenAspect;

        float scaleX = screenRect.width() * aspectRatio;
        float scaleY = screenRect.height();

        float translateX = .5f * (1f - aspectRatio) * screenRect.width();

        float[] scaleTranslate = new float[16];
        Matrix.setIdentityM(scaleTranslate, 0);

        Matrix.translateM(scaleTranslate, 0, translateX, 0f, 0f);
        Matrix.scaleM(scaleTranslate, 0, scaleX, scaleY, 1f);
        Matrix.multiplyMM(photoMat, 0, scaleTranslate, 0, photoMat.clone(), 0);
        Matrix.scaleM(photoMat, 0, 1.f / scaleX, 1f / scaleY, 1f);
        Matrix.translateM(photoMat, 0, -translateX, 0f, 0f);
        Matrix.invertM(photoMat, 0, photoMat, 0);
        Matrix.multiplyMV(point, 0, photoMat, 0, point.clone(), 0);
        PointF retval = new PointF(point[0], screenRect.height() - point[1]);
        return retval;
    }

    private static RectF getCenteredRectForAspect(RectF setupRect, float aspectRatio) {
        float height = setupRect.height();
        float width = aspectRatio * setupRect.height();
        // This is negative when the video is wider than the surface, so the rect then runs past
        // both sides; the rect is local to setupRect and starts at y 0.
        float marginWidth = (setupRect.width() - width) / 2f;
        return new RectF(marginWidth, 0, (marginWidth + width), 0 + height);
    }

    public static void convertScreenPointToImagePoint(ControlPoint controlPoint, RectF surfaceScreenRect, SizeF videoSize) {

        float videoAspect = videoSize.getWidth() / videoSize.getHeight();

        PointF remappedFromVR = mapTouchToPhotoPoint(controlPoint.getTouchPoint(), surfaceScreenRect, videoAspect);
        RectF drawScreenRect = getCenteredRectForAspect(surfaceScreenRect, videoAspect);
        float dx = remappedFromVR.x - drawScreenRect.left;
        float dy = remappedFromVR.y - drawScreenRect.top;
        // Example with an identity photo matrix: touch (960,540) on a 1920x1080 surface with
        // 1280x960 video gives dx 720, dy 540 and image point (640,480).
        float xScale = videoSize.getWidth() / drawScreenRect.width();
        float yScale = videoSize.getHeight() / drawScreenRect.height();

        PointF imagePoint = new PointF(xScale * dx, yScale * dy);

        controlPoint.setImagePoint(imagePoint);
    }

    public static void convertScreenPointToNormalizedImagePoint(ControlPoint controlPoint, RectF surfaceScreenRect, SizeF videoSize) {
        convertScreenPointToImagePoint(controlPoint, surfaceScreenRect, videoSize);
        PointF imagePoint = controlPoint.getImagePoint();
        // Dividing by the video size turns that example into (0.5,0.5); points inside the video
        // land in 0..1.
        controlPoint.setImagePoint(new PointF(imagePoint.x / videoSize.getWidth(), imagePoint.y / videoSize.getHeight()));
    }

    public static SizeF getReceiverVideoSize(HLGssVideoManager hlGssVideoManager) {
        SizeF videoSize = hlGssVideoManager.getReceiverVideoSize();
        if (videoSize == null) {
            // default when the remote video size is not known
            videoSize = new SizeF(640, 360);
        }
        return videoSize;
    }

    public static WorldPoint getWorldPointFromArray(float[] worldPoint) {
        // Elements past index 2 are ignored.
        if (worldPoint == null || worldPoint.length < 3) {
            return null;
        }
        WorldPoint wp = new WorldPoint(worldPoint[0], worldPoint[1], worldPoint[2]);
        return wp;
    }
}
