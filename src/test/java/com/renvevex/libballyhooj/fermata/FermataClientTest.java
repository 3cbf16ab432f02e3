package com.renvevex.libballyhooj.fermata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.deferred.Deferred;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import standin.FermataStandin;

/** P4: permissions of a token from the Fermata stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class FermataClientTest {

    @Test
    public void getUserPermissionsReturnsTheTokensPermissions() throws Exception {
        FermataStandin fermata = new FermataStandin();
        fermata.permissions.put("tok en", List.of("call.record", "doc.share"));
        fermata.start();
        try {
            FermataClient client = new FermataClient();
            client.setHost(fermata.getUrl());
            client.setApiKey("api-key");
            CompletableFuture<Object> outcome = new CompletableFuture<>();
            Deferred permissions = client.getUserPermissions("tok en");
            permissions.addBlocks(value -> {
                outcome.complete(value);
                return null;
            }, error -> {
                outcome.complete(error);
                return error;
            });
            long deadline = System.currentTimeMillis() + 20_000;
            while (!outcome.isDone() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            assertTrue(outcome.isDone());
            assertEquals(List.of("call.record", "doc.share"), outcome.get());
        } finally {
            fermata.stop();
        }
    }
}
