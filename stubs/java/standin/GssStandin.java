// Stand-in of the product's GSS (call session) server on a BallyhooServer: sessions with their
// participants and a schema version 9 state tree held in memory. It applies the state commands,
// pushes the changes and the session events to the participants, keeps uploaded resources and
// relays direct-stream messages between the participants of a stream.
package standin;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB.*;
import static standin.BallyhooServer.map;

public class GssStandin {
    private static final int SCHEMA_VERSION = 9;
    public static final int NOT_JOINED = INVALID_SESSION.getCode();
    /** session_ready follows the reply to join by this much, so that the client has the reply first. */
    private static final long READY_DELAY_MS = 200;

    /** The session's features; "record_session" joins them while the session is recorded. */
    private static final Object[] FEATURES = {"give_help_on_photo", "pan_zoom_on_photo", "three_party_call",
            "document_sharing", "telestration_on_field"};
    private static final Object[] IDENTITY = {1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0,
            0.0, 0.0, 0.0, 1.0};
    /** The fields that the arguments of a telestration create give, in order; other kinds take a colour. */
    private static final Map<String, String[]> ELEMENT_FIELDS = Map.of(
            "curves", new String[] {"points", "color"},
            "arrows", new String[] {"start", "end", "color"},
            "push_pins", new String[] {"position", "color"},
            "pointers", new String[] {"location", "color"});

    public final BallyhooServer server;
    private final Map<String, Session> sessionsByToken = new ConcurrentHashMap<>();
    private final Map<String, Participant> participantsByToken = new ConcurrentHashMap<>();
    private final Map<String, DirectStream> streams = new ConcurrentHashMap<>();

    /** One call session: its state tree, participants, resources; guarded by its own monitor. */
    public static class Session {
        public final String id = UUID.randomUUID().toString();
        /** What a participant authenticates with (an HLCall's session token). */
        public final String token = UUID.randomUUID().toString();
        public final String callId = UUID.randomUUID().toString();
        public final String openTokSessionId = "ot-" + id;
        /** With reception on, participants other than the owner wait until a host accepts them. */
        public volatile boolean reception;
        final HashMap<String, Object> state;
        final Map<String, Participant> participants = new LinkedHashMap<>();
        final Map<String, HashMap<String, Object>> resources = new LinkedHashMap<>();
        final Map<String, byte[]> resourceData = new HashMap<>();
        int revision;
        int zindex;
        boolean active = true;
        boolean recording;
        String hostId;
        String organizerId;

        Session() {
            state = map("version", SCHEMA_VERSION, "participants", new HashMap<>(), "features", FEATURES,
                    "disabled_features", new Object[0], "max_participant_number", 3,
                    "telestration", map("uuid", UUID.randomUUID().toString(), "curves", new HashMap<>(),
                            "pointers", new HashMap<>(), "push_pins", new HashMap<>(), "arrows", new HashMap<>(),
                            "ar_curves", new HashMap<>(), "ar_arrows", new HashMap<>(),
                            "ar_push_pins", new HashMap<>()),
                    "role", map("name", "face_to_face", "params", map("helper", "", "receiver", "",
                            "observers", new Object[0], "frozen", false, "pen_only", false,
                            "photo_resource", map("use_photo", 0, "use_photo_initiator", "", "photo_uri", "",
                                    "use_mode", 0),
                            "photo_locks", new HashMap<>(), "photo_transform_matrix", IDENTITY,
                            "session_ar_channel", "",
                            "session_ar_tracking_status", 0, "session_telestration_mode", 0)),
                    "doc_sharing", map("uuid", "", "mode", 0, "presenter", "", "current_page", 0,
                            "total_pages", 0, "pages", new HashMap<>(), "showing", new HashMap<>()));
        }

        /** A copy of the state tree as get_state answers it. */
        public synchronized HashMap<String, Object> getState() {
            return copy(state);
        }

        public synchronized Participant getParticipant(String participantId) {
            return participants.get(participantId);
        }

        List<Participant> joined() {
            List<Participant> joined = new ArrayList<>();
            for (Participant participant : participants.values()) {
                if (participant.joined) {
                    joined.add(participant);
                }
            }
            return joined;
        }
    }

    public static class Participant {
        public final String id = UUID.randomUUID().toString();
        final String accessToken = UUID.randomUUID().toString();
        public final String openTokToken = "ot-token-" + UUID.randomUUID();
        final String deviceId;
        final Session session;
        final boolean owner;
        /** Its entry in the state's participants. */
        final HashMap<String, Object> fields;
        ServerSession connection;
        boolean joined;
        boolean waiting;

        Participant(Session session, String deviceId, boolean owner) {
            this.session = session;
            this.deviceId = deviceId;
            this.owner = owner;
            fields = map("id", id, "user_id", id, "device_id", deviceId, "name", "", "avatar_url", "",
                    "title", "", "location", "", "status", "active", "camera_on", true, "mic_on", true,
                    "co_host", false, "stream_id", "", "camera_type", "default", "view_window",
                    new Object[] {0.0, 0.0});
        }

        public boolean isJoined() {
            synchronized (session) {
                return joined;
            }
        }
    }

    private static class DirectStream {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final Session session;
        /** Its two participants' ids to the message token each joined with (null until then). */
        final Map<String, String> msgTokens = new HashMap<>();
        final Map<String, ServerSession> connections = new HashMap<>();

        DirectStream(Session session, String... participantIds) {
            this.session = session;
            for (String participantId : participantIds) {
                msgTokens.put(participantId, null);
            }
        }
    }

    private interface Call {
        Object handle(Session session, Participant participant, ServerSession connection, Request request)
                throws Exception;
    }

    public GssStandin() {
        server = new BallyhooServer(Ballyhoo.GSS_API_VERSION)
                .handle("authenticate", this::authenticate)
                .handle("direct_stream_message", this::relay)
                .handle("conn_pong", this::relay);
        on("join", false, this::join);
        on("check_pending_call", false, (s, p, c, r) -> s.active && s.joined().stream().anyMatch(q -> q != p));
        on("reception_join", false, (s, p, c, r) -> {
            waitForReception(s, p);
            return true;
        });
        on("leave", false, (s, p, c, r) -> leave(s, p));
        on("info", true, (s, p, c, r) -> map("active", s.active,
                "participants", copy(((Map<?, ?>) s.state.get("participants")).values().toArray())));
        on("get_state", true, (s, p, c, r) -> new Object[] {copy(s.state), s.revision});
        on("get_session_host_id", true, (s, p, c, r) -> Objects.toString(s.hostId, ""));
        on("get_session_organizer_id", true, (s, p, c, r) -> Objects.toString(s.organizerId, ""));
        on("update_state", true, (s, p, c, r) -> commitOne(s, p, arg(r, 1), arg(r, 2), r.getArgs()[3]));
        on("update_batch_state", true, (s, p, c, r) -> commit(s, p.id, true, (Object[]) r.getArgs()[1]));
        on("telestration_clear_all", true, (s, p, c, r) -> commitOne(s, p, "telestration", "clear_all", null));
        on("telestration_undo", true, this::telestrationUndo);
        on("participant_end_call", true, this::endCall);
        on("participant_mute", true, (s, p, c, r) -> {
            requireHost(s, p);
            for (Participant q : s.joined()) {
                push(q, "participant_muted", s.id, p.id, arg(r, 1), p.id);
            }
            return true;
        });
        on("participant_remove", true, (s, p, c, r) -> {
            requireHost(s, p);
            Participant removed = joinedParticipant(s, arg(r, 1));
            leave(s, removed);
            push(removed, "participant_rejected", removed.id, "", s.id, 1005, removed.id, p.id);
            return true;
        });
        on("participant_set_co_host", true, (s, p, c, r) -> {
            requireHost(s, p);
            return commitOne(s, p, "participants/" + arg(r, 1) + "/co_host", "update", r.getArgs()[2]);
        });
        on("participant_set_host", true, (s, p, c, r) -> {
            requireHost(s, p);
            changeHost(s, joinedParticipant(s, arg(r, 1)));
            return true;
        });
        on("reception_list", true, (s, p, c, r) -> s.participants.values().stream().filter(q -> q.waiting)
                .map(GssStandin::receptionUser).toArray());
        on("reception_accept", true, (s, p, c, r) -> endReception(s, p, arg(r, 1), true));
        on("reception_reject", true, (s, p, c, r) -> endReception(s, p, arg(r, 1), false));
        on("document_enter", true, (s, p, c, r) -> {
            String uuid = UUID.randomUUID().toString();
            commitOne(s, p, "doc_sharing", "update", map("uuid", uuid, "mode", 1, "presenter", p.id,
                    "current_page", 0, "total_pages", r.getArgs()[1], "pages", new HashMap<>(),
                    "showing", new HashMap<>()));
            return uuid;
        });
        on("document_exit", true, (s, p, c, r) -> document(s, r)
                && commitOne(s, p, "doc_sharing/mode", "update", 0));
        on("document_page_ready", true, (s, p, c, r) -> document(s, r)
                && commitOne(s, p, "doc_sharing/showing/" + p.id, "update", r.getArgs()[2]));
        on("document_set_navigation_mode", true, (s, p, c, r) -> document(s, r)
                && commitOne(s, p, "doc_sharing/mode", "update", 1));
        on("document_set_markup_mode", true, (s, p, c, r) -> {
            document(s, r);
            return commit(s, p.id, true, new Object[] {
                    new Object[] {"doc_sharing/current_page", "update", new Object[] {r.getArgs()[2]}},
                    new Object[] {"doc_sharing/mode", "update", new Object[] {2}}})[1];
        });
        on("document_upload_page", true, (s, p, c, r) -> {
            document(s, r);
            String resourceId = store(s, p, r, "image/jpeg", "page " + r.getArgs()[2]);
            commitOne(s, p, "doc_sharing/pages/" + r.getArgs()[2], "update", map("resource_id", resourceId));
            return resourceId;
        });
        on("upload_resource", true, (s, p, c, r) -> store(s, p, r, arg(r, 1), arg(r, 2)));
        on("get_resource", true, (s, p, c, r) -> {
            byte[] data = s.resourceData.get(arg(r, 1));
            if (data == null) {
                throw new BallyhooException(INVALID_METHOD_PARAMETER.getCode(), "Unknown resource");
            }
            return new Response<>(true, new InputStream[] {new ByteArrayInputStream(data)});
        });
        on("get_resources", true, (s, p, c, r) -> copy(s.resources.values().toArray()));
        on("get_recording_settings", true, (s, p, c, r) -> recordingSettings(s));
        on("set_recording_settings", true, (s, p, c, r) -> {
            s.recording = Boolean.TRUE.equals(r.getArgs()[1]);
            List<Object> features = new ArrayList<>(Arrays.asList((Object[]) s.state.get("features")));
            features.remove("record_session");
            if (s.recording) {
                features.add("record_session");
            }
            commitOne(s, p, "features", "update", new Object[] {features.toArray()});
            return recordingSettings(s);
        });
        on("request_direct_stream", true, (s, p, c, r) -> {
            Participant target = joinedParticipant(s, arg(r, 1));
            DirectStream stream = new DirectStream(s, p.id, target.id);
            streams.put(stream.id, stream);
            push(target, "direct_stream_request", s.id, p.id, p.id, stream.id, stream.token);
            return map("stream_id", stream.id, "stream_token", stream.token);
        });
        on("join_direct_stream", true, (s, p, c, r) -> {
            DirectStream stream = streams.get(arg(r, 1));
            if (stream == null || !stream.token.equals(arg(r, 2)) || !stream.msgTokens.containsKey(p.id)) {
                throw new BallyhooException(INVALID_METHOD_PARAMETER.getCode(), "Unknown direct stream");
            }
            String msgToken = UUID.randomUUID().toString();
            stream.msgTokens.put(p.id, msgToken);
            stream.connections.put(p.id, c);
            return msgToken;
        });
        on("leave_direct_stream", true, (s, p, c, r) -> {
            DirectStream stream = streams.get(arg(r, 1));
            if (stream == null || !stream.msgTokens.containsKey(p.id)) {
                throw new BallyhooException(INVALID_METHOD_PARAMETER.getCode(), "Unknown direct stream");
            }
            closeStream(stream, p);
            return true;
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

    /** The GSS server address as Galdr hands it out (an HLCall's gssUrl). */
    public String getUrl() {
        return "gss+ssl://localhost:" + getPort();
    }

    public Session createSession() {
        Session session = new Session();
        sessionsByToken.put(session.token, session);
        return session;
    }

    /** Joins a participant that has no connection of its own; the others are told as of any join. */
    public Participant addParticipant(Session session, String name, String deviceId) throws BallyhooException {
        synchronized (session) {
            Participant participant = newParticipant(session, deviceId);
            participant.fields.put("name", name);
            admit(session, participant, 0);
            return participant;
        }
    }

    private void on(String wireName, boolean joinedOnly, Call call) {
        server.handle(wireName, (connection, request) -> {
            Participant participant = participantsByToken.get(arg(request, 0));
            if (participant == null) {
                throw new BallyhooException(AUTHENTICATION_FAILED.getCode(), "Unknown access token");
            }
            synchronized (participant.session) {
                if (joinedOnly && !participant.joined) {
                    throw new BallyhooException(NOT_JOINED, "Not joined to the session");
                }
                return call.handle(participant.session, participant, connection, request);
            }
        });
    }

    /** (session token, user token, device id): the same device gets its participant back. */
    private Object authenticate(ServerSession connection, Request request) throws BallyhooException {
        Session session = sessionsByToken.get(arg(request, 0));
        if (session == null) {
            throw new BallyhooException(AUTHENTICATION_FAILED.getCode(), "Unknown session token");
        }
        synchronized (session) {
            Participant participant = session.participants.values().stream()
                    .filter(p -> Objects.equals(p.deviceId, arg(request, 2))).findFirst()
                    .orElseGet(() -> newParticipant(session, arg(request, 2)));
            participant.connection = connection;
            return map("id", session.id, "token", participant.accessToken, "permissions",
                    participant.owner ? new Object[] {"owner"} : new Object[0], "session_type", 1,
                    "participant_id", participant.id);
        }
    }

    private Participant newParticipant(Session session, String deviceId) {
        Participant participant = new Participant(session, deviceId, session.participants.isEmpty());
        session.participants.put(participant.id, participant);
        participantsByToken.put(participant.accessToken, participant);
        return participant;
    }

    /** (token, name, schemas, avatar url, properties, request id, title, location) */
    private Object join(Session s, Participant p, ServerSession connection, Request request)
            throws BallyhooException {
        Object[] args = request.getArgs();
        p.connection = connection;
        p.fields.putAll(map("name", Objects.toString(args[1], ""), "avatar_url", Objects.toString(args[3], ""),
                "title", Objects.toString(args[6], ""), "location", Objects.toString(args[7], ""),
                "supported_schemas", args[2] == null ? new Object[0] : args[2],
                "join_at", System.currentTimeMillis() / 1000.0));
        if (args[4] instanceof Map) {
            p.fields.putAll((Map<String, Object>) args[4]);
        }
        if (s.reception && !p.owner && !p.joined) {
            waitForReception(s, p);
        } else {
            admit(s, p, READY_DELAY_MS);
        }
        return map("id", p.id, "call_id", s.callId, "extra_permissions", new Object[0], "guests",
                s.participants.values().stream().filter(q -> q.waiting).map(GssStandin::receptionUser).toArray());
    }

    private void admit(Session s, Participant p, long readyDelayMs) throws BallyhooException {
        if (!p.joined) {
            if (s.hostId == null) {
                s.hostId = p.id;
                p.fields.put("co_host", true);
            }
            if (s.organizerId == null) {
                s.organizerId = p.id;
            }
            commitOne(s, p, "participants/" + p.id, "add", p.fields);
            p.joined = true;
        }
        CompletableFuture.delayedExecutor(readyDelayMs, TimeUnit.MILLISECONDS).execute(() -> {
            synchronized (s) {
                if (p.joined) {
                    push(p, "session_ready", s.id, s.hostId, p.openTokToken, s.openTokSessionId, "standin",
                            (int) (System.currentTimeMillis() / 1000), s.state, "", s.revision);
                }
            }
        });
    }

    private boolean leave(Session s, Participant p) throws BallyhooException {
        if (p.waiting) {
            p.waiting = false;
            for (Participant q : s.joined()) {
                push(q, "reception_cancelled", s.id, p.id, p.id);
            }
        }
        if (!p.joined) {
            return true;
        }
        p.joined = false;
        for (DirectStream stream : streams.values().toArray(new DirectStream[0])) {
            if (stream.session == s && stream.msgTokens.containsKey(p.id)) {
                closeStream(stream, p);
            }
        }
        commitOne(s, p, "participants/" + p.id, "delete", null);
        if (p.id.equals(s.hostId)) {
            List<Participant> joined = s.joined();
            changeHost(s, joined.isEmpty() ? null : joined.get(0));
        }
        return true;
    }

    /** The host (none when null) changes; a host is a co-host. */
    private void changeHost(Session s, Participant host) throws BallyhooException {
        s.hostId = host == null ? null : host.id;
        if (host != null) {
            commitOne(s, host, "participants/" + host.id + "/co_host", "update", true);
        }
        for (Participant q : s.joined()) {
            push(q, "gss_host_changed", s.id, s.hostId, s.hostId);
        }
    }

    private Object endCall(Session s, Participant p, ServerSession connection, Request request)
            throws BallyhooException {
        requireHost(s, p);
        s.active = false;
        for (Participant q : s.joined()) {
            push(q, "session_video_ended", s.id, p.id, s.id);
        }
        return true;
    }

    private void waitForReception(Session s, Participant p) {
        p.waiting = true;
        for (Participant q : s.joined()) {
            push(q, "reception_requested", s.id, p.id, receptionUser(p));
        }
    }

    private boolean endReception(Session s, Participant host, String participantId, boolean accept)
            throws BallyhooException {
        Participant guest = s.participants.get(participantId);
        if (guest == null || !guest.waiting) {
            throw new BallyhooException(INVALID_METHOD_PARAMETER.getCode(), "No such reception request");
        }
        guest.waiting = false;
        for (Participant q : s.joined()) {
            if (q != host) {
                push(q, "reception_cancelled", s.id, guest.id, guest.id);
            }
        }
        if (accept) {
            admit(s, guest, 0);
        } else {
            push(guest, "participant_rejected", guest.id, "", s.id, 1002, guest.id, host.id);
        }
        return true;
    }

    private static HashMap<String, Object> receptionUser(Participant p) {
        return map("user_id", p.id, "display_name", p.fields.get("name"), "avatar", p.fields.get("avatar_url"),
                "request_id", p.id);
    }

    /** Removes the caller's newest telestration element; false when it has none. */
    private Object telestrationUndo(Session s, Participant p, ServerSession connection, Request request)
            throws BallyhooException {
        String newest = null;
        int newestZ = -1;
        for (Map.Entry<String, Object> kind : ((Map<String, Object>) s.state.get("telestration")).entrySet()) {
            if (kind.getValue() instanceof Map) {
                for (Map.Entry<String, Object> element : ((Map<String, Object>) kind.getValue()).entrySet()) {
                    Map<?, ?> fields = (Map<?, ?>) element.getValue();
                    Object z = fields.get("zindex");
                    if (p.id.equals(fields.get("owner")) && z instanceof Integer && (Integer) z > newestZ) {
                        newestZ = (Integer) z;
                        newest = "telestration/" + kind.getKey() + "/" + element.getKey();
                    }
                }
            }
        }
        return newest != null && commitOne(s, p, newest, "delete", null);
    }

    private static boolean document(Session s, Request request) throws BallyhooException {
        if (!((Map<?, ?>) s.state.get("doc_sharing")).get("uuid").equals(request.getArgs()[1])) {
            throw new BallyhooException(INVALID_STATE_CHANGE.getCode(), "Unknown document");
        }
        return true;
    }

    private static String store(Session s, Participant p, Request request, String mimeType, String description)
            throws IOException, BallyhooException {
        if (!request.hasStreams()) {
            throw new BallyhooException(INVALID_METHOD_PARAMETER.getCode(), "No resource data");
        }
        String resourceId = UUID.randomUUID().toString();
        s.resourceData.put(resourceId, request.getStreams()[0].readAllBytes());
        s.resources.put(resourceId, map("id", resourceId, "owner", p.id, "description", description,
                "mime_type", mimeType));
        return resourceId;
    }

    private static HashMap<String, Object> recordingSettings(Session s) {
        Participant organizer = s.participants.get(s.organizerId);
        return map("enabled", s.recording, "organizer", map("id", Objects.toString(s.organizerId, ""),
                "name", organizer == null ? "" : organizer.fields.get("name"), "recording_policy", "opt_in"));
    }

    private static void requireHost(Session s, Participant p) throws BallyhooException {
        if (!p.id.equals(s.hostId) && !Boolean.TRUE.equals(p.fields.get("co_host"))) {
            throw new BallyhooException(PERMISSION_DENIED.getCode(), "Only a host or co-host may do this");
        }
    }

    private static Participant joinedParticipant(Session s, String participantId) throws BallyhooException {
        Participant participant = s.participants.get(participantId);
        if (participant == null || !participant.joined) {
            throw new BallyhooException(INVALID_METHOD_PARAMETER.getCode(), "No such participant in the session");
        }
        return participant;
    }

    /** One state command, as update_state sends it; a command that can't be applied is a fault. */
    private boolean commitOne(Session s, Participant from, String path, String operation, Object params)
            throws BallyhooException {
        Object[] args = params instanceof Object[] ? (Object[]) params
                : params == null ? new Object[0] : new Object[] {params};
        if (!(Boolean) commit(s, from.id, false, new Object[] {new Object[] {path, operation, args}})[0]) {
            throw new BallyhooException(INVALID_STATE_CHANGE.getCode(), "Cannot " + operation + " " + path);
        }
        return true;
    }

    /**
     * Applies [path, operation, args] commands as one revision and pushes what each did to every
     * joined participant, the sender too; answers whether each one applied.
     */
    private Object[] commit(Session s, String from, boolean batch, Object[] commands) {
        Object[] results = new Object[commands.length];
        List<Object> changes = new ArrayList<>();
        for (int i = 0; i < commands.length; i++) {
            Object[] command = (Object[]) commands[i];
            Object[] args = command[2] instanceof Object[] ? (Object[]) command[2] : new Object[] {command[2]};
            try {
                Object[] change = apply(s, from, (String) command[0], (String) command[1], args);
                changes.add(new Object[] {change[0], change[1], change[2], true});
                results[i] = true;
            } catch (BallyhooException | RuntimeException e) {
                changes.add(new Object[] {command[0], command[1], args, false});
                results[i] = false;
            }
        }
        if (Arrays.asList(results).contains(true)) {
            s.revision++;
            for (Participant q : s.joined()) {
                if (batch) {
                    push(q, "state_batch_changed", s.id, from, from, changes.toArray(), "", s.revision);
                } else {
                    Object[] change = (Object[]) changes.get(0);
                    push(q, "state_changed", s.id, from, from, change[0], change[1], change[2], "", s.revision);
                }
            }
        }
        return results;
    }

    /** Applies one command to the state; answers the path, operation and value to push. */
    private static Object[] apply(Session s, String from, String path, String operation, Object[] args)
            throws BallyhooException {
        String[] keys = path.split("/");
        Object parent = s.state;
        for (int i = 0; i < keys.length - 1; i++) {
            parent = parent instanceof Map ? ((Map<?, ?>) parent).get(keys[i]) : null;
        }
        if (!(parent instanceof Map)) {
            throw new BallyhooException(INVALID_STATE_CHANGE.getCode(), "No such path: " + path);
        }
        Map<String, Object> node = (Map<String, Object>) parent;
        String key = keys[keys.length - 1];
        Object value;
        switch (operation) {
            case "update":
                value = path.equals("role") ? role(s, args) : args.length == 1 ? args[0] : args;
                node.put(key, Objects.requireNonNull(value));
                if (keys.length == 4 && keys[2].equals("photo_resource")) {
                    photoResource(node, from, key);
                    return new Object[] {"role/params/photo_resource", operation, copy(node)};
                }
                return new Object[] {path, operation, value};
            case "create":
            case "add":
                value = keys[0].equals("telestration") ? element(s, from, keys[1], args) : args[0];
                node.put(key, Objects.requireNonNull(value));
                return new Object[] {path, operation, keys[0].equals("role") ? value : map(key, value)};
            case "delete":
                Objects.requireNonNull(node.remove(key));
                return new Object[] {path, operation, key};
            case "append":
                Object[] items = (Object[]) node.get(key);
                Object[] added = (Object[]) args[0];
                Object[] joined = Arrays.copyOf(items, items.length + added.length);
                System.arraycopy(added, 0, joined, items.length, added.length);
                node.put(key, joined);
                return new Object[] {path, operation, added};
            case "clear_all":
                for (Object child : ((Map<?, ?>) node.get(key)).values()) {
                    if (child instanceof Map) {
                        ((Map<?, ?>) child).clear();
                    }
                }
                return new Object[] {path, operation, args};
            case "clear_tos":
            case "clear_tof":
                Object[] stack = (Object[]) node.get(key);
                node.put(key, operation.equals("clear_tos") ? Arrays.copyOf(stack, stack.length - 1)
                        : Arrays.copyOfRange(stack, 1, stack.length));
                return new Object[] {path, operation, args};
            default:
                throw new BallyhooException(INVALID_STATE_CHANGE.getCode(), "Unknown operation " + operation);
        }
    }

    /**
     * The photo rules: a photo mode entered starts use_photo at 1 with the sender as initiator,
     * the photo's resource uri moves it one step on, the mode left clears it.
     */
    private static void photoResource(Map<String, Object> resource, String from, String key) {
        if (key.equals("use_mode") && Integer.valueOf(0).equals(resource.get(key))) {
            resource.putAll(map("use_photo", 0, "use_photo_initiator", "", "photo_uri", ""));
        } else if (key.equals("use_mode") && Integer.valueOf(0).equals(resource.get("use_photo"))) {
            resource.putAll(map("use_photo", 1, "use_photo_initiator", from));
        } else if (key.equals("photo_uri") && !"".equals(resource.get(key))) {
            resource.put("use_photo", (Integer) resource.get("use_photo") + 1);
        }
    }

    /** [name, [helper id, receiver id]]: the other joined participants observe. */
    private static HashMap<String, Object> role(Session s, Object[] args) {
        HashMap<String, Object> params = new HashMap<>((Map<String, Object>) ((Map<?, ?>) s.state.get("role"))
                .get("params"));
        Object[] ids = args.length > 1 && args[1] instanceof Object[] ? (Object[]) args[1] : new Object[0];
        params.put("helper", ids.length > 0 ? ids[0] : "");
        params.put("receiver", ids.length > 1 ? ids[1] : "");
        params.put("observers", s.joined().stream().map(p -> p.id)
                .filter(id -> !Arrays.asList(ids).contains(id)).toArray());
        return map("name", args[0], "params", params);
    }

    private static HashMap<String, Object> element(Session s, String from, String kind, Object[] args) {
        HashMap<String, Object> element = map("owner", from, "zindex", ++s.zindex);
        if (kind.startsWith("ar_")) {
            element.putAll(map("world_points", new Object[0], "surface_vertices", new Object[0],
                    "surface_vertex_indices", new Object[0], "pose", IDENTITY, "correction_matrix", IDENTITY));
        }
        String[] fields = ELEMENT_FIELDS.getOrDefault(kind, new String[] {"color"});
        for (int i = 0; i < fields.length && i < args.length; i++) {
            element.put(fields[i], args[i]);
        }
        return element;
    }

    private void closeStream(DirectStream stream, Participant leaving) {
        streams.remove(stream.id);
        for (String participantId : stream.msgTokens.keySet()) {
            if (!participantId.equals(leaving.id)) {
                push(stream.session.participants.get(participantId), "direct_stream_closed", stream.session.id,
                        leaving.id, leaving.id, stream.id);
            }
        }
    }

    /**
     * A message on a stream's own connection (relay and stream-id headers) goes to the stream's
     * other joined participants; the first one's reply is the answer.
     */
    private Object relay(ServerSession connection, Request request) throws Exception {
        DirectStream stream = streams.get(String.valueOf(request.getValue(Request.STREAM_ID)));
        if (stream == null) {
            if (request.getUrl().equals("conn_pong")) {
                return true;
            }
            throw new BallyhooException(INVALID_METHOD_PARAMETER.getCode(), "Unknown direct stream");
        }
        byte[] payload = request.hasStreams() ? request.getStreams()[0].readAllBytes() : null;
        List<CompletableFuture<Object>> replies = new ArrayList<>();
        synchronized (stream.session) {
            String sender = null;
            for (Map.Entry<String, String> member : stream.msgTokens.entrySet()) {
                if (member.getValue() != null && member.getValue().equals(request.getValue(Request.RELAY))) {
                    sender = member.getKey();
                }
            }
            if (sender == null) {
                throw new BallyhooException(PERMISSION_DENIED.getCode(), "Not on this direct stream");
            }
            for (Map.Entry<String, ServerSession> member : stream.connections.entrySet()) {
                if (!member.getKey().equals(sender)) {
                    Request relayed = new Request(request.getUrl(), request.getArgs(), payload == null
                            ? new InputStream[0] : new InputStream[] {new ByteArrayInputStream(payload)});
                    // Put as written, not through putValue: the buffered encoder leaves out the
                    // payload of a message with a "stream-id" value, and readers fold the case.
                    relayed.values.put("Stream-Id", stream.id);
                    replies.add(member.getValue().call(relayed));
                }
            }
        }
        return replies.isEmpty() ? false : replies.get(0).get(ServerSession.PUSH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private static void push(Participant participant, String method, Object... args) {
        if (participant != null && participant.connection != null) {
            participant.connection.call(method, args);
        }
    }

    private static String arg(Request request, int index) {
        Object[] args = request.getArgs();
        return args.length > index && args[index] != null ? args[index].toString() : null;
    }

    /** A deep copy of maps and arrays, so that a reply is encoded from values no one changes. */
    private static <T> T copy(T value) {
        Object copied = value;
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            copied = map;
        } else if (value instanceof Object[]) {
            copied = Arrays.stream((Object[]) value).map(GssStandin::copy).toArray();
        }
        return (T) copied;
    }
}
