package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The IM REST requests under baseUrl (/im/..., /notices/...), for the user whose token comes as
 * "Authorization: Bearer TOKEN" (401 without one).
 *
 * GET /im/groups -> the user's groups [{id, groupId, groupName, headImage, notification, owner}]
 * PUT /notices/correctBadge {badgeNum} -> the badge: the app's unread chat messages plus the user's unread notices
 * POST /im/contacts/push {userIds[], title, content, badgeNumber, customs} -> {} (kept as "pushed" records)
 */
public class ImHandler implements HttpHandler {
    private final StubServer server;

    ImHandler(StubServer server) {
        this.server = server;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String line = method + " " + path;
        Map<String, String> user = server.tokenUser(ex, line);
        if (user == null) return;
        String account = user.get("account");
        Map<String, Object> in = MiniJson.object(StubServer.body(ex));
        if (path.equals("/im/groups") && method.equals("GET")) {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, String> g : server.data.all("group")) {
                List<String> members = ChatService.members(g);
                if (!members.contains(account)) continue;
                boolean quiet = java.util.Arrays.asList(String.valueOf(g.get("quiet")).split(",")).contains(account);
                out.add(ChatService.map("id", g.get("id"), "groupId", g.get("groupId"), "groupName", g.get("groupName"),
                        "headImage", "", "notification", !quiet, "owner", members.get(0)));
            }
            StubServer.log(line + " " + account + " -> 200 (" + out.size() + " groups)");
            StubServer.sendJson(ex, 200, MiniJson.write(out));
        } else if (path.equals("/notices/correctBadge") && method.equals("PUT")) {
            long chat = ((Number) in.get("badgeNum")).longValue();
            Map<String, String> notices = server.data.find("notices", "account", account);
            long badge = chat + (notices == null ? 0 : Long.parseLong(notices.get("unread")));
            StubServer.log(line + " " + account + " badgeNum=" + chat + " -> 200 (" + badge + ")");
            StubServer.send(ex, 200, "text/plain", String.valueOf(badge).getBytes("UTF-8"));
        } else if (path.equals("/im/contacts/push") && method.equals("POST")) {
            // calls: a push notice to users by their ids (the video chat invitation), kept as "pushed" records
            List<String> to = new ArrayList<String>();
            for (Object id : (List<Object>) in.get("userIds")) {
                Map<String, String> u = server.data.find("user", "id", String.valueOf(id));
                if (u == null) continue;
                to.add(u.get("account"));
                Map<String, String> pushed = new java.util.LinkedHashMap<String, String>();
                pushed.put("kind", "pushed");
                pushed.put("from", account);
                pushed.put("to", u.get("account"));
                pushed.put("title", String.valueOf(in.get("title")));
                pushed.put("content", String.valueOf(in.get("content")));
                pushed.put("customs", MiniJson.write(in.get("customs")));
                server.data.add(pushed);
            }
            StubServer.log(line + " " + account + " -> 200, to " + to + " (" + in.get("content") + ")");
            StubServer.sendJson(ex, 200, "{}");
        } else {
            StubServer.log(line + " -> 404");
            StubServer.sendJson(ex, 404, "{}");
        }
    }
}
