/*
 * Sends a Request through RclMiddleMan on the executor and resolves a Deferred with the Response
 * that comes back within the timeout, or rejects it otherwise.
 */
package com.renvevex.libballyhooj.deferred;

import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class RemoteCommand extends Command<Response<?>> {
    public RemoteCommand(ExecutorService service) {
        super(service);
    }

    private static Response awaitResponse(RclMiddleMan middleman, Request request, Integer timeout) throws Exception {
        // The same timeout goes to sendRequest and bounds the poll in seconds; null from poll
        // means nothing arrived in time, and a Throwable reply is rethrown as the failure.
        Object object = middleman.sendRequest(request, timeout).poll(timeout, TimeUnit.SECONDS);
        if (object instanceof Throwable) {
            throw ((Exception) object);
        }
        if (object == null) {
            throw new Exception("Timed out of sent request");
        }
        return ((Response) object);
    }

    public Deferred build(RclMiddleMan middleman, Request request, Integer timeout) {
      return submit(() -> awaitResponse(middleman, request, timeout));
    }
}
