package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST {pushUrl}/startpush (pushUrl = BASE/push): the push server's binding of a device (deviceid, push_token,
 * push_mode, device_other_info) to a user (userid, user_other_info) of an app (appkey). One binding per app and
 * device, kept as "pushbinding" records; with unbind_other_device "true" the user's other devices of that app
 * are dropped.
 */
class PushHandler implements HttpHandler {

    private static final String[] FIELDS = {"appkey", "userid", "deviceid", "push_token", "device_type", "push_mode",
            "device_other_info", "user_other_info"};

    private final StubServer server;

    PushHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex, StubServer.body(ex));
        String appkey = p.get("appkey"), userid = p.get("userid"), deviceid = p.get("deviceid");
        if (appkey == null || deviceid == null || deviceid.isEmpty()) {
            StubServer.log("POST /push/startpush -> 400 (no appkey or deviceid)");
            StubServer.sendJson(ex, 400, "{\"success\":false,\"msg\":\"appkey and deviceid are required\"}");
            return;
        }
        int dropped = 0;
        synchronized (server.data) {
            for (Map<String, String> b : server.data.all("pushbinding")) {
                boolean sameDevice = appkey.equals(b.get("appkey")) && deviceid.equals(b.get("deviceid"));
                boolean otherDeviceOfUser = "true".equals(p.get("unbind_other_device")) && userid != null && !userid.isEmpty()
                        && appkey.equals(b.get("appkey")) && userid.equals(b.get("userid"));
                if (sameDevice || otherDeviceOfUser) {
                    server.data.remove(b);
                    if (!sameDevice) dropped++;
                }
            }
            Map<String, String> binding = new LinkedHashMap<String, String>();
            binding.put("kind", "pushbinding");
            for (String f : FIELDS) binding.put(f, p.containsKey(f) ? p.get(f) : "");
            server.data.add(binding);
        }
        StubServer.log("POST /push/startpush: app " + appkey + " device " + deviceid + " (" + p.get("push_mode")
                + ", token " + p.get("push_token") + ") bound to user '" + userid + "'"
                + (dropped > 0 ? ", " + dropped + " other device(s) of the user dropped" : ""));
        StubServer.sendJson(ex, 200, "{\"success\":true,\"msg\":\"ok\",\"unbound\":" + dropped + "}");
    }
}
