/*
 * Drives the Galdr client held by HLClient against a GaldrStandin server on a local port. Where a
 * test needs a peer, a second user (charles) runs on a plain GaldrClient. Each test signs in
 * through the authentication manager and checks results arriving three ways: futures resolved by
 * await, EventBus events collected in events, and client states polled by assertState. Because the
 * client is a singleton, startUp resets its sign-in, state and sticky events before connecting it,
 * and shutDown stops everything afterwards.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import static android.os.Looper.getMainLooper;
import static com.renvevex.lime.hlsdk.CallUnderWay.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LinkInfo;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.models.Direction;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState.States;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.GaldrStandin;

/** C7: the Galdr client API behind HLClient.getInstance().getHLGaldrClient(), against the Galdr stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HLGaldrClientTest {
    /**
     * Every EventBus event posted while this test is registered, in order. The list is
     * copy-on-write because posts can arrive on other threads while the test thread scans it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /** The delegate calls that Charles's plain GaldrClient got: name, then arguments. */
    private final List<Object[]> charlesHeard = new CopyOnWriteArrayList<>();
    /**
     * Started fresh for each test; its port is given to both clients.
     */
    private GaldrStandin galdr;
    private HLGaldrClient client;
    /**
     * Null unless connectCharles ran; shutDown stops it only in that case.
     */
    private GaldrClient charles;
    /**
     * Token from charles's sign-in, used to register his connection and to open sessions as him.
     */
    private String charlesToken;

    @Before
    public void startUp() throws Exception {
        // The server must be listening before client.startUp is given its port.
        galdr = new GaldrStandin();
        galdr.start();
        client = HLClient.getInstance().getHLGaldrClient();
        // The SDK's singletons outlive a test: end whatever sign-in and call the last one left.
        client.shutdown();
        client.setLoginUser(HLUser.NULL_USER);
        client.setClientState(States.NO_ACTIVE_SESSION.getState());
        // Sticky events from earlier tests are dropped. This test then registers before startUp,
        // so events raised while connecting are recorded.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        client.startUp(RuntimeEnvironment.getApplication(), "localhost", galdr.getPort(), "api-key");
    }

    @After
    public void shutDown() {
        // Unregistering first keeps events raised during shutdown out of the list.
        EventBus.getDefault().unregister(this);
        client.shutdown();
        if (charles != null) {
            charles.stop();
        }
        galdr.stop();
        // Runs whatever is still queued on the main looper, so it cannot run during the next test.
        shadowOf(getMainLooper()).idle();
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /**
     * Returns the newest collected event of the type, or null. The whole list is scanned, so each
     * later match replaces an earlier one.
     */
    private <T> T last(Class<T> type) {
        Object found = null;
        for (Object event : events) {
            found = type.isInstance(event) ? event : found;
        }
        return type.cast(found);
    }

    /**
     * Events are never removed here, so an event of this type from earlier in the test satisfies
     * the wait at once. logIn clears the list, so only events after sign-in count.
     */
    private <T> T awaitEvent(Class<T> type) throws InterruptedException {
        await(() -> last(type) != null, type.getSimpleName());
        return last(type);
    }

    /** The arguments of the count-th delegate call of this name that Charles's client got. */
    private Object[] awaitCharlesHeard(String name, int count) throws InterruptedException {
        // count is 1-based: skip(count - 1) picks the count-th matching call, and element 1 of
        // that record is its argument array.
        await(() -> charlesHeard.stream().filter(call -> call[0].equals(name)).count() >= count, name);
        return (Object[]) charlesHeard.stream().filter(call -> call[0].equals(name)).skip(count - 1).findFirst()
                .get()[1];
    }

    private void assertState(States state) throws InterruptedException {
        // State changes happen asynchronously, so the state is polled through await until it
        // matches.
        await(() -> state.isEqualTo(client.getClientState()), "the state " + state);
    }

    private IAuthenticationManager auth() {
        return client.getAuthenticationManager();
    }

    /** Signs in as Ada, as the app does, and waits for the refresh that follows the disclaimer check. */
    private void logIn() throws InterruptedException {
        // await yields the future's value; true means the credentials were accepted.
        assertEquals(true, await(auth().authenticate("ada@example.com", GaldrStandin.PASSWORD)));
        assertNull(awaitEvent(RefreshUserEvent.class).getError());
        // Cleared so that sign-in events cannot satisfy a later awaitEvent.
        events.clear();
    }

    /** Charles, signed in on a plain GaldrClient of his own. */
    private void connectCharles() throws InterruptedException {
        // A separate GaldrClient gives a second signed-in account on the same server, so calls can
        // pass between two users.
        charles = new GaldrClient(new ConnectionConfiguration("localhost", galdr.getPort(), true,
                Ballyhoo.PROTOCOL, Ballyhoo.GALDR_API_VERSION, "api-key"));
        charles.setDelegate(Peer.recorder(GaldrClientDelegate.class, charlesHeard));
        // userAuthenticate resolves to an array whose first element is the auth token.
        charlesToken = (String) ((Object[]) await(charles.userAuthenticate("charles-device", "charles@example.com",
                GaldrStandin.PASSWORD)))[0];
        // 43 is charles's user id; the main client's user is 42. These ids later return as string
        // arguments of delegate calls.
        charles.setUserId(43);
        // Registering the connection lets the server push delegate calls, such as video requests,
        // to this client.
        assertEquals(true, await(charles.connRegister(charlesToken, "charles-device")));
    }

    private BriefContact findContact(String query) throws InterruptedException {
        // Asks for page 1 with up to 10 entries and takes the first hit; an empty result throws
        // rather than returning null.
        return (BriefContact) ((PaginatedResult<?>) await(client.updateUserContacts(query, 1, 10))).getEntries().get(0);
    }

    @Test
    public void aUserSignsInUsesTheDirectoryAndWorkspacesAndSignsOut() throws Exception {
        logIn();
        // By the time logIn returns, the status has passed the disclaimer check, and user 42 is in
        // the Acme workspace.
        assertEquals(AuthenticationStatus.PASSED_DISCLAIMER_CHECK, auth().getAuthenticationStatus());
        assertEquals(42, client.getId());
        assertEquals("Acme", client.getEnterpriseName());
        assertEquals(List.of("Acme", "Personal"),
                auth().getWorkspaces().stream().map(Workspace::getName).collect(Collectors.toList()));

        assertEquals(true, await(client.setUserName("Ada King")));
        assertEquals("Ada King", client.getName());
        // The new name is checked both on the client and in the server's own account record.
        assertEquals("Ada King", galdr.account(42).get("name"));
        assertNull(last(NamedChangedEvent.class).getError());

        PaginatedResult<?> team = (PaginatedResult<?>) await(client.updateEnterpriseContacts());
        assertEquals(List.of("Charles Babbage", "Grace Hopper"), team.getEntries().stream()
                .map(contact -> ((BriefContact) contact).getName()).collect(Collectors.toList()));
        // This local shadows the field charles, which stays null in this test.
        BriefContact charles = findContact("charles");
        assertEquals(true, await(client.favoriteContact(charles.getId(), true)));
        PaginatedResult<?> favorites = (PaginatedResult<?>) await(client.updateFavoriteContacts("", 1, 10));
        assertEquals(1, favorites.getTotalEntries());
        assertTrue(((BriefContact) favorites.getEntries().get(0)).isFavorite());

        assertEquals(true, await(client.createContactRequest("Shall we?", "grace@example.com")));
        ContactRequestAddedEvent request = awaitEvent(ContactRequestAddedEvent.class);
        assertEquals(Direction.OUTGOING, request.getDirection());
        assertEquals("Grace Hopper", request.getContactRequest().getName());
        // assertSame shows that the request stored under its id among the user's outgoing requests
        // is the very object the event carried.
        assertSame(request.getContactRequest(),
                client.getCurrentUser().getOutgoingContactRequests().get(request.getContactRequest().getId()));

        // Switching to workspace 52 changes the user id and leaves no enterprise name. The
        // preferred workspace name is read back through the app context.
        assertEquals(true, await(auth().switchToWorkspace(52)));
        assertEquals(52, client.getId());
        assertEquals("", client.getEnterpriseName());
        assertEquals("Personal", auth().getPreferredWorkspaceName(RuntimeEnvironment.getApplication()));

        // The link URL extends the given base with a further path segment, and its signature is 64
        // characters long.
        HLLink link = (HLLink) await(client.createLink(LinkType.OTU, "https://links.example/l"));
        assertTrue(link.getUrl(), link.getUrl().startsWith("https://links.example/l/"));
        assertEquals(64, link.getSignature().length());
        assertTrue(await(client.getLinkInfo(link.getUrl())) instanceof LinkInfo);

        assertEquals(true, await(client.logout()));
        assertEquals(AuthenticationStatus.NOT_AUTHENTICATED, auth().getAuthenticationStatus());
        // After logout the status is reset and NULL_USER is the current user again.
        assertSame(HLUser.NULL_USER, client.getCurrentUser());
    }

    @Test
    public void videoRequestsToAndFromAnotherUserAreAcceptedOrDeclined() throws Exception {
        logIn();
        connectCharles();
        BriefContact contact = findContact("charles");

        // Starting a session goes through the current state object. It moves the client to
        // SENT_VIDEO_REQUEST and publishes the call's entry info in the creation event.
        client.getClientState().startVideoSession(new StartVideoSessionEvent(contact));
        assertState(States.SENT_VIDEO_REQUEST);
        HLVideoEntryInfo call = client.getActiveGaldrCallEntryInfo();
        assertSame(call, last(OnSessionCreatedBallyhooEvent.class).getGaldrVideoEntryInfo());
        // charles's client hears the request with his id as a string, then session id, request id,
        // session token, and the caller as a contact.
        Object[] requested = awaitCharlesHeard("clientSessionVideoRequested", 1);
        assertEquals("43", requested[0]);
        assertEquals(call.getSessionId(), requested[1]);
        assertEquals(call.getRequestId(), requested[2]);
        assertEquals(call.getSessionToken(), requested[3]);
        assertEquals("Ada Lovelace", ((BriefContact) requested[4]).getName());

        // Accepting from charles's side resolves to a GSS session auth and moves the calling
        // client to WAITING_FOR_VIDEO.
        assertTrue(await(charles.sessionAcceptVideoRequest(call.getSessionToken(), call.getRequestId()))
                instanceof GssSessionAuth);
        assertState(States.WAITING_FOR_VIDEO);
        assertSame(call, awaitEvent(OnSessionVideoRequestAcceptedBallyhooEvent.class).getGaldrVideoEntryInfo());

        // A local hang-up ends the session. The call then appears in recent calls as outgoing and
        // successful, and tags added to it read back unchanged.
        client.getClientState().leaveVideoSession(new LeaveVideoSessionEvent(call, CallEndReason.LOCAL_HUNGUP));
        assertState(States.NO_ACTIVE_SESSION);
        await(() -> !client.getRecentCalls().isEmpty(), "the recent call");
        RecentCall record = client.getRecentCalls().get(0);
        assertTrue(record.isOutgoing() && record.isSuccessful());
        assertEquals(true, await(client.addCallTags(record.getCallId(), new String[] {"repair"})));
        assertArrayEquals(new String[] {"repair"}, (String[]) await(client.getCallTags(record.getCallId())));

        client.getClientState().startVideoSession(new StartVideoSessionEvent(contact));
        assertState(States.SENT_VIDEO_REQUEST);
        HLVideoEntryInfo second = client.getActiveGaldrCallEntryInfo();
        // The second request is found as the second call of that name charles heard.
        assertEquals(second.getRequestId(), awaitCharlesHeard("clientSessionVideoRequested", 2)[2]);
        // The decline carries a reason code and a message. The event turns these back into
        // CALL_DECLINED and the same text, and the active entry is then cleared.
        await(charles.sessionDeclineVideoRequest(second.getSessionToken(), second.getRequestId(),
                NoAnswerReason.CALL_DECLINED.getCode(), "In a meeting"));
        OnSessionVideoRequestDeclinedBallyhooEvent declined = awaitEvent(OnSessionVideoRequestDeclinedBallyhooEvent.class);
        assertSame(second, declined.getGaldrVideoEntryInfo());
        assertEquals(NoAnswerReason.CALL_DECLINED, declined.getReason());
        assertEquals("In a meeting", declined.getMessage());
        assertState(States.NO_ACTIVE_SESSION);
        assertNull(client.getActiveGaldrCallEntryInfo());

        // Incoming direction: charles opens a session with user 42 and sends a request. Accepting
        // it here reaches him with the same request id.
        GaldrSession session = (GaldrSession) await(charles.sessionCreateWithContact(charlesToken, 42));
        RequestInfo incoming = (RequestInfo) await(charles.sessionSendVideoRequest(session.getToken()));
        assertState(States.RECEIVED_VIDEO_REQUEST);
        client.getClientState().acceptVideoRequest(new AcceptVideoRequestEvent(client.getActiveGaldrCallEntryInfo()));
        assertState(States.WAITING_FOR_VIDEO);
        assertEquals(incoming.getRequestId(), awaitCharlesHeard("clientSessionVideoRequestAccepted", 1)[2]);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        logIn();
        String expired = client.getCurrentUser().getAuthToken();
        // Once the server treats this token as expired, setUserTitle succeeds only if the client
        // gets a new token and retries. The changed token asserted at the end confirms this.
        galdr.expireToken(expired);

        assertEquals(true, await(client.setUserTitle("Analyst")));

        assertEquals("Analyst", galdr.account(42).get("title"));
        assertEquals("Analyst", client.getCurrentUser().getTitle());
        assertNotEquals(expired, client.getCurrentUser().getAuthToken());
    }

    @Test
    public void aRefreshPushRefreshesTheSignedInUserOnceTheAppIsInTheForeground() throws Exception {
        logIn();
        galdr.account(42).put("title", "Countess");

        // The account is changed on the server before the refresh push, and Foreground is told an
        // activity started afterwards. The new title is expected once both have happened.
        galdr.push("user_refresh", "42");
        Foreground.get().onActivityStarted(Robolectric.buildActivity(Activity.class).get());

        awaitEvent(RefreshUserInfoEvent.class);
        assertEquals("Countess", client.getCurrentUser().getTitle());
    }

    @Test
    public void callTimersCancelAnUnansweredRequestAndDeclineAnUnansweredCall() throws Exception {
        logIn();
        connectCharles();
        client.getClientState().startVideoSession(new StartVideoSessionEvent(findContact("charles")));
        assertState(States.SENT_VIDEO_REQUEST);
        String requestId = client.getActiveGaldrCallEntryInfo().getRequestId();

        // Idling the main looper for 40 simulated seconds with no answer fires the outgoing
        // request's timer, which cancels the request as a timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(awaitEvent(OnSessionVideoRequestCanceledBallyhooEvent.class).isTimeout());
        assertState(States.NO_ACTIVE_SESSION);
        Object[] canceled = awaitCharlesHeard("clientSessionVideoRequestCanceled", 1);
        // In the cancel call charles hears, element 2 is the request id and element 3 is the
        // cancelling user's id, 42, as a string.
        assertEquals(requestId, canceled[2]);
        assertEquals("42", canceled[3]);

        GaldrSession session = (GaldrSession) await(charles.sessionCreateWithContact(charlesToken, 42));
        RequestInfo sent = (RequestInfo) await(charles.sessionSendVideoRequest(session.getToken()));
        assertState(States.RECEIVED_VIDEO_REQUEST);
        HLVideoEntryInfo incoming = awaitEvent(OnSessionVideoRequestedBallyhooEvent.class).getGaldrVideoEntryInfo();
        assertEquals("Charles Babbage", incoming.getContactDisplayName());
        assertEquals(sent.getRequestId(), incoming.getRequestId());

        // An incoming request left unanswered for 60 simulated seconds is declined with the
        // no-answer timeout; charles receives its code as element 4.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(NoAnswerReason.CALL_NO_ANSWER_TIMEOUT,
                awaitEvent(OnSessionVideoRequestDeclinedBallyhooEvent.class).getReason());
        Object[] declined = awaitCharlesHeard("clientSessionVideoRequestDeclined", 1);
        assertEquals(sent.getRequestId(), declined[2]);
        assertEquals(NoAnswerReason.CALL_NO_ANSWER_TIMEOUT.getCode(), declined[4]);
        assertState(States.NO_ACTIVE_SESSION);
    }

    @Test
    public void signInByRefreshTokenAnonymouslyAndNotWithAWrongPassword() throws Exception {
        // A refused sign-in resolves rather than throws: await yields the BallyhooException, whose
        // error code matches the server's failure constant.
        Object refused = await(auth().authenticate("ada@example.com", "wrong"));
        assertEquals(GaldrStandin.AUTHENTICATION_FAILED, ((BallyhooException) refused).getErrorCode());
        assertEquals(AuthenticationStatus.NOT_AUTHENTICATED, auth().getAuthenticationStatus());

        logIn();
        // The refresh token from the password sign-in still works after logout and brings back the
        // same user id.
        String refreshToken = client.getLoginUser().getRefreshToken();
        await(client.logout());
        assertEquals(true, await(auth().authenticateWithRefreshToken(refreshToken)));
        assertEquals(AuthenticationStatus.PASSED_DISCLAIMER_CHECK, auth().getAuthenticationStatus());
        assertEquals(42, client.getId());
        await(client.logout());

        // Anonymous sign-in also passes the disclaimer check, but a contact lookup then resolves
        // to an exception carrying the refusal message.
        await(auth().anonymousAuthenticate());
        assertEquals(AuthenticationStatus.PASSED_DISCLAIMER_CHECK, auth().getAuthenticationStatus());
        assertTrue(client.getCurrentUser().isAnonymous());
        assertEquals("Anonymous can't use this", ((Exception) await(client.updateUserContacts())).getMessage());
    }
}
