/*
 * Base for per-lock-type touch handlers: subclasses decide how a touch acts on a given timed lock
 * session. The shared helpers turn a touch on the view into a point in telestration model space by
 * undoing the current photo transform, letterboxed by the photo aspect ratio.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.TimedLockSession;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.RenderableManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;

import java.util.Objects;

public abstract class LockTouchMapper<T extends TimedLockSession<?>> {

    abstract public boolean handleLockEvent(MotionEvent touchEvent, Rect viewRect, T lock);

    public float getPhotoAspectRatio(){
        // default aspect ratio is 640x480
        float photoAspect = 640.f/480.f;
        // Any null along the render model chain throws and is swallowed, leaving the 640/480 ≈
        // 1.333 fallback.
        try {
            RenderModel rm = RenderModel.getInstance();
            photoAspect = ((RenderableManager)Objects.requireNonNull(rm.getRenderableManager())).getPhotoRenderable().getRenderableAspectRatio();
        } catch (NullPointerException npe) {}
        return photoAspect;
    }

    public PointF mapTouchToPhoto(MotionEvent event, RectF rect) {
        // get event coords on the view screen
        PointF ndcCoord = new PointF(event.getX(), event.getY());
        // Y is flipped so the origin sits at the bottom-left like GL, and w = 1 makes the point
        // homogeneous.
        float[] screen = {ndcCoord.x, rect.height() - ndcCoord.y, 0, 1};
        float[] mvpf = HLGssVideoManager.getInstance().getPhotoTransformationMatrix();   // retrieve the model-view-projection transform
        float[] mv = mvpf.clone();
        float s, ar, viewAr, rw, rh, dw;
        rw  =   rect.width();
        rh  = rect.height();
        viewAr =   rw / rh;
        ar  =   getPhotoAspectRatio() / viewAr;
        s   =   ar * rw;
        // For a 1000x500 view and a 4:3 photo: viewAr = 2, ar ≈ 0.667, s ≈ 667 and dw ≈ 167, so
        // the photo spans x 167..833, centred.
        dw  =   ((1.f - ar) * .5f) * rw;
        // we subtract out the photo aspect ratio from the model transform
        // this way we get screen coordinates that we can compare with
        //  telestration model coordinates
        float matrix[] = new float[16];
        Matrix.setIdentityM(matrix,0);
        Matrix.translateM(matrix,0,dw,0,0);
        Matrix.scaleM(matrix,0,s,rh,1);
        Matrix.multiplyMM(mvpf,0,matrix,0,mv,0);
        Matrix.scaleM(mvpf,0,1.f/s,1.f/rh,1);
        Matrix.translateM(mvpf,0,-dw,0,0);
        // The result is T(dw)·S(s,rh)·mv·S(1/s,1/rh)·T(-dw), the photo transform expressed in view
        // pixels; inverting it maps a screen point back to untransformed photo coordinates.
        Matrix.invertM(mvpf,0,mvpf,0);
        Matrix.multiplyMV(screen,0,mvpf,0,screen.clone(),0);
        PointF rv = new PointF(screen[0],rect.height()-screen[1]);
        return getTelestrationModel().makePoint(rv, rect);
    }

    public TelestrationModel getTelestrationModel() {
        return        TelestrationManager.getInstance().getTelestrationModel();
    }


}
