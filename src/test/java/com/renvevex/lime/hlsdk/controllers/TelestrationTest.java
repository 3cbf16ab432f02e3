package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;
import com.renvevex.lime.hlsdk.views.actionbar.EraseMenu.EraseItemId;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenuView.ModeOption;
import com.renvevex.lime.hlsdk.views.actionbar.TelestrationMenu.TelestrationItemId;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** S5: telestration drawn on the screen, kept in the session's state and seen by the other participant. */
public class TelestrationTest extends UserOnScreen {

    private Map<String, Object> marks(String kind) {
        return stateOf("telestration", kind);
    }

    private static TelestrationModel model() {
        return TelestrationManager.getInstance().getTelestrationModel();
    }

    /** The one mark of that kind in the state, once it is there. */
    private Map<?, ?> theMark(String kind) throws InterruptedException {
        await(() -> marks(kind).size() == 1, "a mark in " + kind);
        return (Map<?, ?>) marks(kind).values().iterator().next();
    }

    /** Bob's connection has been told of a change on that path, alone or in a batch. */
    private static void told(Peer bob, String pathStart) throws InterruptedException {
        await(() -> bob.events.stream().anyMatch(event -> {
            Object changes = event[0].equals("gssClientStateChanged") ? List.of(((Object[]) event[1])[3])
                    : event[0].equals("gssClientStateBatchChanged") ? ((Object[]) event[1])[3] : List.of();
            return ((List<?>) changes).stream().anyMatch(change ->
                    ((GssStateCommand) change).getPath().startsWith(pathStart));
        }), "Bob told of " + pathStart);
    }

    @Test
    public void s5_penArrowAndPinInTheChosenColoursReachBobHisMarkReachesAdaUndoThenEraseAll() throws Exception {
        Peer bob = callWithBob();
        choose(R.id.mode_menu, ModeOption.GIVE_HELP.viewId);
        await(() -> adaId().equals(stateOf("role", "params").get("helper")), "Ada giving help");
        assertEquals(View.INVISIBLE, screenActivity.findViewById(R.id.telestration_undo).getVisibility());

        // the helper's pen draws in yellow
        stroke(60, 80, 100, 120, 140, 150, 180, 160);
        Map<?, ?> curve = theMark("curves");
        assertEquals("#FFFF00", curve.get("color"));
        assertEquals(adaId(), curve.get("owner"));
        assertTrue(((Object[]) curve.get("points")).length > 1);
        told(bob, "telestration/curves/");
        assertEquals(View.VISIBLE, screenActivity.findViewById(R.id.telestration_undo).getVisibility());

        // blue, then the arrow and the pin
        choose(R.id.telestration_menu, TelestrationItemId.BLUE.viewId);
        choose(R.id.telestration_menu, TelestrationItemId.ARROW.viewId);
        stroke(50, 200, 120, 240, 200, 260);
        Map<?, ?> arrow = theMark("arrows");
        assertEquals("#0000FF", arrow.get("color"));
        told(bob, "telestration/arrows/");
        choose(R.id.telestration_menu, TelestrationItemId.PIN.viewId);
        stroke(150, 300, 152, 302);
        assertEquals("#0000FF", theMark("push_pins").get("color"));
        told(bob, "telestration/push_pins/");

        // Bob's mark reaches Ada's model
        bob.update("telestration/curves/bob-mark", StateOperation.CREATE,
                new Object[] {new Object[] {0.2, 0.2}, new Object[] {0.4, 0.5}}, "#00FF00");
        await(() -> model().getDrawable("bob-mark") != null, "Bob's mark on Ada's screen");

        // undo takes Ada's newest mark back; a second tap soon after takes the next and offers to erase everything
        tap(R.id.telestration_undo);
        await(() -> marks("push_pins").isEmpty(), "the pin undone");
        assertEquals(1, marks("arrows").size());
        tap(R.id.telestration_undo);
        await(() -> marks("arrows").isEmpty(), "the arrow undone");
        tapEntry(EraseItemId.VIEW_ERASE.viewId);
        await(() -> marks("curves").isEmpty(), "everything erased");
        await(() -> !model().hasTelestration(), "Ada's screen cleared");
        assertNull(model().getDrawable("bob-mark"));
    }
}
