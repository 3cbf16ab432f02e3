/*
 * Checks that FermataClient, pointed at a FermataStandin's URL, returns the permission list the
 * server holds for a token. The server is stopped in finally even when the assertion fails.
 */
package com.renvevex.libballyhooj.fermata;

import static com.renvevex.lime.hlsdk.CallUnderWay.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.FermataStandin;

/** P4: permissions of a token from the Fermata stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class FermataClientTest {

    @Test
    public void getUserPermissionsReturnsTheTokensPermissions() throws Exception {
        FermataStandin fermata = new FermataStandin();
        // The token contains a space, so the list is found only if the token reaches the server
        // unchanged.
        fermata.permissions.put("tok en", List.of("call.record", "doc.share"));
        fermata.start();
        try {
            FermataClient client = new FermataClient();
            client.setHost(fermata.getUrl());
            client.setApiKey("api-key");

            assertEquals(List.of("call.record", "doc.share"), await(client.getUserPermissions("tok en")));
        } finally {
            fermata.stop();
        }
    }
}
