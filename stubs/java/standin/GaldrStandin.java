// Stand-in of the product's Galdr (account) server on a BallyhooServer: serves the calls of call
// set-up from one in-memory user and its tokens, and pushes calls to the connected client.
package standin;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GaldrStandin {
    public static final int INVALID_TOKEN = 1042;
    public static final int EXPIRED_TOKEN = 1003;

    public final BallyhooServer server;
    /** The user, as user_get_info answers it (the account struct). */
    public final HashMap<String, Object> user = new HashMap<>();
    /** The user's auth tokens and when each expires (ms since the epoch). */
    public final Map<String, Long> authTokens = new ConcurrentHashMap<>();
    public volatile String refreshToken = UUID.randomUUID().toString();
    /** What diagnostic_analytics received, in order. */
    public final List<Map<?, ?>> analytics = new CopyOnWriteArrayList<>();

    public GaldrStandin(boolean tls) {
        user.put("id", 42);
        user.put("name", "Ada Lovelace");
        user.put("username", "ada");
        user.put("email", "ada@example.com");
        user.put("status", "");
        user.put("license", "expert");
        user.put("is_expert", true);
        user.put("avatar", new HashMap<>(Map.of("is_default", true, "url", "")));
        user.put("oauth2", new HashMap<>());
        server = new BallyhooServer(Ballyhoo.GALDR_API_VERSION, tls)
                .handle("user_get_info", this::userGetInfo)
                .handle("user_refresh_token", this::userRefreshToken)
                .handle("diagnostic_analytics", this::diagnosticAnalytics);
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public int getPort() {
        return server.getPort();
    }

    /** A new auth token of the user, valid for lifetimeMs (0 or less: already expired). */
    public String issueToken(long lifetimeMs) {
        String token = UUID.randomUUID().toString();
        authTokens.put(token, System.currentTimeMillis() + lifetimeMs);
        return token;
    }

    /** Pushes a call to the client that connected last. */
    public CompletableFuture<Object> push(String method, Object... args) throws InterruptedException {
        return server.awaitSession(1, ServerSession.PUSH_TIMEOUT_MS).call(method, args);
    }

    /** Fails unless token is a live auth token of the user. */
    public void checkToken(Object token) throws BallyhooException {
        Long expiresAt = authTokens.get(String.valueOf(token));
        if (expiresAt == null) {
            throw new BallyhooException(INVALID_TOKEN, "Invalid token");
        }
        if (expiresAt <= System.currentTimeMillis()) {
            throw new BallyhooException(EXPIRED_TOKEN, "Token expired");
        }
    }

    private Object userGetInfo(ServerSession session, Request request) throws BallyhooException {
        checkToken(request.getArgs()[0]);
        return user;
    }

    /** (auth token, refresh token) -> [new auth token, new refresh token] */
    private Object userRefreshToken(ServerSession session, Request request) throws BallyhooException {
        Object[] args = request.getArgs();
        if (!authTokens.containsKey(String.valueOf(args[0])) || !refreshToken.equals(args[1])) {
            throw new BallyhooException(INVALID_TOKEN, "Invalid token");
        }
        authTokens.remove(String.valueOf(args[0]));
        refreshToken = UUID.randomUUID().toString();
        return new Object[] {issueToken(60 * 60 * 1000), refreshToken};
    }

    private Object diagnosticAnalytics(ServerSession session, Request request) throws BallyhooException {
        checkToken(request.getArgs()[0]);
        analytics.add((Map<?, ?>) request.getArgs()[1]);
        return true;
    }
}
