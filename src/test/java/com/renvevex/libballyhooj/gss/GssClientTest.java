/*
 * Exercises GssClient against one session of a GssStandin that is started for each test. Each
 * participant is a Peer holding its own client, connected as a given device. peer() registers
 * every Peer so that teardown makes it leave before the server stops and the main looper drains.
 * Peer.next(name) returns the argument array of the next callback of that name, so the tests read
 * fixed positions from it. Most tests join two participants, act through one client and check what
 * the other hears and what getState then returns; a few test MessageEncoder, MessageDecoder,
 * GssSessionState and StateParticipant ordering directly.
 */
package com.renvevex.libballyhooj.gss;

import static com.renvevex.lime.hlsdk.CallUnderWay.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.MessageDecoder;
import com.renvevex.libballyhooj.comm.MessageEncoder;
import com.renvevex.libballyhooj.comm.models.Message;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.Resource;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener;
import com.renvevex.lime.hlsdk.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.GssStandin;

/** P1, P2, P5: two GssClients on one session of the GSS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GssClientTest {
    /**
     * Every Peer made by peer(), kept so that stop() can make each one leave.
     */
    private final List<Peer> peers = new ArrayList<>();
    private GssStandin gss;
    private GssStandin.Session session;

    /** A participant on its own GssClient, authenticated as that device. */
    private Peer peer(String deviceId) throws Exception {
        Peer peer = new Peer();
        peers.add(peer);
        return peer.connect(gss, session, deviceId);
    }

    /** Joins the peer under that name; the session's state and its details once it is ready. */
    private static GssSessionReadyInfo join(Peer peer, String name) throws Exception {
        peer.join(name);
        // Index 3 of the gssSessionReady arguments holds the ready info; waiting for it means the
        // join has completed.
        return (GssSessionReadyInfo) peer.next("gssSessionReady")[3];
    }

    @Before
    public void start() throws Exception {
        gss = new GssStandin();
        gss.start();
        session = gss.createSession();
    }

    @After
    public void stop() {
        for (Peer peer : peers) {
            peer.leave();
        }
        gss.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ada joins, then Bob; Ada has taken the news of Bob's arrival. */
    private Peer[] joinBoth() throws Exception {
        Peer ada = peer("device-a");
        join(ada, "Ada");
        Peer bob = peer("device-b");
        join(bob, "Bob");
        // Consumes the change that announces Bob, so a later ada.next("gssClientStateChanged")
        // returns the change the test itself causes.
        ada.next("gssClientStateChanged");
        return new Peer[] {ada, bob};
    }

    private static Map<?, ?> participants(Object getStateResult) {
        // getState settles with an Object[] whose first element is the whole state map; its
        // "participants" entry maps ids to participant maps.
        return (Map<?, ?>) ((Map<?, ?>) ((Object[]) getStateResult)[0]).get("participants");
    }

    @Test
    public void participantsJoinAndTheSessionIsReadyWithBothOfThem() throws Exception {
        Peer ada = peer("device-a");
        // Before joining, getState settles with a BallyhooException carrying NOT_JOINED rather
        // than with a state.
        Object refused = await(ada.client.getState(ada.token()));
        assertEquals(GssStandin.NOT_JOINED, ((BallyhooException) refused).getErrorCode());

        GssSessionReadyInfo adaReady = join(ada, "Ada");
        Peer bob = peer("device-b");
        GssSessionReadyInfo bobReady = join(bob, "Bob");

        assertEquals(Set.of(ada.id()), adaReady.getState().getStateParticipants().keySet());
        // Each ready state lists the participants present at that moment: Ada's holds only
        // herself, Bob's holds both.
        assertEquals(Set.of(ada.id(), bob.id()), bobReady.getState().getStateParticipants().keySet());
        assertEquals("Bob", bobReady.getState().getStateParticipants().get(bob.id()).getName());
        assertEquals(9, bobReady.getState().getVersion());
        // The ready info also carries the session's OpenTok session id and the OpenTok token that
        // the server gave Bob's participant entry.
        assertEquals(session.openTokSessionId, bobReady.getOpenTokSessionId());
        assertEquals(session.getParticipant(bob.id()).openTokToken, bobReady.getOpenTokToken());

        // Ada hears of Bob's arrival as an ADD at participants/<bob id>, and index 4 carries the
        // same revision as Bob's ready info.
        Object[] added = ada.next("gssClientStateChanged");
        assertEquals("participants/" + bob.id(), ((GssStateCommand) added[3]).getPath());
        assertEquals(StateOperation.ADD, ((GssStateCommand) added[3]).getStateOperation());
        assertEquals(bobReady.getRevision(), added[4]);
    }

    @Test
    public void stateUpdatesReachTheOtherParticipantAndAreKept() throws Exception {
        Peer[] peers = joinBoth();
        Peer ada = peers[0];
        Peer bob = peers[1];

        // The parameters go out as a one-element list, but the other side's command carries the
        // bare value, so false is compared with getParameters().
        await(ada.client.updateState(ada.token(), new GssStateCommand("participants/" + ada.id() + "/camera_on",
                StateOperation.UPDATE, Collections.singletonList(false))));
        Object[] changed = bob.next("gssClientStateChanged");
        GssStateCommand command = (GssStateCommand) changed[3];
        assertEquals("participants/" + ada.id() + "/camera_on", command.getPath());
        assertEquals(StateOperation.UPDATE, command.getStateOperation());
        assertEquals(false, command.getParameters());
        // Index 2 of the change is the id of the participant who made it.
        assertEquals(ada.id(), changed[2]);
        assertEquals(false, ((Map<?, ?>) participants(await(bob.client.getState(bob.token()))).get(ada.id()))
                .get("camera_on"));

        // One curve of a single point; the CREATE parameters are the points followed by the
        // colour.
        Object[] points = {new Object[] {0.25, 0.5}};
        Object results = await(ada.client.updateBatchState(ada.token(), List.of(
                new GssStateCommand("participants/" + ada.id() + "/mic_on", StateOperation.UPDATE, List.of(false)),
                new GssStateCommand("telestration/curves/c1", StateOperation.CREATE, List.of(points, "#ff0000")))));
        // The batch settles with one true for each command, in order.
        assertArrayEquals(new Object[] {true, true}, (Object[]) results);
        List<?> batch = (List<?>) bob.next("gssClientStateBatchChanged")[3];
        assertEquals(2, batch.size());
        GssStateCommand created = (GssStateCommand) batch.get(1);
        assertTrue(created.isSuccessful());
        assertEquals(StateOperation.CREATE, created.getStateOperation());
        // The created command's parameters map the curve name to a node whose owner is the
        // sender's id.
        assertEquals(ada.id(), ((Map<?, ?>) ((Map<?, ?>) created.getParameters()).get("c1")).get("owner"));
        Object state = await(bob.client.getState(bob.token()));
        assertEquals(false, ((Map<?, ?>) participants(state).get(ada.id())).get("mic_on"));
        // The kept state holds both batch changes: mic_on under Ada, and the colour under
        // telestration/curves/c1.
        Map<?, ?> telestration = (Map<?, ?>) ((Map<?, ?>) ((Object[]) state)[0]).get("telestration");
        assertEquals("#ff0000", ((Map<?, ?>) ((Map<?, ?>) telestration.get("curves")).get("c1")).get("color"));
    }

    @Test
    public void aResourceUploadedByOneIsFetchedByTheOther() throws Exception {
        Peer[] peers = joinBoth();
        // Arbitrary bytes, including a zero byte, that must come back unchanged.
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 0, 42};

        // uploadResource settles with the id under which the other participant fetches the bytes.
        String id = (String) await(peers[0].client.uploadResource(peers[0].token(), "image/jpeg", "photo",
                new ByteArrayInputStream(photo)));

        assertArrayEquals(photo, ((InputStream) await(peers[1].client.getResource(peers[1].token(), id)))
                .readAllBytes());
        // The listing reports the uploader as owner and keeps the MIME type given at upload.
        Resource listed = (Resource) ((List<?>) await(peers[1].client.getResources(peers[1].token()))).get(0);
        assertEquals(id, listed.getId());
        assertEquals(peers[0].id(), listed.getOwner());
        assertEquals("image/jpeg", listed.getMimeType());
    }

    @Test
    public void aResourceEndingInADashIsFetchedWhole() throws Exception {
        Peer[] peers = joinBoth();
        // The payload's last byte is '-', and it must arrive as well rather than be dropped.
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, '-'};

        String id = (String) await(peers[0].client.uploadResource(peers[0].token(), "image/jpeg", "photo",
                new ByteArrayInputStream(photo)));

        assertArrayEquals(photo, ((InputStream) await(peers[1].client.getResource(peers[1].token(), id)))
                .readAllBytes());
    }

    @Test
    public void aPayloadWhoseReadFailsIsNotTakenForItsEnd() throws Exception {
        MessageEncoder encoder = new MessageEncoder(new ConnectionConfiguration("localhost", 443, true,
                Ballyhoo.PROTOCOL, Ballyhoo.GSS_API_VERSION, "api-key"));
        MessageDecoder decoder = new MessageDecoder();
        // the parts of an upload: the connection fails within the second
        byte[] upload = encoder.encode(new Request("resource_upload", new Object[0], new InputStream[] {
                new ByteArrayInputStream("first".getBytes()), new ByteArrayInputStream("second".getBytes())})).array();
        // The upload is cut short inside its second part and then the read fails; decode must
        // throw IncompleteMessageException rather than return a message with a shortened part.
        assertThrows(MessageDecoder.IncompleteMessageException.class,
                () -> decoder.decode(failingAfter(Arrays.copyOf(upload, upload.length - 14))));

        // a relayed payload: its reader gets the failure, not a clean end
        Request streamed = new Request("resource_get", new Object[0], new InputStream[] {InputStream.nullInputStream()});
        // The request carries a stream id; its decoded message gets its payload through
        // readRelayingPayload from the given input.
        streamed.putValue(Message.STREAM_ID, "1");
        Message message = decoder.decode(new ByteArrayInputStream(encoder.encode(streamed).array()));
        decoder.readRelayingPayload(message, failingAfter("photo".getBytes()));
        // The relayed input fails after "photo", so reading the stream must throw instead of
        // ending cleanly after five bytes.
        assertThrows(IOException.class, () -> message.getStreams()[0].readAllBytes());
    }

    private static InputStream failingAfter(byte[] bytes) {
        // Gives the bytes and then fails: the second stream's read throws, as a connection lost
        // partway through would.
        return new SequenceInputStream(new ByteArrayInputStream(bytes), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
        });
    }

    @Test
    public void aWholeParticipantUpdateIsPassedOverAndTheNextFieldUpdateApplies() throws Exception {
        Peer ada = peer("device-a");
        join(ada, "Ada");
        Peer bob = peer("device-b");
        // The state Bob received on joining; it is changed here directly, without the server.
        GssSessionState state = join(bob, "Bob").getState();
        GssSessionStateChangedListener listener = Peer.recorder(GssSessionStateChangedListener.class,
                new ArrayList<>());
        String participant = "participants/" + ada.id();
        assertTrue(state.getStateParticipants().get(ada.id()).isMicOn());

        // An UPDATE of the whole participant with an empty map, followed by an UPDATE of one field
        // at the same revision; the field change must still take effect.
        state.applyGssStateCommand(listener, "", "", bob.id(),
                new GssStateCommand(participant, StateOperation.UPDATE, new HashMap<>()), 9);
        state.applyGssStateCommand(listener, "", "", bob.id(),
                new GssStateCommand(participant + "/mic_on", StateOperation.UPDATE, false), 9);

        assertFalse(state.getStateParticipants().get(ada.id()).isMicOn());
    }

    @Test
    public void participantsJoinedLessThanASecondApartKeepTheirJoinOrder() {
        // The join times are half a second apart. The list starts in name order and sorting must
        // give join order, so the comparison keeps the fraction of a second.
        StateParticipant zed = new StateParticipant.Builder().setName("Zed").setJoinedAt(100.0).build();
        StateParticipant amy = new StateParticipant.Builder().setName("Amy").setJoinedAt(100.5).build();
        List<StateParticipant> participants = new ArrayList<>(List.of(amy, zed));

        Collections.sort(participants);

        assertEquals(List.of(zed, amy), participants);
    }

    @Test
    public void aDirectStreamCarriesBytesToTheOtherParticipant() throws Exception {
        Peer[] peers = joinBoth();
        Peer ada = peers[0];
        Peer bob = peers[1];
        // Eight raw bytes, sent as the stream message's payload and compared byte for byte.
        byte[] points = {0, 0, (byte) 0x80, 0x3e, 0, 0, 0, 0x3f};

        // requestDirectStream settles with the new stream id, which Bob receives at index 3 of
        // gssStreamRequested, with Ada's id at index 2.
        String streamId = (String) await(ada.client.requestDirectStream(ada.token(), bob.id()));
        Object[] requested = bob.next("gssStreamRequested");
        assertEquals(ada.id(), requested[2]);
        assertEquals(streamId, requested[3]);
        // Both participants join the stream before anything is sent on it.
        await(bob.client.joinDirectStream(bob.token(), streamId));
        await(ada.client.joinDirectStream(ada.token(), streamId));

        // The message carries a name, an argument array and a payload; Bob receives them at
        // indexes 1, 3 and 4, with the stream id at 0.
        Object reply = await(ada.client.sendDirectStream(streamId, "ar_curve_image_points", new Object[] {"c1"},
                new ByteArrayInputStream(points), 10));

        Object[] message = bob.next("gssStreamMessage");
        assertEquals(streamId, message[0]);
        assertEquals("ar_curve_image_points", message[1]);
        assertArrayEquals(new Object[] {"c1"}, (Object[]) message[3]);
        assertArrayEquals(points, ((InputStream) message[4]).readAllBytes());
        // Ada's send settles with a Response whose body is true.
        assertEquals(true, ((Response<?>) reply).getBody());

        // When Ada leaves the stream, Bob hears gssStreamClosed with the stream id at index 3.
        await(ada.client.leaveDirectStream(ada.token(), streamId));
        assertEquals(streamId, bob.next("gssStreamClosed")[3]);
    }

    @Test
    public void leavingAndRemovalReachTheOtherParticipant() throws Exception {
        Peer[] peers = joinBoth();
        Peer ada = peers[0];
        Peer bob = peers[1];

        // Bob's leaving reaches Ada as a DELETE whose parameters are Bob's id.
        await(bob.client.leave(bob.token()));
        GssStateCommand left = (GssStateCommand) ada.next("gssClientStateChanged")[3];
        assertEquals(StateOperation.DELETE, left.getStateOperation());
        assertEquals(bob.id(), left.getParameters());

        join(bob, "Bob");
        // Consumes Bob's second arrival, so the next change Ada reads is the removal.
        ada.next("gssClientStateChanged");
        // Removal by another participant reaches Bob as gssParticipantRejected with reason
        // REJECTED_BY_HOST_OR_COHOST, and Ada sees a DELETE.
        await(ada.client.participantRemove(ada.token(), bob.id()));

        Object[] rejected = bob.next("gssParticipantRejected");
        assertEquals(RejectedReason.REJECTED_BY_HOST_OR_COHOST, rejected[3]);
        assertEquals(rejected[0], rejected[4]);
        assertEquals(StateOperation.DELETE,
                ((GssStateCommand) ada.next("gssClientStateChanged")[3]).getStateOperation());
        // Once removed, Bob is refused the state as a participant who has not joined.
        Object refused = await(bob.client.getState(bob.token()));
        assertEquals(GssStandin.NOT_JOINED, ((BallyhooException) refused).getErrorCode());
    }
}
