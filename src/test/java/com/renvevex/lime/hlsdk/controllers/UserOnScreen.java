package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * A call under way driven as its user drives the screen: taps on the action bar and its popout
 * menus, strokes on the input frame, time passing for the screen's animations and timers. Bob can
 * be a {@link Peer} with a GSS connection of his own, so that he acts and observes.
 */
public abstract class UserOnScreen extends CallUnderWay {
    protected InCallActivity screenActivity;
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    /** A participant on its own GssClient; its delegate's calls are kept (method name, then args). */
    protected class Peer {
        public final List<Object[]> events = new CopyOnWriteArrayList<>();
        public final GssClient client = new GssClient(new ConnectionConfiguration("localhost", gss.getPort(), true,
                Ballyhoo.PROTOCOL, Ballyhoo.GSS_API_VERSION, "api-key"));
        public final Access access;

        Peer(String name) throws Exception {
            client.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {GssClientDelegate.class}, (proxy, method, args) -> {
                        events.add(new Object[] {method.getName(), args});
                        return method.getReturnType() == void.class ? null : Boolean.TRUE;
                    }));
            peers.add(this);
            access = (Access) result(client.authenticate(session.token, "token-" + name, "device-" + name));
            result(client.join(access.getToken(), name, new Integer[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, "",
                    new HashMap<>(), "", "", ""));
        }

        public String id() {
            return access.getParticipantId();
        }

        public Object update(String path, StateOperation operation, Object... args) throws Exception {
            return result(client.updateState(access.getToken(), new GssStateCommand(path, operation, List.of(args))));
        }

        /** Waits for the delegate's next call of that name and takes it. */
        public Object[] next(String name) throws Exception {
            Object[][] found = new Object[1][];
            await(() -> {
                for (Object[] event : events) {
                    if (event[0].equals(name)) {
                        events.remove(event);
                        found[0] = (Object[]) event[1];
                        return true;
                    }
                }
                return false;
            }, name);
            return found[0];
        }
    }

    /** The app's own file provider, which the system would start from the manifest; it keeps no earlier test's folders. */
    @Before
    public void startFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".hl.fileprovider";
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    @After
    public void stopPeers() {
        for (Peer peer : peers) {
            peer.client.stop();
        }
    }

    /** The deferred's result; its failure fails the test. */
    protected static Object result(Deferred deferred) throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        deferred.addBlocks(value -> outcome.complete(value), error -> outcome.completeExceptionally(error));
        await(outcome::isDone, "the reply");
        return outcome.get();
    }

    /** The call started and its screen open, with Bob joined on a connection of his own. */
    protected Peer callWithBob() throws Exception {
        settle(startCall());
        screenActivity = openInCallScreen();
        Peer bob = new Peer("Bob");
        await(() -> HLGssVideoManager.getInstance().getParticipantFromId(bob.id()) != null, "Bob joining");
        pass(1000);
        return bob;
    }

    protected InCallActivity screen() throws Exception {
        screenActivity = callUnderWay();
        pass(1000);
        return screenActivity;
    }

    /** Lets time pass on the screen (its animations, delayed posts) and for the replies from loopback. */
    protected static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    protected void tap(int viewId) throws InterruptedException {
        View view = screenActivity.findViewById(viewId);
        assertNotNull(view);
        assertTrue(view.performClick());
        pass(300);
    }

    /** Opens the action bar item's popout menu and taps its entry. */
    protected void choose(int actionBarItem, int entryViewId) throws InterruptedException {
        tap(actionBarItem);
        tapEntry(entryViewId);
    }

    /** Taps an entry of the popout menu on screen. */
    protected void tapEntry(int entryViewId) throws InterruptedException {
        View entry = screenActivity.findViewById(R.id.popout_menu_view_group).findViewById(entryViewId);
        assertNotNull("no such entry in the menu", entry);
        entry.performClick();
        pass(300);
    }

    protected boolean inMenu(int actionBarItem, int entryViewId) throws InterruptedException {
        tap(actionBarItem);
        boolean shown = screenActivity.findViewById(R.id.popout_menu_view_group).findViewById(entryViewId) != null;
        tap(actionBarItem);
        return shown;
    }

    /** One finger drawn across the input frame, a point every 350 ms: slowly enough to draw rather than tap. */
    protected void stroke(float... xy) throws InterruptedException {
        View input = screenActivity.findViewById(R.id.input_frame);
        long down = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            input.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    xy[i], xy[i + 1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        input.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        pass(1000);
    }

    protected Map<String, Object> stateOf(String... path) {
        Object node = session.getState();
        for (String key : path) {
            node = ((Map<?, ?>) node).get(key);
        }
        return (Map<String, Object>) node;
    }

    protected String adaId() {
        return HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId();
    }
}
