/*
 * Drives telestration through a call in which Bob is a separate peer. Ada's strokes on the input
 * frame become marks under the session state's telestration entries, which are checked for colour
 * and owner, and Bob's updates reach Ada's local model. The first test covers the pen, arrow and
 * pin tools, undo and erase-all. The second covers drawing and pinching on Bob's photo under photo
 * locks: Bob's pan/zoom lock refuses Ada's stroke, but his telestration lock does not. The helpers
 * read the state through stateOf and poll with await, and pinch builds the two-finger events for
 * the zoom.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;
import com.renvevex.lime.hlsdk.views.actionbar.EraseMenu.EraseItemId;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenuView.ModeOption;
import com.renvevex.lime.hlsdk.views.actionbar.TelestrationMenu.TelestrationItemId;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** S5: telestration drawn on the screen, kept in the session's state and seen by the other participant. */
public class TelestrationTest extends UserOnScreen {

    /**
     * The entries stored under telestration/<kind> in the session state, such as curves, arrows or
     * push_pins.
     */
    private Map<String, Object> marks(String kind) {
        return stateOf("telestration", kind);
    }

    /**
     * Ada's local telestration model, where drawables from either participant show up.
     */
    private static TelestrationModel model() {
        return TelestrationManager.getInstance().getTelestrationModel();
    }

    /** The one mark of that kind in the state, once it is there. */
    private Map<?, ?> theMark(String kind) throws InterruptedException {
        await(() -> marks(kind).size() == 1, "a mark in " + kind);
        // With exactly one entry awaited, the first value is that mark.
        return (Map<?, ?>) marks(kind).values().iterator().next();
    }

    @Test
    public void s5_penArrowAndPinInTheChosenColoursReachBobHisMarkReachesAdaUndoThenEraseAll() throws Exception {
        Peer bob = callWithBob();
        choose(R.id.mode_menu, ModeOption.GIVE_HELP.viewId);
        await(() -> adaId().equals(stateOf("role", "params").get("helper")), "Ada giving help");
        settled();
        // With no mark drawn yet, undo is invisible but still keeps its place in the layout.
        assertEquals(View.INVISIBLE, screenActivity.findViewById(R.id.telestration_undo).getVisibility());

        // the helper's pen draws in yellow
        stroke(60, 80, 100, 120, 140, 150, 180, 160);
        Map<?, ?> curve = theMark("curves");
        assertEquals("#FFFF00", curve.get("color"));
        assertEquals(adaId(), curve.get("owner"));
        // More than one point shows that the moves were recorded, not only the touch-down.
        assertTrue(((Object[]) curve.get("points")).length > 1);
        bob.changed("telestration/curves/");
        // Undo appears once Ada owns a mark.
        assertEquals(View.VISIBLE, screenActivity.findViewById(R.id.telestration_undo).getVisibility());

        // blue, then the arrow and the pin
        choose(R.id.telestration_menu, TelestrationItemId.BLUE.viewId);
        choose(R.id.telestration_menu, TelestrationItemId.ARROW.viewId);
        // Three points dragged with the arrow tool yield a single arrow mark.
        stroke(50, 200, 120, 240, 200, 260);
        Map<?, ?> arrow = theMark("arrows");
        assertEquals("#0000FF", arrow.get("color"));
        bob.changed("telestration/arrows/");
        choose(R.id.telestration_menu, TelestrationItemId.PIN.viewId);
        // A short two-point drag places one pin, which keeps the blue chosen before the arrow.
        stroke(150, 300, 152, 302);
        assertEquals("#0000FF", theMark("push_pins").get("color"));
        bob.changed("telestration/push_pins/");

        // Bob's mark reaches Ada's model
        bob.update("telestration/curves/bob-mark", StateOperation.CREATE,
                new Object[] {new Object[] {0.2, 0.2}, new Object[] {0.4, 0.5}}, "#00FF00");
        // Bob's curve, written over his own connection under the id bob-mark, is polled for in
        // Ada's model under that same id.
        await(() -> model().getDrawable("bob-mark") != null, "Bob's mark on Ada's screen");

        // undo takes Ada's newest mark back; a second tap soon after takes the next and offers to erase everything
        tap(R.id.telestration_undo);
        // The first undo removes the newest mark, the pin, and leaves the arrow in place.
        await(() -> marks("push_pins").isEmpty(), "the pin undone");
        assertEquals(1, marks("arrows").size());
        tap(R.id.telestration_undo);
        await(() -> marks("arrows").isEmpty(), "the arrow undone");
        // The erase entry offered after the second undo clears every kind of mark.
        tapEntry(EraseItemId.VIEW_ERASE.viewId);
        await(() -> marks("curves").isEmpty(), "everything erased");
        await(() -> !model().hasTelestration(), "Ada's screen cleared");
        // Bob's mark is gone too, so erase-all is not limited to Ada's own marks.
        assertNull(model().getDrawable("bob-mark"));
    }

    @Test
    public void s5_onBobsPhotoAdaDrawsAndPansUnderLocksWaitsWhileBobPansAndDrawsWhileHeDraws()
            throws Exception {
        Peer bob = callWithBob();
        choose(R.id.mode_menu, ModeOption.RECEIVE_HELP.viewId);
        // Choosing to receive help makes Bob the helper in the role state.
        await(() -> bob.id().equals(stateOf("role", "params").get("helper")), "Bob giving help");

        // Bob gives help on a photo; Ada's screen fetches it and shows it
        bob.update("role/params/photo_resource/use_mode", StateOperation.UPDATE, 2);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 96 by 72 JPEG is the photo Bob uploads.
        ImageIO.write(new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The upload returns the resource id that photo_uri points at below.
        String photo = (String) result(bob.client.uploadResource(bob.token(), "image/jpeg", "photo",
                new ByteArrayInputStream(jpeg.toByteArray())));
        bob.update("role/params/photo_resource/photo_uri", StateOperation.UPDATE, "hl://resource/" + photo);
        // Ada's client writes 4 into use_photo once it holds the photo, and Bob then answers with
        // 5.
        await(() -> Integer.valueOf(4).equals(stateOf("role", "params", "photo_resource").get("use_photo")),
                "Ada holding the photo");
        bob.update("role/params/photo_resource/use_photo", StateOperation.UPDATE, 5);
        // The photo counts as shown only when the state's use_photo is 5 and a give-help bitmap
        // exists.
        await(() -> HLGssVideoManager.getInstance().getGssSessionState().getUsePhotoState() == 5
                && HLGssVideoManager.getInstance().getGiveHelpBitmap() != null, "the photo on Ada's screen");
        // she claims it once: a second claim after Bob's 5 would take it off her screen and keep her next lock
        assertEquals(1, bob.events.stream().filter(e -> e[0].equals("gssClientStateChanged"))
                .map(e -> (GssStateCommand) ((Object[]) e[1])[3])
                .filter(c -> c.getPath().equals("role/params/photo_resource")
                        && Integer.valueOf(4).equals(((Map<?, ?>) c.getParameters()).get("use_photo")))
                .count());

        // a stroke on the photo takes the telestration lock, sends the curve and gives the lock back
        stroke(60, 80, 100, 120, 140, 150);
        bob.changed("role/params/photo_locks/" + adaId());
        assertEquals(adaId(), theMark("curves").get("owner"));
        await(() -> HLGssVideoManager.getInstance().getGssSessionState().getPhotoLocks().isEmpty(),
                "the lock given back");

        // two fingers pan and zoom the photo under the pan/zoom lock; Bob gets the new transform
        View input = screenActivity.findViewById(R.id.input_frame);
        // Every event of the pinch shares this down time, as one gesture's events must.
        long down = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // Pointer index 1 shifted into the action marks the second finger going down.
        input.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 250));
        // The fingers spread from about 71 px apart, (100,200) to (150,250), to about 156 px,
        // (80,180) to (190,290), which is roughly a 2.2 times zoom.
        input.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 80, 180, 190, 290));
        input.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 180, 190, 290));
        input.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, 80, 180, 0));
        bob.changed("role/params/photo_transform_matrix");
        Object[] matrix = (Object[]) stateOf("role", "params").get("photo_transform_matrix");
        // After the spread, the first matrix entry has grown past 1.
        assertTrue(((Number) matrix[0]).floatValue() > 1);
        await(() -> HLGssVideoManager.getInstance().getGssSessionState().getPhotoLocks().isEmpty(),
                "the pan/zoom lock given back");

        // while Bob pans and zooms, Ada's stroke is refused and she is told to wait for him
        bob.update("role/params/photo_locks/" + bob.id(), StateOperation.CREATE, PhotoLockType.PAN_ZOOM.getLockName());
        await(() -> HLGssVideoManager.getInstance().getGssSessionState().getPhotoLocks().get(bob.id())
                == PhotoLockType.PAN_ZOOM, "Bob's lock on Ada's side");
        stroke(200, 80, 220, 120, 240, 150);
        // Still one curve, so the refused stroke added nothing to the state.
        assertEquals(1, marks("curves").size());
        View toast = ShadowToast.getLatestToast().getView();
        // The toast names Bob as holding the photo.
        assertEquals("Please wait", ((TextView) toast.findViewById(R.id.inCall_toast_header)).getText().toString());
        assertEquals("Bob is drawing on the image.",
                ((TextView) toast.findViewById(R.id.inCall_toast_desc)).getText().toString());

        // Bob drawing himself does not keep Ada from drawing
        bob.update("role/params/photo_locks/" + bob.id(), StateOperation.CREATE,
                PhotoLockType.TELESTRATION.getLockName());
        await(() -> HLGssVideoManager.getInstance().getGssSessionState().getPhotoLocks().get(bob.id())
                == PhotoLockType.TELESTRATION, "Bob drawing, on Ada's side");
        stroke(200, 80, 220, 120, 240, 150);
        // A second curve arrives, so a telestration lock held by Bob does not refuse Ada.
        await(() -> marks("curves").size() == 2, "Ada's second curve");
    }

    /**
     * Builds a two-pointer event with the fingers at the given points, timed 200 ms after the
     * gesture's down.
     */
    private static MotionEvent pinch(long down, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0, so only the second pointer's id is set.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // The trailing arguments are meta and button state 0, x and y precision 1, and 0 for
        // device, edge flags, source and flags.
        return MotionEvent.obtain(down, down + 200, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
