package com.renvevex.libballyhooj.comm;

import android.os.Handler;
import android.os.Looper;

import com.renvevex.libballyhooj.Signal;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.deferred.RemoteCommand;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.ExceptionMarshaller;
import com.renvevex.libballyhooj.exceptions.SignalException;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * A class that represents the server side of an RPC connection. This
 * server listens for requests across an RPC channel and executes the
 * called procedures locally. The local procedures are methods within
 * this class, and their names are determined by converting the requested
 * procedure name to camel case and adding 'remote' to the beginning. For
 * instance, to run the procedure do_magic this class will invoke the
 * method remoteDoMagic internally. Any arguments will be passed as arguments
 * to this method, preceded by the request itself. If a local method returns
 * a deferred, its result or error is put on the message queue once it fires.
 */
public class Client implements RclMiddleMan.RequestCallback {
    /**
     * Passed as the timeout to RemoteCommand.build. TIMEOUT_SHORT is the default for
     * doRemoteMethod.
     */
    public static final int TIMEOUT_LONG = 100;
    public static final int TIMEOUT_SHORT = 10;
    public ConnectionConfiguration connectionConfiguration;

    /**
     * Must stay above mFnCommand and mRemoteCommand. Field initialisers run in order, so moving it
     * below would give them a null executor.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();
    public FnCommand mFnCommand = new FnCommand<>(mExecutor);
    public RclMiddleMan mRclMiddleMan;
    public RemoteCommand mRemoteCommand = new RemoteCommand(mExecutor);
    /**
     * Local remote methods are invoked through this handler, so they always run on the main
     * thread.
     */
    public Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Client(ConnectionConfiguration connectionConfiguration) {
        // RclMiddleMan gets this before connectionConfiguration is assigned. That field is still
        // null for anything it reads during its constructor.
        mRclMiddleMan = new RclMiddleMan(this, connectionConfiguration);
        this.connectionConfiguration = connectionConfiguration;
    }

    /**
     * Make the method name.
     *
     * @param url the url of the request
     * @return the method name
     */
    private String getRemoteMethodName(String url) {
        String[] urlTokens = url.split("_");
        String methodName = "remote";

        for (String urlToken : urlTokens) {
            // Skips empty tokens from doubled or leading underscores, so "do__magic" also maps to
            // remoteDoMagic.
            if (urlToken.length() > 0) {
                // The whole token is lowercased first, so "DO_MAGIC" and "do_magic" both give
                // remoteDoMagic.
                String lowerToken = urlToken.toLowerCase();
                lowerToken = lowerToken.substring(0, 1).toUpperCase() +
                    lowerToken.substring(1);
                methodName += lowerToken;
            }
        }

        return methodName;
    }

    /**
     * Add a result to the message queue.
     *
     * @param messageQueue blocking queue to put the object in
     * @param obj the object to add onto the end of the queue
     * @return always true; an interruption while putting is only logged
     */
    private static Object putResult(BlockingQueue messageQueue, Object obj) throws Exception {

        try {
            // If interrupted, the value is dropped and only a log entry remains.
            messageQueue.put(obj);
        } catch (InterruptedException e) {
            Timber.e(e, "catching interrupted exception");
        }
        return true;
    }

    /**
     * Add an error to the message queue. Exceptions are marshalled before
     * being put on the queue; other throwables are put as they are.
     *
     * @param messageQueue blocking queue to put the object in
     * @param obj the error to add onto the end of the queue
     * @return the given error; an interruption while putting is only logged
     */
    static Object putError(BlockingQueue messageQueue, Throwable obj) throws Exception {

        try {
            if (obj instanceof Exception) {
                messageQueue.put(ExceptionMarshaller.dump((Exception) obj));
            } else {
                messageQueue.put(obj);
            }
        } catch (InterruptedException e) {
            Timber.e(e, "catching interrupted exception");
        }

        return obj;
    }

    /**
     * Always allows connecting, with no state checked.
     */
    @Override
    public boolean canConnect() {
        return true;
    }

    /**
     * Close the rcl, in a background thread when called from the main thread.
     */
    public void closeRcl(RclMiddleMan rcl) {
        if (rcl != null) {
            try {
                RclMiddleMan rclMiddleMan = rcl;
                Looper mainLooper = Looper.getMainLooper();
                // Off the main thread, or when there is no main looper, the rcl is closed
                // directly. On the main thread the close is handed to a Timer thread with zero
                // delay, so the main thread never waits on it.
                if (mainLooper == null || mainLooper.getThread() != Thread.currentThread()) {
                    rclMiddleMan.closeRcl();
                } else {
                    Timber.d("Close the rcl in a background thread: %s", rcl);

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                rclMiddleMan.closeRcl();
                            } catch (Exception e) {
                                Timber.w(e, "Failed to close the rcl: %s", rcl);
                            }
                        }
                    }, 0);

                }
            } catch (Exception e) {
                Timber.w(e, "Failed to close the rcl: %s", rcl);
            }
        }
    }

    /**
     * Uses TIMEOUT_SHORT and the default error message.
     */
    public Deferred doRemoteMethod(Request request) {
        return doRemoteMethod(request, Integer.valueOf(TIMEOUT_SHORT), "Error happened in doRemoteMethod");
    }

    /**
     * Wrapper for the RemoteCommand with the given timeout and a default error message.
     *
     * @param timeout the timeout passed to the remote command
     */
    public Deferred doRemoteMethod(Request request, Integer timeout) {
        return doRemoteMethod(request, timeout, "Error happened in doRemoteMethod");
    }

    public Deferred doRemoteMethod(Request request, Integer timeout, String message) {
        Deferred d = mRemoteCommand.build(mRclMiddleMan, request, timeout);
        // The default errback logs the error and returns it unchanged.
        d.addErrback(getDefaultErrback(message));
        return d;
    }

    public Deferred doRemoteMethod(Request request, String message) {
        return doRemoteMethod(request, Integer.valueOf(TIMEOUT_SHORT), message);
    }

    public Errback getDefaultErrback(final String message) {
        return e -> {
            Timber.e(e, message);
            // The error code is logged only for BallyhooException. Other errors get just the
            // message and the stack trace.
            if (e instanceof BallyhooException) {
                Timber.e("error code: %s", ((BallyhooException) e).getErrorCode());
            }
            return e;
        };
    }

    @Override
    public void onConnectedToServer() {
    }

    @Override
    public void onConnectingToServer() {

    }

    @Override
    public void onProtocolError(String errorString) {

    }

    /**
     * Invokes the local method for the request on the main thread and puts
     * its result, or the error it raised, on the message queue.
     */
    @Override
    public void processRequest(final Request request, final BlockingQueue<Object> messageQueue) {
        String localMethodName = getRemoteMethodName(request.getUrl());

        Object[] unpackedArgs = request.getArgs();
        // Add request as the first parameter
        Object[] args = new Object[unpackedArgs.length + 1];
        // The request always goes first, so every remote method takes the Request as its first
        // parameter. For example, args [a, b] become [request, a, b], of length 3.
        args[0] = request;
        System.arraycopy(unpackedArgs, 0, args, 1, unpackedArgs.length);

        Timber.d("Trying to call local function : " + localMethodName + " with args " +
            Arrays.toString(args) + " (" + args.length + ")");

        try {
            // Built on the calling thread. A SignalException here is answered with a marshalled
            // BallyhooException(400) rather than a result.
            final Signal signal = new Signal(this, localMethodName, args);
            // The invocation itself runs later on the main looper, so processRequest returns
            // before the queue receives the answer.
            mMainHandler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      try {
                                          Object value = signal.invoke();
                                          // A Deferred is not queued itself. Its eventual result
                                          // or error is queued once it fires.
                                          if (value instanceof Deferred) {
                                              Deferred d = (Deferred) value;
                                              Callback<Object> callback = result -> {
                                                  // callback called when no errors are thrown
                                                  return putResult(messageQueue, result);
                                              };

                                              d.addBlocks(callback, err -> {
                                                  // errback called when an error is thrown
                                                  return putError(messageQueue, err);
                                              });

                                          } else {
                                              try {
                                                  messageQueue.put(value);
                                              } catch (InterruptedException e) {
                                                  Timber.e(e, "catching interrupted exception");
                                              }
                                          }
                                      } catch (BallyhooException e) {
                                          Timber.e(e, "catching exception");
                                          try {
                                              messageQueue.put(ExceptionMarshaller.dump(e));
                                          } catch (InterruptedException ie) {
                                              Timber.e(ie, "catching interrupted exception");
                                          }
                                      } catch (Exception e) {
                                          // Other exceptions are queued as the raw object. The
                                          // Deferred path instead marshals every Exception through
                                          // putError.
                                          Timber.e(e, "catching exception");
                                          try {
                                              messageQueue.put(e);
                                          } catch (InterruptedException ie) {
                                              Timber.e(ie, "catching interrupted exception");
                                          }
                                      }

                                  }
                              }

            );

        } catch (SignalException e) {
            Timber.e(e, "catching signal exception");
            try {
                messageQueue.put(ExceptionMarshaller.dump(new BallyhooException(400)));
            } catch (InterruptedException ie) {
                Timber.e(ie, "catching interrupted exception");
            }
        }

    }

    /**
     * The throw happens inside the block given to runBlock, so the caller gets back a Deferred
     * instead of an exception.
     */
    public Deferred raiseError(final Exception e) {
        return runBlock(() -> {
            throw e;
        });
    }

    /**
     * Runs the given block through mFnCommand.
     */
    public Deferred runBlock(BasicBlock block) {
        return mFnCommand.execute(block);
    }

    public void stop() {
        // The rcl is closed before shutdown. Afterwards the executor shared by both commands
        // accepts no new tasks, while already-submitted ones may still finish.
        closeRcl(mRclMiddleMan);
        mExecutor.shutdown();
    }
}
