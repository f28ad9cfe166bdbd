package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The chat service behind the chat SDK stand-in (under /chat/): sign-in sessions of the seeded users, a
 * message relay into each recipient's inbox (a group's members but the sender), groups and friend
 * invitations. A refusal answers {"code": the SDK's error code, "error": text}.
 *
 * POST /chat/login {username, password} -> {session} (a new login takes the session over: 206 for the old one)
 * POST /chat/logout {username, session}
 * GET  /chat/poll?username=&session= -> the inbox's messages (emptied); 206 session taken over, 207 user removed
 * POST /chat/messages {from, to, chatType Chat|GroupChat, type TXT|CMD, body {txt}, ext {...}, time (now when left out)}
 *      (a run plays the other side with it)
 * POST /chat/groups {owner, groupName, members[], maxUsers, style} -> {id, groupId, groupName}
 * GET  /chat/groups?username= -> the groups with that member
 * POST /chat/contacts/invite {from, to, reason}
 * DELETE /chat/users/ACCOUNT removes the user (their poll then ends with 207)
 *
 * Calls (a run plays the other member or the caller with these; the app's side gets events in its poll,
 * {"event": "conference"|"call", ...}):
 * POST /chat/conferences {username, password} -> {confId} (the creator is its first member)
 * POST /chat/conferences/ID/members {username, password} -> {confId, streams[]} (403 wrong password, 404 none)
 * DELETE /chat/conferences/ID/members/ACCOUNT (the member's streams go with them; the last one out ends it)
 * POST /chat/conferences/ID/streams {username, extension, videoOff, mute} -> {streamId}
 * DELETE /chat/conferences/ID/streams/STREAM
 * GET /chat/conferences/ID -> {confId, members[], streams[]}
 *      the other members get {event: conference, confId, what: memberJoined|memberExited|streamAdded|streamRemoved, username, stream}
 * POST /chat/calls {from, to, type (voice), ext (text)} -> {callId}; the callee gets {event: call, what: incoming, callId, from, type, ext}
 * POST /chat/calls/ID {username, action: answer|reject|end}; the other side gets {event: call, what: action, callId}
 * GET /chat/calls/ID -> {callId, from, to, state: ringing|answer|reject|end}
 */
public class ChatService implements HttpHandler {
    private final StubServer server;
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, List<Object>> inboxes = new HashMap<String, List<Object>>();
    private final Map<String, Map<String, Object>> conferences = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Map<String, Object>> calls = new LinkedHashMap<String, Map<String, Object>>();
    private int conferencesMade, callsMade;

    ChatService(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring("/chat".length());
        Map<String, String> query = StubServer.params(ex, null);
        String body = StubServer.body(ex);
        try {
            synchronized (this) {
                route(ex, method, path, query, MiniJson.object(body));
            }
        } catch (RuntimeException e) {
            StubServer.log(method + " /chat" + path + " -> 400 (" + e + ")");
            refuse(ex, 400, 1, e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private void route(HttpExchange ex, String method, String path, Map<String, String> query, Map<String, Object> in) throws IOException {
        String line = method + " /chat" + path;
        if (path.equals("/login") && method.equals("POST")) {
            String name = str(in.get("username"));
            Map<String, String> user = server.data.find("user", "account", name);
            if (user == null) {
                StubServer.log(line + " " + name + " -> 404 (user not found)");
                refuse(ex, 404, 204, "user not found");
            } else if (!user.get("password").equals(str(in.get("password")))) {
                StubServer.log(line + " " + name + " -> 401 (wrong password)");
                refuse(ex, 401, 202, "wrong password");
            } else {
                String session = UUID.randomUUID().toString();
                boolean takenOver = sessions.put(name, session) != null;
                StubServer.log(line + " " + name + " -> 200" + (takenOver ? " (the earlier session is taken over)" : ""));
                answer(ex, map("session", session));
            }
        } else if (path.equals("/logout") && method.equals("POST")) {
            String name = str(in.get("username"));
            if (str(in.get("session")).equals(sessions.get(name))) sessions.remove(name);
            StubServer.log(line + " " + name + " -> 200");
            answer(ex, map());
        } else if (path.equals("/poll") && method.equals("GET")) {
            String name = query.get("username");
            if (server.data.find("user", "account", name) == null) {
                StubServer.log(line + " " + name + " -> 410 (user removed)");
                refuse(ex, 410, 207, "user removed");
            } else if (!String.valueOf(query.get("session")).equals(sessions.get(name))) {
                StubServer.log(line + " " + name + " -> 409 (logged in on another device)");
                refuse(ex, 409, 206, "logged in on another device");
            } else {
                List<Object> inbox = inboxes.remove(name);
                if (inbox == null) inbox = new ArrayList<Object>();
                else StubServer.log(line + " " + name + " -> 200 (" + inbox.size() + " messages)");
                answer(ex, inbox);
            }
        } else if (path.equals("/messages") && method.equals("POST")) {
            String from = str(in.get("from"));
            String to = str(in.get("to"));
            if (!in.containsKey("chatType")) in.put("chatType", "Chat");
            if (!in.containsKey("type")) in.put("type", "TXT");
            if (!in.containsKey("msgId")) in.put("msgId", UUID.randomUUID().toString());
            if (!in.containsKey("time")) in.put("time", System.currentTimeMillis());
            List<String> recipients = new ArrayList<String>();
            if ("GroupChat".equals(in.get("chatType"))) {
                Map<String, String> group = server.data.find("group", "groupId", to);
                if (group != null) recipients.addAll(members(group));
                recipients.remove(from);
            } else if (server.data.find("user", "account", to) != null) {
                recipients.add(to);
            }
            if (recipients.isEmpty()) {
                StubServer.log(line + " " + from + " -> " + to + " -> 404 (no such recipient)");
                refuse(ex, 404, 204, "no such recipient");
                return;
            }
            for (String r : recipients) {
                List<Object> inbox = inboxes.get(r);
                if (inbox == null) inboxes.put(r, inbox = new ArrayList<Object>());
                inbox.add(in);
            }
            StubServer.log(line + " " + from + " -> " + to + " (" + in.get("type") + ") -> 200, to " + recipients);
            answer(ex, map("msgId", in.get("msgId"), "time", in.get("time")));
        } else if (path.equals("/groups") && method.equals("POST")) {
            int id = 500;
            for (Map<String, String> g : server.data.all("group")) id = Math.max(id, Integer.parseInt(g.get("id")));
            id++;
            List<String> members = new ArrayList<String>();
            members.add(str(in.get("owner")));
            for (Object m : (List<Object>) in.get("members")) if (!members.contains(str(m))) members.add(str(m));
            Map<String, String> group = new LinkedHashMap<String, String>();
            group.put("kind", "group");
            group.put("id", String.valueOf(id));
            group.put("groupId", "g" + id);
            group.put("groupName", str(in.get("groupName")));
            group.put("members", String.join(",", members));
            group.put("quiet", "");
            group.put("org", "0");
            group.put("maxUsers", str(in.get("maxUsers")));
            group.put("style", str(in.get("style")));
            server.data.add(group);
            StubServer.log(line + " " + group.get("groupName") + " by " + members.get(0) + " -> 200 (" + group.get("groupId")
                    + ", " + group.get("style") + ", max " + group.get("maxUsers") + ")");
            answer(ex, map("id", group.get("id"), "groupId", group.get("groupId"), "groupName", group.get("groupName")));
        } else if (path.equals("/groups") && method.equals("GET")) {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, String> g : server.data.all("group")) {
                if (members(g).contains(query.get("username"))) {
                    out.add(map("groupId", g.get("groupId"), "groupName", g.get("groupName"), "owner", members(g).get(0)));
                }
            }
            StubServer.log(line + " " + query.get("username") + " -> 200 (" + out.size() + " groups)");
            answer(ex, out);
        } else if (path.equals("/contacts/invite") && method.equals("POST")) {
            String to = str(in.get("to"));
            if (server.data.find("user", "account", to) == null) {
                StubServer.log(line + " " + in.get("from") + " -> " + to + " -> 404 (user not found)");
                refuse(ex, 404, 204, "user not found");
                return;
            }
            Map<String, String> invite = new LinkedHashMap<String, String>();
            invite.put("kind", "invite");
            invite.put("from", str(in.get("from")));
            invite.put("to", to);
            invite.put("reason", str(in.get("reason")));
            server.data.add(invite);
            StubServer.log(line + " " + invite.get("from") + " -> " + to + " (" + invite.get("reason") + ") -> 200");
            answer(ex, map());
        } else if (path.startsWith("/users/") && method.equals("DELETE")) {
            Map<String, String> user = server.data.find("user", "account", path.substring("/users/".length()));
            if (user != null) server.data.remove(user);
            StubServer.log(line + " -> " + (user != null ? "200 (removed)" : "404"));
            answer(ex, map());
        } else if (path.startsWith("/conferences") || path.startsWith("/calls")) {
            calls(ex, method, path, in, line);
        } else {
            StubServer.log(line + " -> 404");
            refuse(ex, 404, 1, "no such request");
        }
    }

    // ---- calls: conferences and voice calls ----

    @SuppressWarnings("unchecked")
    private void calls(HttpExchange ex, String method, String path, Map<String, Object> in, String line) throws IOException {
        String[] p = path.split("/");
        String user = str(in.get("username"));
        if (path.equals("/conferences") && method.equals("POST")) {
            String id = "c" + (++conferencesMade + 100);
            Map<String, Object> c = map("confId", id, "password", str(in.get("password")),
                    "members", new ArrayList<Object>(Arrays.asList(user)), "streams", new ArrayList<Object>());
            conferences.put(id, c);
            StubServer.log(line + " " + user + " -> 200 (" + id + ")");
            answer(ex, map("confId", id));
            return;
        }
        if (path.equals("/calls") && method.equals("POST")) {
            String to = str(in.get("to"));
            if (server.data.find("user", "account", to) == null) {
                StubServer.log(line + " " + in.get("from") + " -> " + to + " -> 404 (user not found)");
                refuse(ex, 404, 204, "user not found");
                return;
            }
            String id = "v" + (++callsMade + 100);
            calls.put(id, map("callId", id, "from", str(in.get("from")), "to", to, "state", "ringing"));
            deliver(to, map("event", "call", "what", "incoming", "callId", id, "from", str(in.get("from")),
                    "type", str(in.get("type")), "ext", str(in.get("ext"))));
            StubServer.log(line + " " + in.get("from") + " -> " + to + " (" + in.get("type") + ") -> 200 (" + id + ")");
            answer(ex, map("callId", id));
            return;
        }
        if (p.length >= 3 && p[1].equals("calls")) {
            Map<String, Object> call = calls.get(p[2]);
            if (call == null) {
                StubServer.log(line + " -> 404 (no such call)");
                refuse(ex, 404, 1, "no such call");
            } else if (method.equals("GET")) {
                answer(ex, call);
            } else {
                String action = str(in.get("action"));
                call.put("state", action);
                String other = user.equals(call.get("from")) ? str(call.get("to")) : str(call.get("from"));
                deliver(other, map("event", "call", "what", action, "callId", p[2]));
                StubServer.log(line + " " + user + " " + action + " -> 200");
                answer(ex, map());
            }
            return;
        }
        Map<String, Object> c = p.length >= 3 ? conferences.get(p[2]) : null;
        if (c == null) {
            StubServer.log(line + " -> 404 (no such conference)");
            refuse(ex, 404, 1, "no such conference");
            return;
        }
        List<Object> members = (List<Object>) c.get("members");
        List<Object> streams = (List<Object>) c.get("streams");
        if (p.length == 3 && method.equals("GET")) {
            answer(ex, c);
        } else if (p.length == 4 && p[3].equals("members") && method.equals("POST")) {
            if (!c.get("password").equals(str(in.get("password")))) {
                StubServer.log(line + " " + user + " -> 403 (wrong password)");
                refuse(ex, 403, 1, "wrong password");
                return;
            }
            if (!members.contains(user)) members.add(user);
            tell(c, user, "memberJoined", null);
            StubServer.log(line + " " + user + " -> 200 (" + members.size() + " members, " + streams.size() + " streams)");
            answer(ex, map("confId", p[2], "streams", new ArrayList<Object>(streams)));
        } else if (p.length == 5 && p[3].equals("members") && method.equals("DELETE")) {
            for (Object s : new ArrayList<Object>(streams)) {
                if (p[4].equals(((Map<String, Object>) s).get("username"))) {
                    streams.remove(s);
                    tell(c, p[4], "streamRemoved", s);
                }
            }
            members.remove(p[4]);
            tell(c, p[4], "memberExited", null);
            if (members.isEmpty()) conferences.remove(p[2]);
            StubServer.log(line + " -> 200 (" + members.size() + " members left)");
            answer(ex, map());
        } else if (p.length == 4 && p[3].equals("streams") && method.equals("POST")) {
            int n = c.containsKey("next") ? (Integer) c.get("next") : 1;
            c.put("next", n + 1);
            String id = p[2] + "-s" + n;
            Map<String, Object> s = map("streamId", id, "username", user, "extension", str(in.get("extension")),
                    "videoOff", in.get("videoOff"), "mute", in.get("mute"));
            streams.add(s);
            tell(c, user, "streamAdded", s);
            StubServer.log(line + " " + user + " -> 200 (" + id + ")");
            answer(ex, map("streamId", id));
        } else if (p.length == 5 && p[3].equals("streams") && method.equals("DELETE")) {
            for (Object s : new ArrayList<Object>(streams)) {
                if (p[4].equals(((Map<String, Object>) s).get("streamId"))) {
                    streams.remove(s);
                    tell(c, str(((Map<String, Object>) s).get("username")), "streamRemoved", s);
                }
            }
            StubServer.log(line + " -> 200");
            answer(ex, map());
        } else {
            StubServer.log(line + " -> 404");
            refuse(ex, 404, 1, "no such request");
        }
    }

    /** A conference event to every member but the one it is about. */
    @SuppressWarnings("unchecked")
    private void tell(Map<String, Object> c, String about, String what, Object stream) {
        for (Object m : (List<Object>) c.get("members")) {
            if (!m.equals(about)) deliver(str(m), map("event", "conference", "confId", c.get("confId"), "what", what, "username", about, "stream", stream));
        }
    }

    private void deliver(String user, Object item) {
        List<Object> inbox = inboxes.get(user);
        if (inbox == null) inboxes.put(user, inbox = new ArrayList<Object>());
        inbox.add(item);
    }

    static List<String> members(Map<String, String> group) {
        return new ArrayList<String>(Arrays.asList(group.get("members").split(",")));
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void answer(HttpExchange ex, Object json) throws IOException {
        StubServer.sendJson(ex, 200, MiniJson.write(json));
    }

    private static void refuse(HttpExchange ex, int status, int code, String error) throws IOException {
        StubServer.sendJson(ex, status, MiniJson.write(map("code", code, "error", error)));
    }
}
