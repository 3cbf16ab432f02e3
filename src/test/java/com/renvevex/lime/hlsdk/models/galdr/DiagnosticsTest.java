/*
 * Runs a call through CallUnderWay's harness and checks two Galdr paths. One is the analytics the
 * SDK sends during the call. The other is the log-request push, which the SDK answers by uploading
 * LogArchiver's archive to a handler registered on the server.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import static org.junit.Assert.assertEquals;

import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.LogArchiverTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** C8: the call's analytics reach Galdr, and a request for the logs is answered with them. */
public class DiagnosticsTest extends CallUnderWay {

    private Map<?, ?> analytics(String type) {
        // Returns the first recorded analytics entry of that Type, or null while none has arrived.
        return galdr.analytics.stream().filter(entry -> type.equals(entry.get("Type"))).findFirst().orElse(null);
    }

    @Test
    public void theCallsAnalyticsReachGaldrAndAskedForTheLogsTheSdkUploadsTheirArchive() throws Exception {
        // The handler may run off the test thread, so the list is copy-on-write. Each upload keeps
        // the request's arguments and the bytes of its first stream.
        List<Object[]> uploads = new CopyOnWriteArrayList<>();
        galdr.server.handle("diagnostic_upload_log_file", (connection, request) ->
                uploads.add(new Object[] {request.getArgs(), request.getStreams()[0].readAllBytes()}));
        // Written before the call, so the file exists when the archive is built.
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "hlsdk-1.log").toPath(), "joined".getBytes(StandardCharsets.UTF_8));
        settle(startCall());
        await(() -> analytics("call.entered") != null && analytics("user.log") != null, "the call's analytics");
        assertEquals(session.callId, analytics("call.entered").get("SessionId"));
        assertEquals("mobile", analytics("user.log").get("Source"));
        // as a signed-in user leaves it (C7's login): logs are sent only after the disclaimer check
        HLClient.getInstance().getHLGaldrClient().getAuthenticationManager()
                .setAuthenticationStatus(AuthenticationStatus.PASSED_DISCLAIMER_CHECK);

        // The push itself resolves to true; the upload follows asynchronously, hence the second
        // wait.
        assertEquals(true, await(galdr.push("diagnostic_get_logs", "ticket-7")));
        await(() -> !uploads.isEmpty(), "the upload");

        Object[] args = (Object[]) uploads.get(0)[0];
        // Upload arguments are the user's token, the device id, then the ticket sent in the push
        // above.
        assertEquals(List.of(userToken, "device-ada", "ticket-7"), List.of(args));
        assertEquals(Map.of("logs/hlsdk-1.log", "joined"), LogArchiverTest.entries((byte[]) uploads.get(0)[1]));
    }
}
