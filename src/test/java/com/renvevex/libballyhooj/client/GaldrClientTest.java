/*
 * Checks GaldrClient against a GaldrStandin that is started anew for each test, with the client
 * configured for localhost at the server's port. Before each test the client gets a proxy delegate
 * that records the argument of every clientUserRefresh call and answers true to any method
 * returning boolean. After each test the client and server stop and the main looper is drained.
 * Replies are waited for with CallUnderWay.await, which runs the main looper until the deferred
 * settles and returns either its value or its error, so faults are asserted as returned objects
 * rather than caught.
 */
package com.renvevex.libballyhooj.client;

import static com.renvevex.lime.hlsdk.CallUnderWay.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.R;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.GaldrStandin;

/** P1, P2, P3, P6: GaldrClient over TLS against the Galdr stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GaldrClientTest {
    /**
     * Filled by the delegate proxy; a CopyOnWriteArrayList, so entries added by the thread that
     * calls the delegate are visible to the test thread.
     */
    private final List<Object> userRefreshes = new CopyOnWriteArrayList<>();
    private GaldrStandin galdr;
    private GaldrClient client;

    @Before
    public void connect() throws Exception {
        galdr = new GaldrStandin();
        galdr.start();
        client = new GaldrClient(new ConnectionConfiguration("localhost", galdr.getPort(), true,
                Ballyhoo.PROTOCOL, Ballyhoo.GALDR_API_VERSION, "api-key"));
        // Answering TRUE means the delegate accepts every refresh, so any false reply the server
        // sees must come from the client itself.
        client.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GaldrClientDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("clientUserRefresh")) {
                        userRefreshes.add(args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
    }

    @After
    public void disconnect() {
        client.stop();
        galdr.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userGetInfoIsAnsweredAsAnAccount() throws Exception {
        // issueToken takes a lifetime in milliseconds, so this token is valid for a minute and the
        // server answers with its user.
        Object account = await(client.userGetInfo(galdr.issueToken(60_000)));

        assertTrue(String.valueOf(account), account instanceof Account);
        assertEquals(42, ((Account) account).getId());
        assertEquals("Ada Lovelace", ((Account) account).getName());
        assertEquals("ada@example.com", ((Account) account).getEmail());
    }

    @Test
    public void aServerFaultReachesTheCallerWithItsCodeAndMessage() throws Exception {
        // A lifetime of 0 gives a token that is already expired, so the call settles with the
        // server's EXPIRED_TOKEN fault as its outcome.
        Object error = await(client.userGetInfo(galdr.issueToken(0)));

        assertTrue(String.valueOf(error), error instanceof BallyhooException);
        assertEquals(GaldrStandin.EXPIRED_TOKEN, ((BallyhooException) error).getErrorCode());
        assertEquals("Token expired", ((BallyhooException) error).getMessage());
        assertTrue(BallyhooExceptionDB.isAuthTokenExpiredException((Throwable) error));
        assertEquals(R.string.EXPIRED_TOKEN_1003, BallyhooExceptionDB.getDescription((Throwable) error));
        assertEquals("Your sign-in has expired. Please sign in again.",
                RuntimeEnvironment.getApplication().getString(BallyhooExceptionDB.getDescription((Throwable) error)));
    }

    @Test
    public void aServerPushReachesTheRemoteMethodAndItsReplyTheServer() throws Exception {
        // With the user id set to 42, only a user_refresh push naming "42" is passed on to the
        // delegate.
        client.setUserId(42);
        // This call has the client connect to the server before any push is sent.
        await(client.userGetInfo(galdr.issueToken(60_000)));

        // The push for "42" reaches the delegate, whose TRUE becomes the reply. The push for "7"
        // never reaches it, since userRefreshes stays ["42"], and the server gets false.
        assertEquals(true, await(galdr.push("user_refresh", "42")));
        assertEquals(List.of("42"), userRefreshes);
        assertEquals(false, await(galdr.push("user_refresh", "7")));

        BallyhooException unknown = null;
        try {
            // An unknown call name fails the push with an ExecutionException whose cause is a
            // BallyhooException with code 400.
            await(galdr.push("no_such_call"));
        } catch (java.util.concurrent.ExecutionException e) {
            unknown = (BallyhooException) e.getCause();
        }
        assertEquals(400, unknown.getErrorCode());
    }

    @Test
    public void aDroppedConnectionIsReestablishedAndTheUnansweredRequestResent() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Replaces the server's user_get_info handler: the first request drops its session before
        // answering, and the second answers with the server's user.
        galdr.server.handle("user_get_info", (session, request) -> {
            if (calls.incrementAndGet() == 1) {
                session.drop();
            }
            return galdr.user;
        });

        Object account = await(client.userGetInfo(galdr.issueToken(60_000)));

        assertTrue(String.valueOf(account), account instanceof Account);
        // Two handler calls and two sessions show that the client reconnected and sent the same
        // request again; the outcome is the second answer.
        assertEquals(2, calls.get());
        assertEquals(2, galdr.server.getSessions().size());
    }

    @Test
    public void aRequestWithoutAClientFails() throws Exception {
        // NullClient settles the call with an IllegalStateException as its outcome instead of
        // throwing.
        Object outcome = await(NullClient.getInstance().connPing());

        assertEquals("Client is null", ((IllegalStateException) outcome).getMessage());
    }
}
