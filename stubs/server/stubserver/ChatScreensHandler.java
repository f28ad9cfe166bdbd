package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat screens' requests, for the user whose token comes as "Authorization: Bearer TOKEN" (401
 * without one). Profiles are the "user" records with their "profile" (sex 0 woman / 1 man, phone,
 * email, job); contacts are "contact" records (account, to, remark), one per direction.
 *
 * GET    /im/groups/members/info?userId=ID -> {id, account, name, headImageContent, email, phone, jobName,
 *        sex {code}, status {code}}: status 0 a contact, 3 not a contact, 4 the user themself
 * GET    /im/contacts?type=0 -> the user's contacts [{toUserId, toAccount, remark, headImage}]
 * POST   /im/contacts/application {toUserId, type} -> {} (kept as an "application" record)
 * DELETE /im/contacts/ID -> {} the contact is removed both ways (404 when not a contact)
 */
public class ChatScreensHandler implements HttpHandler {
    private final StubServer server;

    ChatScreensHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String line = method + " " + path;
        Map<String, String> me = server.tokenUser(ex, line);
        if (me == null) return;
        String account = me.get("account");
        Map<String, String> query = StubServer.params(ex, null);
        Map<String, Object> in = MiniJson.object(StubServer.body(ex));
        if (path.equals("/im/groups/members/info") && method.equals("GET")) {
            Map<String, String> user = server.data.find("user", "id", query.get("userId"));
            if (user == null) {
                StubServer.log(line + " " + query.get("userId") + " -> 404");
                StubServer.sendJson(ex, 404, "{}");
                return;
            }
            Map<String, String> profile = server.data.find("profile", "id", user.get("id"));
            int status = user.get("id").equals(me.get("id")) ? 4 : contact(account, user.get("account")) != null ? 0 : 3;
            Map<String, Object> out = ChatService.map("id", user.get("id"), "account", user.get("account"), "name", user.get("name"),
                    "headImageContent", "", "status", ChatService.map("code", status));
            if (profile != null) {
                out.put("email", profile.get("email"));
                out.put("phone", profile.get("phone"));
                out.put("jobName", profile.get("job"));
                if (!profile.get("sex").isEmpty()) out.put("sex", ChatService.map("code", Integer.parseInt(profile.get("sex"))));
            }
            StubServer.log(line + " " + user.get("account") + " for " + account + " -> 200 (status " + status + ")");
            StubServer.sendJson(ex, 200, MiniJson.write(out));
        } else if (path.equals("/im/contacts") && method.equals("GET")) {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, String> c : server.data.all("contact")) {
                Map<String, String> user = server.data.find("user", "account", c.get("to"));
                if (c.get("account").equals(account) && user != null) {
                    out.add(ChatService.map("toUserId", user.get("id"), "toAccount", user.get("account"), "remark", c.get("remark"), "headImage", ""));
                }
            }
            StubServer.log(line + " " + account + " -> 200 (" + out.size() + " contacts)");
            StubServer.sendJson(ex, 200, MiniJson.write(out));
        } else if (path.equals("/im/contacts/application") && method.equals("POST")) {
            Map<String, String> to = server.data.find("user", "id", ChatService.str(in.get("toUserId")));
            if (to == null) {
                StubServer.log(line + " " + account + " -> " + in.get("toUserId") + " -> 404");
                StubServer.sendJson(ex, 404, "{}");
                return;
            }
            Map<String, String> application = new LinkedHashMap<String, String>();
            application.put("kind", "application");
            application.put("from", account);
            application.put("to", to.get("account"));
            application.put("type", ChatService.str(in.get("type")));
            server.data.add(application);
            StubServer.log(line + " " + account + " -> " + to.get("account") + " -> 200");
            StubServer.sendJson(ex, 200, "{}");
        } else if (path.startsWith("/im/contacts/") && method.equals("DELETE")) {
            Map<String, String> user = server.data.find("user", "id", path.substring("/im/contacts/".length()));
            Map<String, String> mine = user == null ? null : contact(account, user.get("account"));
            if (mine == null) {
                StubServer.log(line + " " + account + " -> 404 (not a contact)");
                StubServer.sendJson(ex, 404, "{}");
                return;
            }
            server.data.remove(mine);
            Map<String, String> theirs = contact(user.get("account"), account);
            if (theirs != null) server.data.remove(theirs);
            StubServer.log(line + " " + account + " -> 200 (" + user.get("account") + " removed)");
            StubServer.sendJson(ex, 200, "{}");
        } else {
            StubServer.log(line + " -> 404");
            StubServer.sendJson(ex, 404, "{}");
        }
    }

    private Map<String, String> contact(String account, String to) {
        for (Map<String, String> c : server.data.all("contact")) {
            if (c.get("account").equals(account) && c.get("to").equals(to)) return c;
        }
        return null;
    }
}
