// Stand-in of the product's Galdr (account and directory) server on a BallyhooServer: an in-memory
// store of logins and their accounts (one a workspace), tokens, contacts, favourites, contact
// requests, an enterprise directory, sessions with their video requests, call records and links.
// It answers the Galdr client's calls from that store and pushes to the connections of the other
// users what each call changes for them.
package standin;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB.*;
import static standin.BallyhooServer.map;

public class GaldrStandin {
    public static final int AUTHENTICATION_FAILED = BallyhooExceptionDB.AUTHENTICATION_FAILED.getCode();
    public static final int EXPIRED_TOKEN = BallyhooExceptionDB.EXPIRED_TOKEN.getCode();
    public static final int INVALID_TOKEN = BallyhooExceptionDB.INVALID_TOKEN.getCode();
    /** The password of every seeded login. */
    public static final String PASSWORD = "secret";
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final String LOGIN = "login";

    /** Someone who signs in with an email (or username) and password; each account a workspace. */
    static final class Login {
        String password;
        final List<Account> accounts = new ArrayList<>();
    }

    static final class Account {
        /** The account struct, as user_get_info answers it. */
        final HashMap<String, Object> info = new HashMap<>();
        final Login login;
        final String workspace;
        final Enterprise enterprise;
        final String contactToken = UUID.randomUUID().toString();
        final Set<Account> contacts = new LinkedHashSet<>();
        final Set<Account> favorites = new LinkedHashSet<>();
        final List<String> permissions;

        Account(Login login, Object id, String name, String username, String workspace, Enterprise enterprise,
                String... permissions) {
            this.login = login;
            this.workspace = workspace;
            this.enterprise = enterprise;
            this.permissions = Arrays.asList(permissions);
            info.put("id", id);
            info.put("name", name);
            info.put("username", username);
            info.put("email", username.isEmpty() ? "" : username + "@example.com");
            for (String field : new String[] {"phone", "title", "location", "status"}) {
                info.put(field, "");
            }
            info.put("license", enterprise != null ? "team" : "expert");
            info.put("is_expert", true);
            info.put("avatar", map("is_default", true, "url", ""));
            info.put("oauth2", new HashMap<>());
        }

        String uid() {
            return String.valueOf(info.get("id"));
        }

        String name() {
            return (String) info.get("name");
        }
    }

    static final class Enterprise {
        final HashMap<String, Object> info = new HashMap<>();

        Enterprise(int id, String name) {
            info.put("id", id);
            info.put("name", name);
            info.put("token", UUID.randomUUID().toString());
            info.put("disclaimer_enabled", false);
            info.put("branding", map("enabled", false, "product_name", name,
                    "accent_color", "#3366CC", "big_logo_url", "", "default_avatar_url", ""));
        }
    }

    static final class Token {
        final Account account;
        final long expiresAt;

        Token(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    static final class ContactRequest {
        final int id;
        final Account from;
        final Account to;
        final Date sentAt = new Date();

        ContactRequest(int id, Account from, Account to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    static final class Session {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final String gssToken = UUID.randomUUID().toString();
        final List<Account> users;
        final Map<String, CallRecord> requests = new HashMap<>();
        Date updatedAt = new Date();
        CallRecord activeCall;

        Session(List<Account> users) {
            this.users = users;
        }
    }

    static final class CallRecord {
        final String id = UUID.randomUUID().toString();
        final Account caller;
        final Account callee;
        final Date start = new Date();
        int duration;
        String reason = "no answer";
        boolean successful;
        final List<String> tags = new ArrayList<>();
        final List<HashMap<String, Object>> comments = new ArrayList<>();

        CallRecord(Account caller, Account callee) {
            this.caller = caller;
            this.callee = callee;
        }
    }

    static final class Link {
        final String id = UUID.randomUUID().toString().substring(0, 8);
        final String url;
        final Account creator;
        final int workflow;
        final Session session;

        Link(String base, Account creator, int workflow, Session session) {
            this.url = base.replaceAll("/+$", "") + "/" + id;
            this.creator = creator;
            this.workflow = workflow;
            this.session = session;
        }
    }

    public final BallyhooServer server;
    /** The first account (id 42, Ada Lovelace of the enterprise Acme), as user_get_info answers it. */
    public final HashMap<String, Object> user;
    /** What diagnostic_analytics received, in order. */
    public final List<Map<?, ?>> analytics = new CopyOnWriteArrayList<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Enterprise> enterprises = new ArrayList<>();
    private final Map<String, Token> authTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final List<ContactRequest> contactRequests = new ArrayList<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, CallRecord> calls = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final byte[] linkKey = new byte[32];
    private int nextId = 1;

    /**
     * Seeds the logins ada, charles and grace (@example.com, password PASSWORD). Ada has two
     * workspaces: Acme (account 42, enterprise Acme) and Personal (account 52); Charles (43) and
     * Grace (44) are in Acme. Ada and Charles are contacts.
     */
    public GaldrStandin() {
        new SecureRandom().nextBytes(linkKey);
        Enterprise acme = new Enterprise(7, "Acme");
        enterprises.add(acme);
        Login ada = login();
        String[] permissions = {"screen_capture", "manage_contacts", "directory", "one_time_use_links",
                "add_tag_and_note"};
        Account ada42 = addAccount(new Account(ada, 42, "Ada Lovelace", "ada", "Acme", acme, permissions));
        addAccount(new Account(ada, 52, "Ada Lovelace", "ada.personal", "Personal", null, permissions));
        Account charles = addAccount(new Account(login(), 43, "Charles Babbage", "charles", "Acme", acme,
                permissions));
        addAccount(new Account(login(), 44, "Grace Hopper", "grace", "Acme", acme, permissions));
        ada42.contacts.add(charles);
        charles.contacts.add(ada42);
        user = ada42.info;

        server = new BallyhooServer(Ballyhoo.GALDR_API_VERSION);
        on("user_authenticate", this::userAuthenticate);
        on("anonymous_authenticate", this::anonymousAuthenticate);
        on("user_refresh_token", this::refreshToken);
        on("user_exchange_token", this::refreshToken);
        on("conn_register", (s, args) -> auth(s, args[0]) != null);
        on("conn_unregister", (s, args) -> auth(s, args[0]) != null && s.attributes.remove(LOGIN) != null);
        on("diagnostic_analytics", (s, args) -> auth(s, args[0]) != null && analytics.add((Map<?, ?>) args[1]));
        on("user_get_info", (s, args) -> auth(s, args[0]).info);
        for (String field : new String[] {"name", "username", "email", "phone", "title", "location", "status"}) {
            on("user_set_" + field, (s, args) -> setField(s, auth(s, args[0]), field, (String) args[1]));
        }
        on("user_set_password", this::setPassword);
        on("user_get_permissions", (s, args) -> auth(s, args[0]).permissions.toArray());
        on("user_get_workspaces", (s, args) -> auth(s, args[0]).login.accounts.stream()
                .map(a -> map("id", a.info.get("id"), "name", a.workspace)).toArray());
        on("workspace_switch", this::workspaceSwitch);
        on("user_get_enterprises", (s, args) -> Stream.ofNullable(auth(s, args[0]).enterprise)
                .map(e -> map("id", e.info.get("id"), "name", e.info.get("name"), "token", e.info.get("token")))
                .toArray());
        on("enterprise_get_info", (s, args) -> enterprise(args[0]).info);
        on("user_search_contacts", (s, args) -> page(auth(s, args[0]), auth(s, args[0]).contacts, args));
        on("user_search_favorites", (s, args) -> page(auth(s, args[0]), auth(s, args[0]).favorites, args));
        on("user_search_all_contacts", (s, args) -> page(auth(s, args[0]), allContacts(auth(s, args[0])), args));
        on("user_search_team", (s, args) -> page(auth(s, args[0]), directory(auth(s, args[0]).enterprise), args));
        on("enterprise_search_users", this::enterpriseSearchUsers);
        on("search_user", this::searchUser);
        on("user_get_contact", (s, args) -> contact(auth(s, args[0]), account(args[1])));
        on("contact_favorite", (s, args) -> favorite(s, auth(s, args[0]), account(args[1]), true));
        on("contact_unfavorite", (s, args) -> favorite(s, auth(s, args[0]), account(args[1]), false));
        on("contact_delete", this::contactDelete);
        on("contact_send_invite", (s, args) -> auth(s, args[0]).contacts.contains(account(args[1])));
        on("contact_request_create", this::contactRequestCreate);
        on("contact_request_get", this::contactRequestGet);
        on("contact_request_update", this::contactRequestUpdate);
        on("session_create", this::sessionCreate);
        on("session_create_with_contact", (s, args) -> sessionWith(s, auth(s, args[0]), List.of(account(args[1]))));
        on("session_get_recent", (s, args) -> sessionsOf(auth(s, args[0])).map(this::sessionInfo).toArray());
        on("session_get_by_id", (s, args) -> auth(s, args[0]) != null ? sessionInfo(session(args[1])) : null);
        on("session_get_session_auth", (s, args) -> map("gss_info", gssInfo(session(args[0]))));
        on("session_leave", this::sessionLeave);
        on("session_send_video_request", this::sendVideoRequest);
        on("session_accept_video_request", (s, args) -> answerVideoRequest(s, args, "accepted"));
        on("session_decline_video_request", (s, args) -> answerVideoRequest(s, args, "declined"));
        on("session_cancel_video_request", (s, args) -> answerVideoRequest(s, args, "canceled"));
        on("session_get_recent_calls", this::recentCalls);
        on("call_get_tags", (s, args) -> call(s, args).tags.toArray());
        on("call_set_tags", (s, args) -> setTags(call(s, args), args[2], true));
        on("call_add_tags", (s, args) -> setTags(call(s, args), args[2], false));
        on("call_add_comment", this::addComment);
        on("call_get_comments", (s, args) -> call(s, args).comments.toArray());
        on("call_set_rating", (s, args) -> call(s, args) != null);
        on("link_create", this::linkCreate);
        on("link_get_info", this::linkGetInfo);
        on("link_send", this::linkSend);
    }

    /** Answers one call; runs under the store's lock. */
    private interface Call {
        Object answer(ServerSession session, Object[] args) throws Exception;
    }

    private void on(String wireName, Call call) {
        server.handle(wireName, (session, request) -> {
            synchronized (this) {
                return call.answer(session, request.getArgs());
            }
        });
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

    /** A new auth token of account 42, valid for lifetimeMs (0 or less: already expired). */
    public synchronized String issueToken(long lifetimeMs) {
        return issue(accounts.get("42"), lifetimeMs);
    }

    /** Lets an auth token expire now, as time would. */
    public synchronized void expireToken(String token) {
        authTokens.computeIfPresent(token, (key, live) -> new Token(live.account, 0));
    }

    /** An account's struct, as user_get_info answers it. */
    public synchronized Map<String, Object> account(int id) {
        return accounts.get(String.valueOf(id)).info;
    }

    /** Pushes a call to the client that connected last. */
    public CompletableFuture<Object> push(String method, Object... args) throws InterruptedException {
        return server.awaitSession(ServerSession.PUSH_TIMEOUT_MS).call(method, args);
    }

    private Login login() {
        Login login = new Login();
        login.password = PASSWORD;
        return login;
    }

    private Account addAccount(Account account) {
        account.login.accounts.add(account);
        accounts.put(account.uid(), account);
        return account;
    }

    private String issue(Account account, long lifetimeMs) {
        String token = UUID.randomUUID().toString();
        authTokens.put(token, new Token(account, System.currentTimeMillis() + lifetimeMs));
        return token;
    }

    /** [auth token, refresh token] of the account. */
    private Object[] issuePair(Account account) {
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, account);
        return new Object[] {issue(account, TOKEN_LIFETIME_MS), refresh};
    }

    /** The account of a live auth token; the connection then belongs to its login. */
    private Account auth(ServerSession session, Object token) throws BallyhooException {
        Token live = authTokens.get(String.valueOf(token));
        if (live == null) {
            throw new BallyhooException(INVALID_TOKEN, "Invalid token");
        }
        if (live.expiresAt <= System.currentTimeMillis()) {
            throw new BallyhooException(EXPIRED_TOKEN, "Token expired");
        }
        session.attributes.put(LOGIN, live.account.login);
        return live.account;
    }

    private Account account(Object id) throws BallyhooException {
        Account account = accounts.get(String.valueOf(id));
        if (account == null) {
            throw new BallyhooException(UNKNOWN_CONTACT.getCode(), "Unknown contact");
        }
        return account;
    }

    private Enterprise enterprise(Object token) throws BallyhooException {
        for (Enterprise enterprise : enterprises) {
            if (enterprise.info.get("token").equals(token)) {
                return enterprise;
            }
        }
        throw new BallyhooException(PERMISSION_DENIED.getCode(), "Unknown enterprise");
    }

    /** The account whose email, username, contact token or id this is. */
    private Account find(Object key) {
        for (Account account : accounts.values()) {
            if (Stream.of(account.info.get("email"), account.info.get("username"), account.contactToken, account.uid())
                    .anyMatch(value -> !"".equals(value) && String.valueOf(value).equalsIgnoreCase(String.valueOf(key)))) {
                return account;
            }
        }
        return null;
    }

    /** Sends a call to every connection of the account's login but one (null: to all of them). */
    private void push(Account to, ServerSession except, String method, Object... args) {
        for (ServerSession session : server.getSessions()) {
            if (session != except && session.attributes.get(LOGIN) == to.login) {
                session.call(method, args);
            }
        }
    }

    private Object userAuthenticate(ServerSession session, Object[] args) throws BallyhooException {
        Account account = find(args[1]);
        if (account == null || !String.valueOf(args[2]).equals(account.login.password)) {
            throw new BallyhooException(AUTHENTICATION_FAILED, "Wrong email or password");
        }
        session.attributes.put(LOGIN, account.login);
        return issuePair(account.login.accounts.get(0));
    }

    private Object anonymousAuthenticate(ServerSession session, Object[] args) {
        Account guest = addAccount(new Account(new Login(), "anon-" + nextId++, "Guest", "", "", null));
        session.attributes.put(LOGIN, guest.login);
        return issue(guest, TOKEN_LIFETIME_MS);
    }

    /** (auth token, refresh token) -> a new pair; a refresh token serves once. */
    private Object refreshToken(ServerSession session, Object[] args) throws BallyhooException {
        Account account = refreshTokens.remove(String.valueOf(args[1]));
        if (account == null) {
            throw new BallyhooException(INVALID_TOKEN, "Invalid token");
        }
        session.attributes.put(LOGIN, account.login);
        return issuePair(account);
    }

    private Object workspaceSwitch(ServerSession session, Object[] args) throws BallyhooException {
        for (Account workspace : auth(session, args[0]).login.accounts) {
            if (workspace.info.get("id").equals(args[1])) {
                return issuePair(workspace);
            }
        }
        throw new BallyhooException(PERMISSION_DENIED.getCode(), "Not a workspace of this user");
    }

    /** Stores a profile field and tells the user's other connections and the user's contacts. */
    private Object setField(ServerSession session, Account account, String field, String value)
            throws BallyhooException {
        Account holder = field.equals("username") || field.equals("email") ? find(value) : null;
        if (holder != null && holder != account) {
            throw field.equals("email") ? new BallyhooException(EMAIL_TAKEN.getCode(), "Email taken")
                    : new BallyhooException(USERNAME_TAKEN.getCode(), "Username taken");
        }
        account.info.put(field, value);
        push(account, session, "user_changed", account.info);
        for (Account contact : account.contacts) {
            push(contact, null, "contact_changed", contact.uid(), contact(contact, account));
        }
        return true;
    }

    private Object setPassword(ServerSession session, Object[] args) throws BallyhooException {
        Login login = auth(session, args[0]).login;
        if (!login.password.equals(args[1])) {
            throw new BallyhooException(INVALID_PASSWORD.getCode(), "Wrong password");
        }
        login.password = (String) args[2];
        return true;
    }

    /** The struct of a contact as the viewer sees it. */
    private HashMap<String, Object> contact(Account viewer, Account contact) {
        HashMap<String, Object> info = userInfo(contact);
        info.put("favorite", viewer.favorites.contains(contact));
        info.put("title", contact.info.get("title"));
        info.put("location", contact.info.get("location"));
        info.put("token", contact.contactToken);
        return info;
    }

    private HashMap<String, Object> userInfo(Account account) {
        HashMap<String, Object> info = new HashMap<>();
        for (String key : new String[] {"id", "name", "username", "avatar"}) {
            info.put(key, account.info.get(key));
        }
        return info;
    }

    private static boolean matches(Account account, Object query) {
        String needle = query == null ? "" : String.valueOf(query).toLowerCase(Locale.ROOT);
        return Stream.of("name", "username", "email")
                .anyMatch(key -> String.valueOf(account.info.get(key)).toLowerCase(Locale.ROOT).contains(needle));
    }

    private List<Account> directory(Enterprise enterprise) {
        return accounts.values().stream().filter(a -> enterprise != null && a.enterprise == enterprise)
                .collect(Collectors.toList());
    }

    private Set<Account> allContacts(Account account) {
        Set<Account> all = new LinkedHashSet<>(account.contacts);
        all.addAll(directory(account.enterprise));
        return all;
    }

    /** args: (token, query, page from 1, page size): the matching accounts but the viewer, by name. */
    private HashMap<String, Object> page(Account viewer, Collection<Account> candidates, Object[] args) {
        List<Account> found = candidates.stream().filter(a -> a != viewer && matches(a, args[1]))
                .sorted(Comparator.comparing(Account::name)).collect(Collectors.toList());
        int page = Math.max(1, (Integer) args[2]);
        int size = Math.max(1, (Integer) args[3]);
        HashMap<String, Object> result = new HashMap<>();
        result.put("entries", found.stream().skip((long) (page - 1) * size).limit(size)
                .map(a -> contact(viewer, a)).toArray());
        result.put("page", page);
        result.put("page_size", size);
        result.put("total_entries", found.size());
        result.put("total_pages", (found.size() + size - 1) / size);
        return result;
    }

    /** (enterprise token, auth token, query, page, page size) */
    private Object enterpriseSearchUsers(ServerSession session, Object[] args) throws BallyhooException {
        Account viewer = auth(session, args[1]);
        Enterprise enterprise = enterprise(args[0]);
        if (viewer.enterprise != enterprise) {
            throw new BallyhooException(PERMISSION_DENIED.getCode(), "Not in this enterprise");
        }
        return page(viewer, directory(enterprise), Arrays.copyOfRange(args, 1, 5));
    }

    /** (token, query, max results): users anyone may send a contact request to. */
    private Object searchUser(ServerSession session, Object[] args) throws BallyhooException {
        Account viewer = auth(session, args[0]);
        return accounts.values().stream()
                .filter(a -> a != viewer && a.info.get("id") instanceof Integer && matches(a, args[1]))
                .limit((Integer) args[2]).map(this::userInfo).toArray();
    }

    private Object favorite(ServerSession session, Account viewer, Account contact, boolean favorite) {
        if (favorite) {
            viewer.favorites.add(contact);
        } else {
            viewer.favorites.remove(contact);
        }
        push(viewer, session, "contact_changed", viewer.uid(), contact(viewer, contact));
        return true;
    }

    private Object contactDelete(ServerSession session, Object[] args) throws BallyhooException {
        Account viewer = auth(session, args[0]);
        Account contact = account(args[1]);
        if (!viewer.contacts.remove(contact)) {
            throw new BallyhooException(UNKNOWN_CONTACT.getCode(), "Not a contact");
        }
        contact.contacts.remove(viewer);
        viewer.favorites.remove(contact);
        contact.favorites.remove(viewer);
        push(viewer, session, "contact_removed", viewer.uid(), contact.info.get("id"));
        push(contact, null, "contact_removed", contact.uid(), viewer.info.get("id"));
        return true;
    }

    private HashMap<String, Object> requestInfo(ContactRequest request, Account viewer) {
        Account other = viewer == request.from ? request.to : request.from;
        return map("id", request.id, "name", other.name(), "email", other.info.get("email"),
                "direction", viewer == request.from ? "outgoing" : "incoming", "sent_at", request.sentAt,
                "avatar", other.info.get("avatar"));
    }

    /** (token, the contact's email, username or contact token, message) */
    private Object contactRequestCreate(ServerSession session, Object[] args) throws BallyhooException {
        Account from = auth(session, args[0]);
        Account to = find(args[1]);
        if (to == null) {
            throw new BallyhooException(UNKNOWN_CONTACT.getCode(), "Unknown contact");
        }
        if (to == from || from.contacts.contains(to)) {
            throw new BallyhooException(EXISTING_CONTACT.getCode(), "Already a contact");
        }
        for (ContactRequest pending : contactRequests) {
            if (Set.of(pending.from, pending.to).equals(Set.of(from, to))) {
                throw new BallyhooException(EXISTING_CONTACT_REQUEST.getCode(), "Request pending");
            }
        }
        ContactRequest request = new ContactRequest(nextId++, from, to);
        contactRequests.add(request);
        push(from, null, "contact_request_added", from.uid(), requestInfo(request, from));
        push(to, null, "contact_request_added", to.uid(), requestInfo(request, to));
        return true;
    }

    private Object contactRequestGet(ServerSession session, Object[] args) throws BallyhooException {
        Account viewer = auth(session, args[0]);
        return contactRequests.stream().filter(r -> ("incoming".equals(args[1]) ? r.to : r.from) == viewer)
                .map(r -> requestInfo(r, viewer)).toArray();
    }

    /** (token, request id, "accept" | "reject" by its recipient, "cancel" by its sender) */
    private Object contactRequestUpdate(ServerSession session, Object[] args) throws BallyhooException {
        Account viewer = auth(session, args[0]);
        ContactRequest request = contactRequests.stream().filter(r -> String.valueOf(r.id).equals(String.valueOf(args[1])))
                .findFirst()
                .orElseThrow(() -> new BallyhooException(UNKNOWN_CONTACT_REQUEST.getCode(), "Unknown contact request"));
        if (("cancel".equals(args[2]) ? request.from : request.to) != viewer) {
            throw new BallyhooException(CONTACT_REQUEST_DIRECTION.getCode(), "Not yours to " + args[2]);
        }
        contactRequests.remove(request);
        if ("accept".equals(args[2])) {
            request.from.contacts.add(request.to);
            request.to.contacts.add(request.from);
            push(request.from, null, "contact_added", request.from.uid(), contact(request.from, request.to));
            push(request.to, null, "contact_added", request.to.uid(), contact(request.to, request.from));
        }
        push(request.from, null, "contact_request_removed", request.from.uid(), request.id);
        push(request.to, null, "contact_request_removed", request.to.uid(), request.id);
        return true;
    }

    private HashMap<String, Object> sessionInfo(Session session) {
        return map("id", session.id, "token", session.token,
                "users", session.users.stream().map(this::userInfo).toArray(), "pin", "",
                "updated_at", session.updatedAt, "video_active", false);
    }

    private HashMap<String, Object> gssInfo(Session session) {
        return map("token", session.gssToken, "server", "");
    }

    private Stream<Session> sessionsOf(Account account) {
        return sessions.stream().filter(s -> s.users.contains(account));
    }

    /** A session by its token (or id). */
    private Session session(Object key) throws BallyhooException {
        return sessions.stream().filter(s -> s.token.equals(key) || s.id.equals(key)).findFirst()
                .orElseThrow(() -> new BallyhooException(INVALID_SESSION.getCode(), "Unknown session"));
    }

    /** This connection's account among the session's users. */
    private Account member(ServerSession connection, Session session) throws BallyhooException {
        for (Account user : session.users) {
            if (connection.attributes.get(LOGIN) == user.login) {
                return user;
            }
        }
        throw new BallyhooException(PERMISSION_DENIED.getCode(), "Not in this session");
    }

    /** (token, contact tokens) */
    private Object sessionCreate(ServerSession session, Object[] args) throws BallyhooException {
        Account creator = auth(session, args[0]);
        List<Account> others = new ArrayList<>();
        for (Object token : (Object[]) args[1]) {
            Account other = find(token);
            if (other == null) {
                throw new BallyhooException(UNKNOWN_CONTACT.getCode(), "Unknown contact");
            }
            others.add(other);
        }
        return sessionWith(session, creator, others);
    }

    /** The session of exactly these users, made and announced to them if there is none yet. */
    private Object sessionWith(ServerSession connection, Account creator, List<Account> others) {
        Set<Account> users = new LinkedHashSet<>(List.of(creator));
        users.addAll(others);
        for (Session session : sessions) {
            if (new LinkedHashSet<>(session.users).equals(users)) {
                return sessionInfo(session);
            }
        }
        Session session = new Session(new ArrayList<>(users));
        sessions.add(session);
        for (Account user : users) {
            push(user, null, "session_created", user.uid(), sessionInfo(session));
        }
        return sessionInfo(session);
    }

    /** (session token) -> {request_id, session_auth}; the other users are asked. */
    private Object sendVideoRequest(ServerSession connection, Object[] args) throws BallyhooException {
        Session session = session(args[0]);
        Account requester = member(connection, session);
        String requestId = UUID.randomUUID().toString();
        for (Account callee : session.users) {
            if (callee != requester) {
                CallRecord call = new CallRecord(requester, callee);
                calls.put(call.id, call);
                session.requests.putIfAbsent(requestId, call);
                push(callee, null, "session_video_requested", callee.uid(), session.id, requestId, session.token,
                        contact(callee, requester));
            }
        }
        session.updatedAt = new Date();
        return map("request_id", requestId, "session_auth", map("gss_info", gssInfo(session)));
    }

    /**
     * (session token, request id[, status, message]): the request is answered, and the session's
     * users hear of it on their other connections with the id of whoever answered.
     */
    private Object answerVideoRequest(ServerSession connection, Object[] args, String outcome)
            throws BallyhooException {
        Session session = session(args[0]);
        Account answerer = member(connection, session);
        CallRecord call = session.requests.remove(String.valueOf(args[1]));
        if (call == null) {
            throw new BallyhooException(INVALID_SESSION.getCode(), "No such video request");
        }
        call.successful = outcome.equals("accepted");
        call.reason = call.successful ? "" : outcome;
        if (call.successful) {
            session.activeCall = call;
        }
        for (Account user : session.users) {
            List<Object> push = new ArrayList<>(List.of(user.uid(), session.id, args[1], answerer.uid()));
            if (outcome.equals("declined")) {
                push.addAll(List.of(args[2], args[3]));
            }
            push(user, connection, "session_video_request_" + outcome, push.toArray());
        }
        return call.successful ? map("gss_info", gssInfo(session)) : true;
    }

    private Object sessionLeave(ServerSession connection, Object[] args) throws BallyhooException {
        Session session = session(args[0]);
        member(connection, session);
        if (session.activeCall != null) {
            session.activeCall.duration = (int) ((System.currentTimeMillis() - session.activeCall.start.getTime()) / 1000);
            session.activeCall = null;
        }
        return true;
    }

    private Object recentCalls(ServerSession session, Object[] args) throws BallyhooException {
        Account viewer = auth(session, args[0]);
        List<Object> recent = new ArrayList<>();
        for (CallRecord call : calls.values()) {
            if (call.caller == viewer || call.callee == viewer) {
                recent.add(0, map("call_id", call.id, "is_group", false,
                        "contact", contact(viewer, call.caller == viewer ? call.callee : call.caller),
                        "outgoing", call.caller == viewer, "start_time", call.start, "duration", call.duration,
                        "reason", call.reason, "status", call.successful, "tags", call.tags.toArray()));
            }
        }
        return recent.toArray();
    }

    /** (token, call id, ...): a call record of the token's account. */
    private CallRecord call(ServerSession session, Object[] args) throws BallyhooException {
        Account viewer = auth(session, args[0]);
        CallRecord call = calls.get(String.valueOf(args[1]));
        if (call == null || (call.caller != viewer && call.callee != viewer)) {
            throw new BallyhooException(INVALID_SESSION.getCode(), "Unknown call");
        }
        return call;
    }

    private static Object setTags(CallRecord call, Object tags, boolean replace) {
        if (replace) {
            call.tags.clear();
        }
        for (Object tag : (Object[]) tags) {
            if (!call.tags.contains(tag)) {
                call.tags.add((String) tag);
            }
        }
        return true;
    }

    private Object addComment(ServerSession session, Object[] args) throws BallyhooException {
        CallRecord call = call(session, args);
        Account author = auth(session, args[0]);
        call.comments.add(map("text", args[2], "creator", contact(author, author), "created_at", new Date()));
        return true;
    }

    /** (token, "otu" | "mhs" | "tpi", base url) -> [link url, signature]; the link opens a session. */
    private Object linkCreate(ServerSession session, Object[] args) throws GeneralSecurityException, BallyhooException {
        Account creator = auth(session, args[0]);
        Session linked = new Session(new ArrayList<>(List.of(creator)));
        sessions.add(linked);
        Link link = new Link((String) args[2], creator, "otu".equals(args[1]) ? 0 : 1, linked);
        links.add(link);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(linkKey, "HmacSHA256"));
        StringBuilder signature = new StringBuilder();
        for (byte b : mac.doFinal(link.url.getBytes(StandardCharsets.UTF_8))) {
            signature.append(String.format("%02x", b));
        }
        return new Object[] {link.url, signature.toString()};
    }

    private Link link(Object key) throws BallyhooException {
        return links.stream().filter(l -> l.id.equals(key) || l.url.equals(key)).findFirst()
                .orElseThrow(() -> new BallyhooException(LINK_EXPIRED.getCode(), "Unknown or expired link"));
    }

    private Object linkGetInfo(ServerSession session, Object[] args) throws BallyhooException {
        auth(session, args[0]);
        Link link = link(args[1]);
        return map("creator", userInfo(link.creator), "workflow", link.workflow, "session", sessionInfo(link.session));
    }

    /** (token, email, link, message, from name, link name, topic) -> [registered user, email sent, sms sent] */
    private Object linkSend(ServerSession session, Object[] args) throws BallyhooException {
        auth(session, args[0]);
        link(args[2]);
        return new Object[] {find(args[1]) != null, 1, 0};
    }
}
