package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenuView.ModeOption;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * S6: the AR telestration relay on the helper's side. Bob receives help on an AR camera: his
 * direct stream carries the image points Ada draws, and brings back the world points his camera
 * found. Bob's own side (hit tests on ARCore frames) needs an ARCore device.
 */
public class ArRelayTest extends UserOnScreen {

    @Test
    public void s6_adasStrokeGoesToBobAsImagePointsAndHisWorldPointsBecomeAnArCurveInTheState() throws Exception {
        Peer bob = callWithBob();
        choose(R.id.mode_menu, ModeOption.GIVE_HELP.viewId);
        await(() -> bob.id().equals(stateOf("role", "params").get("receiver")), "Bob receiving help");
        bob.update("role/params/session_telestration_mode", StateOperation.UPDATE, 1);
        await(() -> HLGssVideoManager.getInstance().isArTelestrationEnabled(), "AR telestration on Ada's side");

        // Bob's camera asks Ada for a relay stream
        String streamId = (String) result(bob.client.requestDirectStream(bob.token(), adaId()));
        result(bob.client.joinDirectStream(bob.token(), streamId));
        pass(500);

        // Ada's stroke: its image points stream to Bob while she draws
        stroke(100, 100, 150, 140, 200, 170, 250, 180);
        Object[] message = bob.next("gssStreamMessage");
        assertEquals(streamId, message[0]);
        assertEquals("ar_curve_image_points", message[1]);
        String uid = (String) ((Object[]) message[3])[0];
        assertEquals("#FFFF00", ((Object[]) message[3])[1]);
        ByteBuffer points = ByteBuffer.wrap(((InputStream) message[4]).readAllBytes());
        assertEquals(5 * 8, points.remaining());
        while (points.hasRemaining()) {
            float coordinate = points.getFloat();
            assertTrue(coordinate >= 0 && coordinate <= 1);
        }

        // Bob's camera sends back the world points of Ada's curve: they become her AR curve, in the state
        ByteBuffer world = ByteBuffer.allocate(3 * 12);
        world.putFloat(0.1f).putFloat(0.2f).putFloat(-1).putFloat(0.15f).putFloat(0.25f).putFloat(-1)
                .putFloat(0.2f).putFloat(0.3f).putFloat(-1);
        result(bob.client.sendDirectStream(streamId, "ar_curve_world_points", new Object[] {uid, "#FFFF00"},
                new ByteArrayInputStream(world.array()), 10));
        await(() -> TelestrationManager.getInstance().getTelestrationModel().getARCurve(uid) != null,
                "the AR curve on Ada's side");
        await(() -> stateOf("telestration", "ar_curves").containsKey(uid), "the AR curve in the state");
        assertEquals(adaId(), ((Map<?, ?>) stateOf("telestration", "ar_curves").get(uid)).get("owner"));
        await(() -> ((Object[]) ((Map<?, ?>) stateOf("telestration", "ar_curves").get(uid)).get("world_points"))
                .length == 9, "the world points in the state");
        Object[] xyz = (Object[]) ((Map<?, ?>) stateOf("telestration", "ar_curves").get(uid)).get("world_points");
        Set<List<Double>> triples = new HashSet<>();
        for (int i = 0; i < xyz.length; i += 3) {
            triples.add(List.of(round(xyz[i]), round(xyz[i + 1]), round(xyz[i + 2])));
        }
        assertEquals(Set.of(List.of(0.1, 0.2, -1.0), List.of(0.15, 0.25, -1.0), List.of(0.2, 0.3, -1.0)), triples);
    }

    private static double round(Object coordinate) {
        return Math.round(((Number) coordinate).doubleValue() * 1000) / 1000.0;
    }
}
