/*
 * Applies the same check to three peers: CallClientImpl set as HLClient's delegate,
 * DeferredCallBack given to a call promise's fail, and UmaActivity created through Robolectric.
 * Each call that reaches a peer's native method fails with UnsatisfiedLinkError, and the message
 * names the native that was reached.
 */
package mono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renvevex.lime.hlsdk.client.HLClient;

import evlador.CallClientImpl;
import evlador.DeferredCallBack;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import weltevan.UmaActivity;

/**
 * M1: the managed app's Java peers register with the Mono runtime, activate their managed type and
 * forward the callbacks they get to their natives, which only the runtime binds (so here each
 * forwarded call ends in UnsatisfiedLinkError naming its native).
 */
@RunWith(RobolectricTestRunner.class)
public class MonoWrappersTest {

    /**
     * The message doubles as the assertion's failure text, so a mismatch shows which native was
     * actually reached.
     */
    private static void assertForwardsTo(String nativeMethod, Throwable error) {
        assertTrue(error.getMessage(), error.getMessage().contains(nativeMethod));
    }

    @Test
    public void callClientImplHearsTheSdksCallbacksAsItsDelegate() {
        CallClientImpl client = new CallClientImpl();
        HLClient.getInstance().setHLClientDelegate(client);

        assertEquals("TorvaTor.SDK.Android.CallClientImpl, HLSDK.Android",
                Runtime.registrationOf(CallClientImpl.class).managedType);
        // The no-argument constructor records an empty signature.
        assertEquals("", TypeManager.activationOf(client).signature);
        assertForwardsTo("n_onInviteThirdParticipant", assertThrows(UnsatisfiedLinkError.class,
                () -> HLClient.getInstance().delegateImpl.onInviteThirdParticipant()));
    }

    @Test
    public void deferredCallBackHearsACallPromisesFailure() {
        DeferredCallBack callBack = new DeferredCallBack();

        assertEquals("TorvaTor.SDK.Android.DeferredCallBack, HLSDK.Android",
                TypeManager.activationOf(callBack).managedType);
        // Passing callBack to fail on the promise from stopCurrentCall reaches n_onFail during
        // that same call.
        assertForwardsTo("n_onFail", assertThrows(UnsatisfiedLinkError.class,
                () -> HLClient.getInstance().stopCurrentCall().fail(callBack)));
    }

    @Test
    public void umaActivityHandsItsCreationToTheManagedActivity() {
        // Creating the activity runs onCreate, which forwards to n_onCreate and throws; the
        // registration is checked only afterwards.
        assertForwardsTo("n_onCreate", assertThrows(UnsatisfiedLinkError.class,
                () -> Robolectric.buildActivity(UmaActivity.class).create()));
        assertEquals("Ifs.Uma.UI.Controls.UmaActivity, Ifs.Uma.UI.Android",
                Runtime.registrationOf(UmaActivity.class).managedType);
    }
}
