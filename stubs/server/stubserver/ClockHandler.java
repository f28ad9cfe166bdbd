/*
 * Answers the clock-in requests from the seed data. Each request is first checked against the
 * user's password and the service's key. The clock rule then splits the day halfway between on and
 * off duty: with on 09:00 and off 18:00 the gap is 540 minutes, so the split is 13:30 and a call
 * at 13:29 counts as on duty. subPunchclock stores or updates the punch record before the shared
 * status steps read it back. getPunchclockInfo adds the service's sites, and the first site gives
 * the top-level position.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The clock-in endpoints under /webController/ (query loginName, password, serviceName; header X-SERVICE-KEY).
 * Data: {@code clockservice|name|key}, {@code clockrule|service|on|off} (HH:mm), {@code clocksite|service|latitude|longitude|range};
 * each clock-in is kept as {@code punch|account|service|day|period|time}. The day is split halfway between the on- and
 * off-duty times: before that the on-duty clock-in is due, after it the off-duty one. Status: 1 on-duty to clock,
 * 2 on time, 3 late, 4 off-duty to clock, 5 normal, 6 early; judgeClockTime: 1 normal, 2 late, 3 early.
 * A wrong user, password, service or key is refused: getPunchclockInfo answers clockFlag "false" with a message that
 * says which, the others {}.
 */
public class ClockHandler implements HttpHandler {

    /** The time requests are judged at (tests fix it). */
    public static volatile Clock clock = Clock.systemDefaultZone();

    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    private final StubServer server;

    ClockHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring("/webController/".length());
        Map<String, String> q = StubServer.params(ex, null);
        String account = q.get("loginName");
        Map<String, String> user = server.data.find("user", "account", account);
        Map<String, String> service = server.data.find("clockservice", "name", q.get("serviceName"));
        boolean wrongLogin = user == null || !user.get("password").equals(q.get("password"));
        if (wrongLogin || service == null || !service.get("key").equals(ex.getRequestHeaders().getFirst("X-SERVICE-KEY"))) {
            String msg = wrongLogin ? "用户名或密码错误" : "考勤服务或密钥错误";
            String refused = action.equals("getPunchclockInfo") ? "{\"clockFlag\":\"false\",\"msg\":\"" + msg + "\"}" : "{}";
            StubServer.log("GET /webController/" + action + " " + account + " -> " + refused);
            StubServer.sendJson(ex, 200, refused);
            return;
        }
        String name = service.get("name");
        Map<String, String> rule = server.data.find("clockrule", "service", name);
        LocalDateTime now = LocalDateTime.now(clock);
        String json;
        if (rule == null) {
            json = action.equals("getPunchclockInfo") ? "{\"clockFlag\":\"false\",\"msg\":\"没有配置考勤规则\"}" : "{}";
        } else {
            LocalTime on = LocalTime.parse(rule.get("on"));
            LocalTime off = LocalTime.parse(rule.get("off"));
            LocalTime time = now.toLocalTime().withSecond(0).withNano(0);
            boolean onDuty = time.isBefore(on.plusMinutes(on.until(off, java.time.temporal.ChronoUnit.MINUTES) / 2));
            String period = onDuty ? "on" : "off";
            if (action.equals("judgeClockTime")) {
                String status = onDuty ? (time.isAfter(on) ? "2" : "1") : (time.isBefore(off) ? "3" : "1");
                json = "{\"status\":\"" + status + "\",\"clockTime\":\"" + time.format(HH_MM) + "\"}";
            } else {
                if (action.equals("subPunchclock")) {
                    punch(account, name, now.toLocalDate().toString(), period, time.format(HH_MM));
                }
                Map<String, String> punch = findPunch(account, name, now.toLocalDate().toString(), period);
                String clockTime = punch == null ? "" : punch.get("time");
                String ruleTime = (onDuty ? on : off).format(HH_MM);
                String status;
                if (punch == null) {
                    status = onDuty ? "1" : "4";
                } else if (onDuty) {
                    status = LocalTime.parse(clockTime).isAfter(on) ? "3" : "2";
                } else {
                    status = LocalTime.parse(clockTime).isBefore(off) ? "6" : "5";
                }
                if (action.equals("subPunchclock")) {
                    json = "{\"clockStatus\":\"" + status + "\",\"clockTime\":\"" + clockTime + "\",\"ruleTime\":\"" + ruleTime + "\"}";
                } else if (action.equals("getPunchclockInfo")) {
                    json = info(name, status, clockTime, ruleTime);
                } else {
                    json = "{}";
                }
            }
        }
        StubServer.log("GET /webController/" + action + " " + account + " at " + now.toLocalTime().format(HH_MM) + " -> " + json);
        StubServer.sendJson(ex, 200, json);
    }

    private String info(String service, String status, String clockTime, String ruleTime) {
        StringBuilder sites = new StringBuilder();
        List<Map<String, String>> all = server.data.all("clocksite");
        Map<String, String> first = null;
        for (Map<String, String> site : all) {
            if (!service.equals(site.get("service"))) continue;
            if (first == null) first = site;
            if (sites.length() > 0) sites.append(',');
            sites.append("{\"latitude\":\"").append(site.get("latitude")).append("\",\"longitude\":\"").append(site.get("longitude"))
                    .append("\",\"range\":\"").append(site.get("range")).append("\"}");
        }
        return "{\"clockFlag\":\"true\",\"msg\":\"\",\"clockStatus\":\"" + status + "\",\"clockTime\":\"" + clockTime
                + "\",\"ruleTime\":\"" + ruleTime + "\",\"latitude\":\"" + (first == null ? "" : first.get("latitude"))
                + "\",\"longitude\":\"" + (first == null ? "" : first.get("longitude"))
                + "\",\"range\":\"" + (first == null ? "" : first.get("range")) + "\",\"coordinate\":[" + sites + "]}";
    }

    private Map<String, String> findPunch(String account, String service, String day, String period) {
        for (Map<String, String> p : server.data.all("punch")) {
            if (account.equals(p.get("account")) && service.equals(p.get("service")) && day.equals(p.get("day"))
                    && period.equals(p.get("period"))) return p;
        }
        return null;
    }

    /** Keeps the clock-in; clocking again in the same period updates its time. */
    private synchronized void punch(String account, String service, String day, String period, String time) {
        Map<String, String> p = findPunch(account, service, day, period);
        if (p == null) {
            p = new LinkedHashMap<String, String>();
            p.put("kind", "punch");
            p.put("account", account);
            p.put("service", service);
            p.put("day", day);
            p.put("period", period);
            server.data.add(p);
        }
        p.put("time", time);
    }
}
