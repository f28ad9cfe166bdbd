/*
 * Keeps group state in the seed records themselves: members and quiet are comma lists on the group
 * record, and the first member counts as owner. Each step reads, edits and writes those lists back
 * under the handler's lock. Events are delivered through a per-account queue held in memory:
 * report and leave append to it, and a GET of group-events removes and returns that user's queue,
 * so each event is handed out once. Requests whose group id matches no record go to ImHandler,
 * except the organisation lookup, which answers an empty body.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The group screens' requests on the seeded groups (ID is the server's id, e.g. 501), for the user whose
 * token comes as "Authorization: Bearer TOKEN", and the group events the chat service reports to members.
 *
 * GET    /im/groups/ID/members -> [{memberId, account, remark, nickName, headImage, notification}], owner first
 * PUT    /im/groups/ID {groupName} renames the group
 * PUT    /im/groups/ID/notification/on|off: on blocks the group's notifications for the user, off lets them through
 * POST   /im/groups/ID/members {ids: "1002,1003"} adds those users (by id)
 * DELETE /im/groups/ID/members: the user leaves; the owner (first member) dissolves the group
 * DELETE /im/groups/ID/members/UID: the owner removes that member
 * GET    /em/organization/org-group/ID -> the group when it is an organisation group, else an empty body
 * GET    /chat/group-events?username= -> that user's group events since the last call [{event, groupId, groupName, member}]
 * POST   /chat/group-events {groupId, event, member}: the service reports an event (e.g. adminAdded) to the group's other members
 * Other paths under /im/groups/ go to ImHandler.
 */
public class GroupHandler implements HttpHandler {
    private final StubServer server;
    private final Map<String, List<Object>> events = new HashMap<String, List<Object>>();

    GroupHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String line = method + " " + path;
        String[] p = path.split("/");
        if (path.startsWith("/chat/group-events")) {
            Map<String, Object> in = MiniJson.object(StubServer.body(ex));
            synchronized (this) {
                if (method.equals("POST")) {
                    Map<String, String> g = server.data.find("group", "groupId", ChatService.str(in.get("groupId")));
                    if (g != null) report(g, ChatService.str(in.get("event")), ChatService.str(in.get("member")), null);
                    StubServer.log(line + " " + in + " -> " + (g == null ? 404 : 200));
                    StubServer.sendJson(ex, g == null ? 404 : 200, "{}");
                } else {
                    String name = StubServer.params(ex, null).get("username");
                    List<Object> mine = events.remove(name);
                    if (mine != null) StubServer.log(line + " " + name + " -> 200 (" + mine.size() + " events)");
                    StubServer.sendJson(ex, 200, MiniJson.write(mine == null ? new ArrayList<Object>() : mine));
                }
            }
            return;
        }
        // /im/groups/ID[/members[/UID] | /notification/on|off], /em/organization/org-group/ID
        boolean org = path.startsWith("/em/");
        Map<String, String> g = p.length > (org ? 4 : 3) ? server.data.find("group", "id", p[org ? 4 : 3]) : null;
        if (g == null && !org) {
            new ImHandler(server).handle(ex);
            return;
        }
        Map<String, String> user = server.tokenUser(ex, line);
        if (user == null) return;
        String account = user.get("account");
        Map<String, Object> in = MiniJson.object(StubServer.body(ex));
        String answer = "{}";
        String did;
        int status = 200;
        synchronized (this) {
            List<String> members = g == null ? new ArrayList<String>() : ChatService.members(g);
            List<String> quiet = g == null ? new ArrayList<String>() : list(g.get("quiet"));
            if (org) {
                answer = g != null && "1".equals(g.get("org")) ? MiniJson.write(ChatService.map("id", g.get("id"), "groupName", g.get("groupName"))) : "";
                did = answer.isEmpty() ? "not an organisation group" : "organisation group";
            } else if (!members.contains(account)) {
                status = 403;
                did = account + " is not a member";
            } else if (p.length == 5 && p[4].equals("members") && method.equals("GET")) {
                List<Object> out = new ArrayList<Object>();
                for (String m : members) {
                    Map<String, String> u = server.data.find("user", "account", m);
                    out.add(ChatService.map("memberId", u.get("id"), "account", m, "remark", u.get("name"), "nickName", u.get("name"),
                            "headImage", "", "notification", !quiet.contains(m)));
                }
                answer = MiniJson.write(out);
                did = members.size() + " members";
            } else if (p.length == 4 && method.equals("PUT")) {
                g.put("groupName", ChatService.str(in.get("groupName")));
                did = "renamed " + g.get("groupName");
            } else if (p.length == 6 && p[4].equals("notification") && method.equals("PUT")) {
                quiet.remove(account);
                if (p[5].equals("on")) quiet.add(account);
                g.put("quiet", String.join(",", quiet));
                did = "quiet " + quiet;
            } else if (p.length == 5 && p[4].equals("members") && method.equals("POST")) {
                List<String> added = new ArrayList<String>();
                for (String id : ChatService.str(in.get("ids")).split(",")) {
                    Map<String, String> u = server.data.find("user", "id", id);
                    if (u == null || members.contains(u.get("account"))) continue;
                    report(g, "memberJoined", u.get("account"), null);
                    members.add(u.get("account"));
                    added.add(u.get("account"));
                }
                g.put("members", String.join(",", members));
                did = "added " + added;
            } else if (p.length == 5 && p[4].equals("members") && method.equals("DELETE")) {
                if (members.get(0).equals(account)) {
                    report(g, "groupDestroyed", null, account);
                    server.data.remove(g);
                    did = "dissolved by the owner";
                } else {
                    leave(g, account, "memberExited");
                    did = account + " left";
                }
            } else if (p.length == 6 && p[4].equals("members") && method.equals("DELETE")) {
                Map<String, String> u = server.data.find("user", "id", p[5]);
                String removed = u == null ? null : u.get("account");
                if (!members.get(0).equals(account) || account.equals(removed) || !members.contains(removed)) {
                    status = 403;
                    did = "refused (only the owner removes another member)";
                } else {
                    leave(g, removed, "userRemoved");
                    did = "removed " + removed;
                }
            } else {
                status = 404;
                did = "no such request";
            }
        }
        StubServer.log(line + " " + account + " -> " + status + " (" + did + ")");
        StubServer.sendJson(ex, status, answer);
    }

    /** account leaves the group: it hears `event` (unless memberExited), the others memberExited. */
    private void leave(Map<String, String> g, String account, String event) {
        List<String> members = ChatService.members(g);
        members.remove(account);
        List<String> quiet = list(g.get("quiet"));
        quiet.remove(account);
        g.put("members", String.join(",", members));
        g.put("quiet", String.join(",", quiet));
        if (!event.equals("memberExited")) queue(account, g, event, account);
        report(g, "memberExited", account, null);
    }

    /** The event goes to every member of the group but `except`. */
    private void report(Map<String, String> g, String event, String member, String except) {
        for (String m : ChatService.members(g)) {
            if (!m.equals(except) && !m.equals(member)) queue(m, g, event, member);
        }
    }

    private void queue(String account, Map<String, String> g, String event, String member) {
        List<Object> mine = events.get(account);
        if (mine == null) events.put(account, mine = new ArrayList<Object>());
        mine.add(ChatService.map("event", event, "groupId", g.get("groupId"), "groupName", g.get("groupName"), "member", member == null ? "" : member));
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<String>();
        for (String s : String.valueOf(csv).split(",")) if (!s.isEmpty() && !s.equals("null")) out.add(s);
        return out;
    }
}
