// Stand-in for the app's backend server (not the real one): the data store and the 43 cmds, answering as
// the app's client code expects. All state lives in one JSONObject (`db`, tables keyed by id) that
// TeamServer saves to <dataDir>/db.json; uploaded files and images live under <dataDir>/files and /static.
package teamserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backend {
    static final long NEWEST = 9999999999L;
    static final long MAX_SPACE = 500L * 1024 * 1024, MAX_FILE = 20L * 1024 * 1024, MAX_IMAGE = 2L * 1024 * 1024;
    static final int MAX_MEMBER = 20, MAX_TEAMS = 100, MAX_CONTENT = 2_000_000, LOCK_SECONDS = 30 * 60;
    static final Set<String> READ_ONLY = Set.of("checkMobile", "getFeedback", "getTeams", "getMembers", "getTeamInfo",
            "downloadFile", "getNotes", "getTasks", "getNote", "getTask", "getReplys", "getNoteNews", "search");
    static final Set<String> CLIENT_ONLY = Set.of("checkMobile", "register", "login", "resetPassword");
    static final String[] TABLES = {"clients", "sessions", "users", "sms", "teams", "members", "notes", "news", "files",
            "feedback"};

    /** A per-cmd error: the reply is {"resultCode": code}. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code) { super("resultCode " + code); this.code = code; }
    }

    /** One request: merged params, the uploaded part (if any), the caller, and raw bytes to send back. */
    static final class Req {
        String cmd;
        final Map<String, String> p = new LinkedHashMap<>();
        byte[] file;
        String fileName;
        JSONObject user;
        byte[] outBytes;
    }

    interface Fn { JSONObject apply(JSONObject row) throws Exception; }

    final File dataDir;
    final SecureRandom rnd = new SecureRandom();
    JSONObject db;
    String baseUrl, publicBaseUrl, upgradeVersion, upgradeMinVersion, upgradeDesc, pushApiKey;

    Backend(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        File f = new File(dataDir, "db.json");
        if (f.exists()) {
            db = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } else {
            db = obj("nextId", 10001, "clock", 0, "secret", token());
            for (String t : TABLES) db.put(t, new JSONObject());
            // The trial account: password hash = MD5(MD5("000")), both uppercase hex, as the client sends it.
            addUser("13300000000", "047B79F1168E3030BBDCA206E7D4B351");
        }
    }

    synchronized void save() throws IOException {
        File tmp = new File(dataDir, "db.json.tmp");
        Files.write(tmp.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dataDir, "db.json").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    // ------------------------------------------------------------------ dispatch

    JSONObject handle(Req q) throws Exception {
        String cmd = q.cmd;
        if (!cmd.equals("registerClient")) {
            if (!table("clients").has(str(q, "clientToken"))) throw new Fail(10001);
            boolean needLogin = !CLIENT_ONLY.contains(cmd)
                    && !(cmd.equals("getSMSCode") && str(q, "vtype").equals("forgotPassword"));
            if (needLogin) {
                JSONObject s = table("sessions").optJSONObject(str(q, "accessToken"));
                q.user = s == null ? null : row("users", s.optLong("userId"));
                if (q.user == null) throw new Fail(10002);
            }
        }
        switch (cmd) {
            case "registerClient": return registerClient(q);
            case "checkMobile": return ok().put("mobileType", userByMobile(str(q, "mobile")) != null ? "registered" : "unregistered");
            case "register": return register(q);
            case "login": return login(q);
            case "getNotification": return getNotification(q);
            case "setUserInfo": return setUserInfo(q);
            case "changePassword": return changePassword(q);
            case "changeMobile": return changeMobile(q);
            case "logout": return logout(q);
            case "updatePushId": return updatePushId(q);
            case "getSMSCode": return getSMSCode(q);
            case "resetPassword": return resetPassword(q);
            case "newFeedback": return newFeedback(q);
            case "getFeedback": return getFeedback(q);
            case "uploadAvatar": return uploadAvatar(q);
            case "getAts": return getAts(q);
            case "createTeam": return createTeam(q);
            case "deleteTeam": return deleteTeam(q);
            case "setTeamInfo": return setTeamInfo(q);
            case "getTeams": return getTeams(q);
            case "getTeamNews": return getTeamNews(q);
            case "invite": return invite(q);
            case "handleInvite": return handleInvite(q);
            case "getMembers": return getMembers(q);
            case "remove": return remove(q);
            case "getTeamInfo": return getTeamInfo(q);
            case "addAdmin": return setAdmin(q, true);
            case "delAdmin": return setAdmin(q, false);
            case "uploadLogo": return uploadLogo(q);
            case "uploadFile": return uploadFile(q);
            case "downloadFile": return downloadFile(q);
            case "saveNote": return saveNote(q);
            case "getNotes": return getNotes(q);
            case "getTasks": return getTasks(q);
            case "getNote": return getNote(q, false);
            case "getTask": return getNote(q, true);
            case "getReplys": return getReplys(q);
            case "getNoteNews": return getNoteNews(q);
            case "deleteNote": return deleteNote(q);
            case "lockNote": return lockNote(q);
            case "setTaskStatus": return setTaskStatus(q);
            case "search": return search(q);
            case "copyNoteAtt": return copyNoteAtt(q);
            default: throw new Fail(90000);
        }
    }

    // ------------------------------------------------------------------ client, account and session

    JSONObject registerClient(Req q) throws Exception {
        String tok = str(q, "clientToken");
        if (!table("clients").has(tok)) tok = token();
        JSONObject c = obj("createdAt", wall());
        for (String k : new String[] {"devKey", "client", "clientVersion", "channel", "device", "deviceId", "platform"})
            c.put(k, str(q, k));
        table("clients").put(tok, c);
        return ok().put("clientToken", tok);
    }

    JSONObject register(Req q) throws Exception {
        String mobile = str(q, "mobile").trim(), pw = str(q, "password");
        if (mobile.isEmpty() || pw.isEmpty() || !md5(mobile + pw).equalsIgnoreCase(str(q, "vcode"))) throw new Fail(20032);
        if (userByMobile(mobile) != null) throw new Fail(20031);
        JSONObject u = addUser(mobile, pw);
        for (JSONObject m : select("members", x -> true))
            if (m.optString("status").equals("invite") && m.optLong("userId") == 0 && m.optString("mobile").equals(mobile))
                m.put("userId", u.getLong("userId"));
        return ok();
    }

    JSONObject login(Req q) throws Exception {
        JSONObject u = userByMobile(str(q, "mobile").trim());
        if (u == null) throw new Fail(20041);
        if (!u.optString("password").equalsIgnoreCase(str(q, "password"))) throw new Fail(20042);
        if (!str(q, "pushUserId").isEmpty() && !str(q, "pushChannelId").isEmpty())
            u.put("pushUserId", str(q, "pushUserId")).put("pushChannelId", str(q, "pushChannelId"));
        String tok = token();
        table("sessions").put(tok, obj("userId", u.getLong("userId"), "clientToken", str(q, "clientToken"), "createdAt", wall()));
        return ok().put("accessToken", tok).put("userInfo", userInfo(u));
    }

    JSONObject getNotification(Req q) throws Exception {
        long me = q.user.getLong("userId");
        JSONArray a = new JSONArray();
        for (JSONObject m : select("members", x -> true)) {
            JSONObject team = row("teams", m.optLong("teamId"));
            if (team == null || !m.optString("status").equals("invite") || !invitesUser(m, q.user)) continue;
            String inviter = m.optString("inviteName");
            if (inviter.isEmpty()) inviter = nameOf(m.optLong("inviterId"));
            a.put(obj("type", "invite", "extra", String.valueOf(team.getLong("teamId")),
                    "message", inviter + " invites you to join the team \"" + team.optString("name") + "\""));
        }
        if (pushApiKey != null && !pushApiKey.isEmpty()) a.put(obj("type", "pushAccessToken", "value", pushApiKey));
        if (upgradeVersion != null && !upgradeVersion.isEmpty())
            a.put(obj("type", "androidUpgrade", "version", upgradeVersion,
                    "minimumVersion", upgradeMinVersion == null || upgradeMinVersion.isEmpty() ? "0" : upgradeMinVersion,
                    "desc", upgradeDesc == null ? "" : upgradeDesc));
        List<JSONObject> replies = select("feedback", f -> f.optLong("userId") == me && f.optBoolean("staff") && !f.optBoolean("notified"));
        replies.sort((x, y) -> Long.compare(x.optLong("createTime"), y.optLong("createTime")));
        for (JSONObject f : replies) {
            a.put(obj("type", "feedback", "feedbackId", f.getLong("feedbackId"), "content", f.optString("content"),
                    "createTime", f.getLong("createTime")));
            f.put("notified", true);
        }
        return ok().put("notifications", a);
    }

    JSONObject setUserInfo(Req q) throws Exception {
        String name = str(q, "userName").trim();
        q.user.put("name", name.isEmpty() ? q.user.optString("mobile") : name);
        return ok();
    }

    JSONObject changePassword(Req q) throws Exception {
        if (!q.user.optString("password").equalsIgnoreCase(str(q, "oldPassword"))) throw new Fail(20261);
        if (!str(q, "newPassword").isEmpty()) q.user.put("password", str(q, "newPassword").toUpperCase());
        return ok(); // sessions stay valid: the client does not update its stored password
    }

    JSONObject changeMobile(Req q) throws Exception {
        String mobile = str(q, "mobile").trim(), code = str(q, "smscode").trim();
        long me = q.user.getLong("userId");
        if (code.isEmpty()) throw new Fail(20484);
        if (!q.user.optString("password").equalsIgnoreCase(str(q, "oldPassword"))) throw new Fail(20481);
        if (userByMobile(mobile) != null) throw new Fail(20275);
        JSONObject c = table("sms").optJSONObject(mobile);
        checkCode(c, "changeMobile", code, 20482, 20483, 20482);
        if (c.optLong("userId") != me) throw new Fail(20482);
        c.put("used", true);
        if (q.user.optString("name").equals(q.user.optString("mobile"))) q.user.put("name", mobile);
        q.user.put("mobile", mobile);
        for (JSONObject m : select("members", x -> true)) {
            if (m.optLong("userId") == me) m.put("mobile", mobile);
            else if (m.optLong("userId") == 0 && m.optString("mobile").equals(mobile)) m.put("userId", me);
        }
        return ok();
    }

    JSONObject logout(Req q) throws Exception {
        table("sessions").remove(str(q, "accessToken"));
        q.user.put("pushUserId", "").put("pushChannelId", "");
        return ok();
    }

    JSONObject updatePushId(Req q) throws Exception {
        q.user.put("pushUserId", str(q, "pushUserId")).put("pushChannelId", str(q, "pushChannelId"));
        return ok();
    }

    JSONObject getSMSCode(Req q) throws Exception {
        String mobile = str(q, "mobile").trim(), vtype = str(q, "vtype");
        if (vtype.equals("forgotPassword")) {
            if (mobile.isEmpty() || userByMobile(mobile) == null) throw new Fail(20272);
        } else if (vtype.equals("changeMobile")) {
            if (userByMobile(mobile) != null) throw new Fail(20275);
        } else {
            throw new Fail(20271);
        }
        JSONObject old = table("sms").optJSONObject(mobile);
        if (old != null && wall() - old.optLong("createdAt") < 60) throw new Fail(20273);
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        table("sms").put(mobile, obj("mobile", mobile, "vtype", vtype, "code", code, "createdAt", wall(),
                "expiresAt", wall() + 600, "used", false, "userId", q.user == null ? 0 : q.user.getLong("userId")));
        System.out.println("SMS to " + mobile + ": " + code);
        return ok();
    }

    JSONObject resetPassword(Req q) throws Exception {
        String mobile = str(q, "mobile").trim(), code = str(q, "smscode").trim();
        JSONObject u = userByMobile(mobile);
        if (u == null) throw new Fail(20281);
        if (code.isEmpty()) throw new Fail(20284);
        JSONObject c = table("sms").optJSONObject(mobile);
        checkCode(c, "forgotPassword", code, 20282, 20283, 20284);
        c.put("used", true);
        if (!str(q, "newPassword").isEmpty()) u.put("password", str(q, "newPassword").toUpperCase());
        return ok();
    }

    void checkCode(JSONObject c, String vtype, String code, int wrong, int invalid, int wrongType) throws Fail {
        if (c == null) throw new Fail(wrong);
        if (!c.optString("vtype").equals(vtype)) throw new Fail(wrongType);
        if (!c.optString("code").equals(code)) throw new Fail(wrong);
        if (c.optBoolean("used") || wall() > c.optLong("expiresAt")) throw new Fail(invalid);
    }

    JSONObject newFeedback(Req q) throws Exception {
        String content = str(q, "content").trim();
        if (content.isEmpty()) throw new Fail(20401);
        addFeedback(q.user.getLong("userId"), content, "feedbackNew", false);
        return ok();
    }

    JSONObject getFeedback(Req q) throws Exception {
        long me = q.user.getLong("userId");
        return ok().put("feedback", page(select("feedback", f -> f.optLong("userId") == me), "createTime", q,
                f -> obj("feedbackId", f.getLong("feedbackId"), "content", f.optString("content"),
                        "createTime", f.getLong("createTime"), "status", f.optString("status"))));
    }

    /** Staff replies show under the app's name; the user's earlier feedback becomes "feedbackReaded". */
    long addFeedback(long userId, String content, String status, boolean staff) throws JSONException {
        if (staff)
            for (JSONObject f : select("feedback", f -> f.optLong("userId") == userId && f.optString("status").equals("feedbackNew")))
                f.put("status", "feedbackReaded");
        long id = newId();
        table("feedback").put(String.valueOf(id), obj("feedbackId", id, "userId", userId, "content", content,
                "createTime", tick(), "status", status, "staff", staff, "notified", !staff));
        return id;
    }

    JSONObject uploadAvatar(Req q) throws Exception {
        long me = q.user.getLong("userId");
        String path = saveImage(q, "avatar", "u" + me);
        q.user.put("avatar", path);
        return ok().put("avatarUrl", url(path));
    }

    JSONObject getAts(Req q) throws Exception {
        long me = q.user.getLong("userId");
        long from = num(q, "fromTime"), previous = q.user.optLong("lastGetAts");
        Set<Long> teams = new LinkedHashSet<>(), users = new LinkedHashSet<>();
        JSONArray ats = page(atsFor(me), "createTime", q, r -> {
            JSONObject parent = row("notes", r.optLong("replyId"));
            teams.add(r.getLong("teamId"));
            users.add(r.getLong("userId"));
            JSONArray targets = r.optJSONArray("atTargets");
            for (int i = 0; i < targets.length(); i++) users.add(targets.optLong(i));
            return obj("noteId", r.getLong("noteId"), "teamId", r.getLong("teamId"), "userId", r.getLong("userId"),
                    "title", parent.optString("title"), "summary", r.optString("summary"), "replyId", r.getLong("replyId"),
                    "createTime", r.getLong("createTime"), "nType", parent.optString("nType"), "targetIds", targets);
        });
        JSONArray teamInfos = new JSONArray(), userInfos = new JSONArray();
        for (long t : teams) teamInfos.put(teamInfo(row("teams", t)));
        for (long u : users) if (row("users", u) != null) userInfos.put(userInfo(row("users", u)));
        if (from == NEWEST) q.user.put("lastGetAts", tick());
        return ok().put("ats", ats).put("teamInfos", teamInfos).put("userInfos", userInfos).put("lastGetAts", previous);
    }

    /** Live replies that @-mention the user, in teams the user is an active member of. */
    List<JSONObject> atsFor(long uid) {
        return select("notes", n -> {
            JSONObject parent = n.optLong("replyId") > 0 ? row("notes", n.optLong("replyId")) : null;
            return parent != null && !n.optBoolean("deleted") && !parent.optBoolean("deleted")
                    && contains(n.optJSONArray("atTargets"), uid) && member(n.optLong("teamId"), uid) != null;
        });
    }

    // ------------------------------------------------------------------ teams and members

    JSONObject createTeam(Req q) throws Exception {
        long me = q.user.getLong("userId");
        String name = str(q, "teamName").trim();
        if (name.isEmpty()) throw new Fail(20072);
        if (select("members", m -> m.optLong("userId") == me && m.optString("status").equals("owner")).size() >= MAX_TEAMS)
            throw new Fail(20071);
        long id = newId(), now = now();
        table("teams").put(String.valueOf(id), obj("teamId", id, "name", name, "ownerId", me, "createTime", now,
                "maxSpace", MAX_SPACE, "usedSpace", 0, "combo", "", "comboExpires", 0, "maxMember", MAX_MEMBER, "logo", ""));
        addMember(id, me, q.user.optString("mobile"), "owner", me, "").put("lastRefreshTime", tick());
        news(id, 0, 0, me, "createTeam", name, "");
        return ok().put("teamId", id);
    }

    JSONObject deleteTeam(Req q) throws Exception {
        JSONObject team = team(q);
        JSONObject m = active(team, q, 10006);
        if (!m.optString("status").equals("owner")) throw new Fail(20091);
        long id = team.getLong("teamId");
        table("teams").remove(String.valueOf(id));
        for (String t : new String[] {"members", "notes", "news", "files"}) removeWhere(t, r -> r.optLong("teamId") == id);
        return ok();
    }

    JSONObject setTeamInfo(Req q) throws Exception {
        JSONObject team = team(q);
        if (!isManager(active(team, q, 10006))) throw new Fail(20061);
        String name = str(q, "teamName").trim();
        if (name.isEmpty()) throw new Fail(20062);
        team.put("name", name);
        return ok();
    }

    JSONObject getTeams(Req q) throws Exception {
        long me = q.user.getLong("userId");
        JSONArray teams = new JSONArray();
        List<JSONObject> mine = select("members", m -> m.optLong("userId") == me && isActive(m));
        mine.sort((a, b) -> Long.compare(a.optLong("createTime"), b.optLong("createTime")));
        for (JSONObject m : mine) {
            JSONObject team = row("teams", m.optLong("teamId"));
            if (team == null) continue;
            long id = team.getLong("teamId"), seen = m.optLong("lastRefreshTime");
            List<JSONObject> news = select("news", n -> n.optLong("teamId") == id);
            news.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            int unread = 0;
            for (JSONObject n : news)
                if (n.optString("status").equals("latest") && n.optLong("time") > seen && n.optLong("userId") != me) unread++;
            JSONObject t = teamInfo(team).put("lastRefreshTime", seen).put("teamNewsNum", unread);
            if (!news.isEmpty()) t.put("lastTeamNews", newsJson(news.get(0)));
            teams.put(t);
        }
        long last = q.user.optLong("lastGetAts");
        int newAt = 0;
        for (JSONObject a : atsFor(me)) if (a.optLong("createTime") > last) newAt++;
        return ok().put("teams", teams).put("lastGetAts", last).put("newAtNum", newAt);
    }

    JSONObject getTeamNews(Req q) throws Exception {
        JSONObject team = team(q);
        JSONObject m = active(team, q, 20201);
        long id = team.getLong("teamId");
        if (num(q, "fromTime") == NEWEST) m.put("lastRefreshTime", tick());
        return ok().put("teamNews", page(select("news", n -> n.optLong("teamId") == id && n.optString("status").equals("latest")),
                "time", q, n -> {
                    JSONObject j = newsJson(n);
                    long key = thread(n);
                    if (key > 0) {
                        List<JSONObject> past = select("news", p -> p.optLong("teamId") == id && thread(p) == key
                                && p.optString("status").equals("past"));
                        past.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
                        JSONArray pa = new JSONArray();
                        for (JSONObject p : past) pa.put(newsJson(p));
                        if (pa.length() > 0) j.put("pastNews", pa);
                    }
                    return j;
                }));
    }

    JSONObject invite(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20083);
        long id = team.getLong("teamId"), me = q.user.getLong("userId");
        JSONArray body = new JSONArray();
        for (String mobile : str(q, "mobile").split(";")) {
            if (mobile.trim().isEmpty()) continue;
            String mob = mobile.trim();
            JSONObject u = userByMobile(mob);
            String type;
            List<JSONObject> rows = select("members", m -> m.optLong("teamId") == id && (m.optString("mobile").equals(mob)
                    || u != null && m.optLong("userId") == u.optLong("userId")));
            if (!rows.isEmpty() && !rows.get(0).optString("status").equals("invite")) {
                type = "invited";
            } else if (rows.isEmpty() && select("members", m -> m.optLong("teamId") == id).size() >= team.optInt("maxMember")) {
                type = "full";
            } else {
                // A row still pending is invited again; an unregistered number gets the SMS once more.
                if (rows.isEmpty()) {
                    addMember(id, u == null ? 0 : u.getLong("userId"), mob, "invite", me, str(q, "inviteName"));
                    news(id, 0, 0, me, "invite", u == null ? mob : u.optString("name"), "");
                }
                // As with getSMSCode, the invitation text for an unregistered number only goes to
                // standard output here and no message reaches the invited phone, unlike the real
                // backend, whose invite SMS is what tells that person about the team.
                if (u == null && str(q, "sendSMS").equals("true"))
                    System.out.println("Invite SMS to " + mob + ": " + inviterName(q) + " invites you to join the team \""
                            + team.optString("name") + "\"");
                type = "success";
            }
            body.put(obj("mobile", mobile, "type", type));
        }
        return ok().put("body", body);
    }

    JSONObject handleInvite(Req q) throws Exception {
        JSONObject team = team(q);
        long id = team.getLong("teamId"), me = q.user.getLong("userId");
        List<JSONObject> rows = select("members", m -> m.optLong("teamId") == id && m.optString("status").equals("invite")
                && invitesUser(m, q.user));
        if (rows.isEmpty()) throw new Fail(20101);
        JSONObject m = rows.get(0);
        if (str(q, "inviteOperation").equals("join")) {
            if (select("members", r -> r.optLong("teamId") == id && r != m).size() >= team.optInt("maxMember"))
                throw new Fail(20081);
            m.put("status", "member").put("userId", me).put("mobile", q.user.optString("mobile")).put("createTime", now());
            news(id, 0, 0, me, "join", team.optString("name"), "");
            m.put("lastRefreshTime", tick());
        } else {
            table("members").remove(String.valueOf(m.getLong("memberId")));
            news(id, 0, 0, me, "refuse", team.optString("name"), "");
        }
        return ok();
    }

    JSONObject getMembers(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20141);
        long id = team.getLong("teamId");
        List<JSONObject> rows = select("members", m -> m.optLong("teamId") == id);
        rows.sort((a, b) -> Long.compare(a.optLong("memberId"), b.optLong("memberId")));
        JSONArray a = new JSONArray();
        for (JSONObject m : rows) {
            JSONObject j = obj("memberId", m.getLong("memberId"), "teamId", id, "mobile", m.optString("mobile"),
                    "status", m.optString("status"), "createTime", m.optLong("createTime"));
            JSONObject u = row("users", m.optLong("userId"));
            if (u != null) j.put("userInfo", userInfo(u));
            a.put(j);
        }
        return ok().put("members", a);
    }

    JSONObject remove(Req q) throws Exception {
        JSONObject team = team(q);
        if (!isManager(active(team, q, 10006))) throw new Fail(20113);
        long id = team.getLong("teamId");
        String mobile = str(q, "mobile").trim();
        List<JSONObject> rows = select("members", m -> m.optLong("teamId") == id && m.optString("mobile").equals(mobile));
        if (rows.isEmpty()) throw new Fail(20111);
        JSONObject m = rows.get(0);
        if (m.optString("status").equals("owner")) throw new Fail(20112);
        table("members").remove(String.valueOf(m.getLong("memberId")));
        news(id, 0, 0, q.user.getLong("userId"), "remove", m.optLong("userId") > 0 ? nameOf(m.optLong("userId")) : mobile, "");
        return ok();
    }

    JSONObject getTeamInfo(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 10006);
        return ok().put("teamInfo", teamInfo(team));
    }

    JSONObject setAdmin(Req q, boolean add) throws Exception {
        JSONObject team = team(q);
        JSONObject caller = member(team.getLong("teamId"), q.user.getLong("userId"));
        if (caller == null || !isManager(caller)) throw new Fail(add ? 20441 : 20451);
        JSONObject target = member(team.getLong("teamId"), num(q, "targetUserId"));
        if (add) {
            if (target == null) throw new Fail(20442);
            if (!target.optString("status").equals("owner")) target.put("status", "manager");
        } else {
            if (target == null || !target.optString("status").equals("manager")) throw new Fail(20452);
            target.put("status", "member");
        }
        return ok();
    }

    JSONObject uploadLogo(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20431);
        String path = saveImage(q, "logo", "t" + team.getLong("teamId"));
        team.put("logo", path);
        return ok().put("logoUrl", url(path));
    }

    /** Stores an avatar or logo under a new unique name (the client caches by the URL's last segment). */
    String saveImage(Req q, String kind, String prefix) throws Exception {
        if (q.file == null || q.file.length == 0) throw new Fail(20422);
        if (q.file.length > MAX_IMAGE) throw new Fail(20421);
        String path = "static/" + kind + "/" + prefix + "_" + newId() + ".jpg";
        try {
            write(new File(dataDir, path), q.file);
        } catch (IOException e) {
            throw new Fail(20422);
        }
        return path;
    }

    byte[] staticFile(String path) throws IOException {
        if (!path.matches("static/(avatar|logo)/[A-Za-z0-9_]+\\.jpg")) return null;
        File f = new File(dataDir, path);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    // ------------------------------------------------------------------ files

    JSONObject uploadFile(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20161);
        if (q.file == null) throw new Fail(20163);
        if (q.file.length > MAX_FILE) throw new Fail(20162);
        long teamId = team.getLong("teamId");
        String name = str(q, "fileName");
        if (Pattern.compile("%[0-9A-Fa-f]{2}").matcher(name).find()) {
            try {
                name = java.net.URLDecoder.decode(name, "UTF-8"); // the client pre-encodes; buildURL may encode again
            } catch (IllegalArgumentException e) {
                // keep it as it is
            }
        }
        if (name.isEmpty()) name = q.fileName == null || q.fileName.isEmpty() ? "file" : q.fileName;
        String md5 = md5(q.file);
        String key = teamId + ":" + md5;
        if (!table("files").has(key)) {
            if (team.optLong("usedSpace") + q.file.length > team.optLong("maxSpace")) throw new Fail(20163);
            File f = new File(dataDir, "files/" + md5);
            try {
                if (!f.exists()) write(f, q.file);
            } catch (IOException e) {
                throw new Fail(20163);
            }
            table("files").put(key, obj("teamId", teamId, "md5", md5, "name", name, "size", q.file.length,
                    "uploaderId", q.user.getLong("userId"), "createTime", now()));
            team.put("usedSpace", team.optLong("usedSpace") + q.file.length);
        }
        return ok().put("md5", md5).put("name", name).put("size", (long) q.file.length).put("tn-sign", sign(md5));
    }

    JSONObject downloadFile(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20191);
        String md5 = str(q, "md5").toUpperCase();
        if (!table("files").has(team.getLong("teamId") + ":" + md5)) throw new Fail(20193);
        File f = new File(dataDir, "files/" + md5);
        if (!f.isFile()) throw new Fail(20192);
        q.outBytes = Files.readAllBytes(f.toPath());
        return ok();
    }

    JSONObject copyNoteAtt(Req q) throws Exception {
        JSONObject from = team(q), to = row("teams", num(q, "toTeamId"));
        if (to == null) throw new Fail(10005);
        long me = q.user.getLong("userId");
        if (member(from.getLong("teamId"), me) == null || member(to.getLong("teamId"), me) == null) throw new Fail(20531);
        List<JSONObject> adds = new ArrayList<>();
        long need = 0;
        for (String md5 : str(q, "md5").toUpperCase().split(";")) {
            if (md5.trim().isEmpty() || table("files").has(to.getLong("teamId") + ":" + md5.trim())) continue;
            JSONObject src = table("files").optJSONObject(from.getLong("teamId") + ":" + md5.trim());
            if (src == null) throw new Fail(20534);
            adds.add(src);
            need += src.optLong("size");
        }
        if (to.optLong("usedSpace") + need > to.optLong("maxSpace")) throw new Fail(20532);
        for (JSONObject src : adds) {
            JSONObject copy = new JSONObject(src.toString()).put("teamId", to.getLong("teamId")).put("uploaderId", me);
            table("files").put(to.getLong("teamId") + ":" + src.optString("md5"), copy);
        }
        to.put("usedSpace", to.optLong("usedSpace") + need);
        return ok();
    }

    // ------------------------------------------------------------------ notes, tasks and replies

    JSONObject saveNote(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20171);
        long teamId = team.getLong("teamId"), me = q.user.getLong("userId");
        long noteId = num(q, "noteId"), replyId = num(q, "replyId");
        String content = str(q, "content"), title = str(q, "title").trim();
        JSONObject parent = null, note = null;
        if (replyId > 0) {
            parent = liveNote(teamId, replyId);
            if (parent == null || parent.optLong("replyId") > 0) throw new Fail(20174);
        }
        if (noteId > 0) {
            note = liveNote(teamId, noteId);
            if (note == null) throw new Fail(20174);
            long holder = lockHolder(note);
            if (holder != 0 && holder != me) throw new Fail(20177);
            if (note.optLong("replyId") > 0) parent = row("notes", note.optLong("replyId"));
        }
        boolean reply = parent != null;
        if (!reply && title.isEmpty()) throw new Fail(20173);
        if (content.length() > MAX_CONTENT) throw new Fail(20172);
        long attSize = 0;
        for (JSONObject att : media(content)) {
            String md5 = att.optString("tn-md5").toUpperCase();
            JSONObject f = table("files").optJSONObject(teamId + ":" + md5);
            if (f == null || !sign(md5).equals(att.optString("tn-sign"))) throw new Fail(20176);
            attSize += f.optLong("size");
        }
        String type = reply ? parent.optString("nType") : note != null ? note.optString("nType")
                : str(q, "nType").equals("task") ? "task" : "note";
        JSONArray taskMembers = null;
        if (!reply && type.equals("task")) {
            JSONArray old = note == null ? new JSONArray() : note.optJSONArray("taskMembers");
            taskMembers = new JSONArray();
            for (String s : str(q, "taskMembers").split(";")) {
                if (s.trim().isEmpty()) continue;
                long uid = parseLong(s);
                if (member(teamId, uid) == null) throw new Fail(20178);
                if (contains(memberIds(taskMembers), uid)) continue;
                String status = "notStarted";
                for (int i = 0; i < old.length(); i++)
                    if (old.getJSONObject(i).optLong("userId") == uid) status = old.getJSONObject(i).optString("status");
                taskMembers.put(obj("userId", uid, "status", status));
            }
            if (taskMembers.length() == 0) throw new Fail(20178);
        }
        long t = tick();
        int size = content.getBytes(StandardCharsets.UTF_8).length;
        if (note == null) {
            noteId = newId();
            note = obj("noteId", noteId, "teamId", teamId, "userId", me, "nType", type, "replyId", reply ? parent.getLong("noteId") : 0,
                    "title", reply ? "" : title, "replyCount", 0, "createTime", t, "version", 1, "deleted", false,
                    "lockHolderId", 0, "lockTime", 0, "taskStatus", "", "taskExpires", 0, "taskRemind", 0);
            if (taskMembers != null) note.put("taskStatus", "unFinished");
            table("notes").put(String.valueOf(noteId), note);
            if (reply) parent.put("replyCount", parent.optInt("replyCount") + 1);
        } else {
            note.put("version", note.optInt("version") + 1).put("lockHolderId", 0);
            if (!reply) note.put("title", title);
        }
        note.put("content", content).put("summary", summary(content)).put("size", size).put("totalSize", size + attSize)
                .put("updateTime", t).put("orderTime", t).put("lastEditorId", me);
        if (taskMembers != null)
            note.put("taskMembers", taskMembers).put("taskExpires", num(q, "taskExpires")).put("taskRemind", num(q, "taskRemind"));
        if (reply) {
            JSONArray targets = new JSONArray();
            for (String s : str(q, "atTargets").split(";")) {
                long uid = s.trim().isEmpty() ? 0 : parseLong(s);
                if (uid > 0 && member(teamId, uid) != null && !contains(targets, uid)) targets.put(uid);
            }
            note.put("atTargets", targets);
        }
        boolean isNew = note.getLong("version") == 1;
        boolean task = type.equals("task");
        if (reply) {
            if (isNew) news(t, teamId, noteId, parent.getLong("noteId"), me, task ? "replyTask" : "reply", parent.optString("title"), "");
        } else {
            news(t, teamId, noteId, 0, me, isNew ? (task ? "createTask" : "createNote") : (task ? "updateTask" : "updateNote"), title, "");
        }
        return ok().put("noteId", noteId);
    }

    JSONObject getNotes(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20181);
        long id = team.getLong("teamId");
        return ok().put("notes", page(select("notes", n -> n.optLong("teamId") == id && !n.optBoolean("deleted")
                && n.optLong("replyId") == 0 && n.optString("nType").equals("note")), "createTime", q, n -> noteJson(n, false)));
    }

    JSONObject getTasks(Req q) throws Exception {
        JSONObject team = team(q);
        long me = active(team, q, 20381).optLong("userId"), id = team.getLong("teamId"), target = num(q, "targetUserId");
        Predicate<JSONObject> filter;
        switch (str(q, "listType")) {
            case "myInvolved": filter = n -> contains(memberIds(n.optJSONArray("taskMembers")), me); break;
            case "myCreated": filter = n -> n.optLong("userId") == me; break;
            case "all": filter = n -> true; break;
            case "oneInvolved": filter = n -> contains(memberIds(n.optJSONArray("taskMembers")), target); break;
            default: throw new Fail(20382);
        }
        return ok().put("notes", page(select("notes", n -> n.optLong("teamId") == id && !n.optBoolean("deleted")
                && n.optLong("replyId") == 0 && n.optString("nType").equals("task") && filter.test(n)), "orderTime", q,
                n -> noteJson(n, false)));
    }

    JSONObject getNote(Req q, boolean task) throws Exception {
        JSONObject team = team(q);
        active(team, q, task ? 20391 : 20191);
        JSONObject n = liveNote(team.getLong("teamId"), num(q, "noteId"));
        if (n == null || task && !n.optString("nType").equals("task")) throw new Fail(task ? 20393 : 20193);
        return ok().put("note", noteJson(n, true));
    }

    JSONObject getReplys(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20191);
        JSONObject parent = liveNote(team.getLong("teamId"), num(q, "noteId"));
        if (parent == null) throw new Fail(20193);
        long pid = parent.getLong("noteId");
        Set<Long> users = new LinkedHashSet<>();
        JSONArray notes = page(select("notes", n -> n.optLong("replyId") == pid && !n.optBoolean("deleted")), "createTime", q, n -> {
            users.add(n.getLong("userId"));
            JSONArray targets = n.optJSONArray("atTargets");
            for (int i = 0; targets != null && i < targets.length(); i++) users.add(targets.optLong(i));
            return noteJson(n, true);
        });
        JSONArray userInfos = new JSONArray();
        for (long u : users) if (row("users", u) != null) userInfos.put(userInfo(row("users", u)));
        return ok().put("notes", notes).put("noteTitle", parent.optString("title")).put("userInfos", userInfos);
    }

    JSONObject getNoteNews(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20241);
        long id = team.getLong("teamId"), noteId = num(q, "noteId");
        return ok().put("teamNews", page(select("news", n -> n.optLong("teamId") == id
                && (n.optLong("noteId") == noteId || n.optLong("replyId") == noteId)), "time", q, this::newsJson));
    }

    JSONObject deleteNote(Req q) throws Exception {
        JSONObject team = team(q);
        JSONObject m = active(team, q, 20291);
        long teamId = team.getLong("teamId"), me = q.user.getLong("userId");
        JSONObject n = liveNote(teamId, num(q, "noteId"));
        if (n == null) throw new Fail(20292);
        boolean allowed = n.optLong("userId") == me || isManager(m);
        long noteId = n.getLong("noteId");
        if (n.optLong("replyId") > 0) {
            if (!allowed) throw new Fail(20303);
            n.put("deleted", true);
            JSONObject parent = row("notes", n.optLong("replyId"));
            if (parent != null) parent.put("replyCount", Math.max(0, parent.optInt("replyCount") - 1));
            return ok();
        }
        if (!allowed) throw new Fail(20293);
        n.put("deleted", true).put("lockHolderId", 0);
        for (JSONObject r : select("notes", r -> r.optLong("replyId") == noteId)) r.put("deleted", true);
        news(teamId, noteId, 0, me, n.optString("nType").equals("task") ? "deleteTask" : "deleteNote", n.optString("title"), "");
        return ok();
    }

    JSONObject lockNote(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 10006);
        long me = q.user.getLong("userId");
        JSONObject n = liveNote(team.getLong("teamId"), num(q, "noteId"));
        if (n == null) throw new Fail(20193);
        long holder = lockHolder(n);
        if (str(q, "lockType").equals("lock")) {
            if (holder == 0 || holder == me) n.put("lockHolderId", me).put("lockTime", wall());
        } else if (holder == me) {
            n.put("lockHolderId", 0);
        }
        holder = lockHolder(n);
        long shown = holder != 0 ? holder : n.optLong("lastEditorId");
        return ok().put("body", obj("status", holder != 0 ? "editing" : "normal", "lastEditorId", shown, "username", nameOf(shown)));
    }

    JSONObject setTaskStatus(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 20371);
        long teamId = team.getLong("teamId"), me = q.user.getLong("userId");
        JSONObject n = liveNote(teamId, num(q, "noteId"));
        if (n == null || !n.optString("nType").equals("task") || n.optLong("replyId") > 0) throw new Fail(20373);
        String status = str(q, "status");
        String event;
        if (str(q, "sType").equals("task")) {
            if (!status.equals("finished") && !status.equals("unFinished")) throw new Fail(20372);
            n.put("taskStatus", status);
            event = "updateTaskStatus";
        } else {
            if (!Arrays.asList("notStarted", "unFinished", "finished").contains(status)) throw new Fail(20372);
            JSONArray members = n.optJSONArray("taskMembers");
            JSONObject mine = null;
            for (int i = 0; members != null && i < members.length(); i++)
                if (members.getJSONObject(i).optLong("userId") == me) mine = members.getJSONObject(i);
            if (mine == null) throw new Fail(20374);
            mine.put("status", status);
            event = "updateTaskMemberStatus";
        }
        long t = tick();
        n.put("updateTime", t).put("orderTime", t);
        news(t, teamId, n.getLong("noteId"), 0, me, event, n.optString("title"), status);
        return ok();
    }

    JSONObject search(Req q) throws Exception {
        JSONObject team = team(q);
        active(team, q, 10006);
        long id = team.getLong("teamId");
        String kw = str(q, "keyword").trim().toLowerCase();
        List<JSONObject> hits = select("notes", n -> n.optLong("teamId") == id && !n.optBoolean("deleted") && n.optLong("replyId") == 0
                && (n.optString("title").toLowerCase().contains(kw) || plain(n.optString("content")).toLowerCase().contains(kw)));
        hits.sort((a, b) -> Long.compare(b.optLong("updateTime"), a.optLong("updateTime")));
        int from = (int) Math.max(0, num(q, "fromIndex")), size = pageSize(q);
        JSONArray a = new JSONArray();
        for (int i = from; i < hits.size() && i < from + size; i++) a.put(noteJson(hits.get(i), false));
        return ok().put("notes", a);
    }

    // ------------------------------------------------------------------ JSON shapes

    JSONObject userInfo(JSONObject u) throws JSONException {
        String avatar = u.optString("avatar");
        return obj("userId", u.getLong("userId"), "name", u.optString("name"), "mobile", u.optString("mobile"),
                "createTime", u.optLong("createTime"), "avatarUrl", avatar.isEmpty() ? "" : url(avatar));
    }

    JSONObject teamInfo(JSONObject t) throws JSONException {
        String logo = t.optString("logo");
        return obj("teamId", t.getLong("teamId"), "name", t.optString("name"), "createTime", t.optLong("createTime"),
                "maxSpace", t.optLong("maxSpace"), "usedSpace", t.optLong("usedSpace"), "combo", t.optString("combo"),
                "comboExpires", t.optLong("comboExpires"), "maxMember", t.optInt("maxMember"),
                "logoUrl", logo.isEmpty() ? "" : url(logo));
    }

    JSONObject newsJson(JSONObject n) throws JSONException {
        return obj("teamNewsId", n.getLong("teamNewsId"), "teamId", n.getLong("teamId"), "noteId", n.optLong("noteId"),
                "replyId", n.optLong("replyId"), "userInfo", userInfo(row("users", n.optLong("userId"))), "time", n.optLong("time"),
                "event", n.optString("event"), "target", n.optString("target"), "extra1", n.optString("extra1"),
                "extra2", n.optString("extra2"), "status", n.optString("status"));
    }

    JSONObject noteJson(JSONObject n, boolean withContent) throws JSONException {
        long replyId = n.optLong("replyId"), holder = lockHolder(n);
        JSONObject parent = replyId > 0 ? row("notes", replyId) : null;
        long editor = holder != 0 ? holder : n.optLong("lastEditorId");
        JSONObject o = obj("noteId", n.getLong("noteId"), "teamId", n.getLong("teamId"),
                "userInfo", userInfo(row("users", n.optLong("userId"))), "replyId", replyId,
                "title", parent != null ? parent.optString("title") : n.optString("title"), "summary", n.optString("summary"),
                "size", n.optInt("size"), "totalSize", n.optInt("totalSize"), "replyCount", n.optInt("replyCount"),
                "status", holder != 0 ? "editing" : "normal", "createTime", n.optLong("createTime"),
                "updateTime", n.optLong("updateTime"), "version", n.optInt("version"), "nType", n.optString("nType"),
                "editInfo", obj("lastEditorId", editor, "editorName", nameOf(editor)),
                "taskStatus", n.optString("taskStatus"), "taskExpires", n.optLong("taskExpires"), "orderTime", n.optLong("orderTime"));
        if (withContent) o.put("content", n.optString("content"));
        if (replyId > 0) o.put("targetIds", n.optJSONArray("atTargets") == null ? new JSONArray() : n.optJSONArray("atTargets"));
        JSONArray members = n.optJSONArray("taskMembers");
        if (replyId == 0 && members != null) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                a.put(obj("userId", m.optLong("userId"), "status", m.optString("status"), "name", nameOf(m.optLong("userId"))));
            }
            o.put("taskMembers", a).put("taskRemind", n.optLong("taskRemind"));
        }
        return o;
    }

    // ------------------------------------------------------------------ store helpers

    JSONObject table(String name) {
        return db.optJSONObject(name);
    }

    JSONObject row(String table, long id) {
        return table(table).optJSONObject(String.valueOf(id));
    }

    List<JSONObject> select(String table, Predicate<JSONObject> p) {
        List<JSONObject> l = new ArrayList<>();
        JSONObject t = table(table);
        for (Iterator<String> it = t.keys(); it.hasNext();) {
            JSONObject r = t.optJSONObject(it.next());
            if (r != null && p.test(r)) l.add(r);
        }
        return l;
    }

    void removeWhere(String table, Predicate<JSONObject> p) {
        JSONObject t = table(table);
        List<String> gone = new ArrayList<>();
        for (Iterator<String> it = t.keys(); it.hasNext();) {
            String k = it.next();
            if (p.test(t.optJSONObject(k))) gone.add(k);
        }
        for (String k : gone) t.remove(k);
    }

    /** Rows with key < fromTime, newest first, at most pageSize of them. */
    JSONArray page(List<JSONObject> rows, String key, Req q, Fn fmt) throws Exception {
        long from = q.p.containsKey("fromTime") ? num(q, "fromTime") : NEWEST;
        rows.removeIf(r -> r.optLong(key) >= from);
        rows.sort((a, b) -> Long.compare(b.optLong(key), a.optLong(key)));
        JSONArray out = new JSONArray();
        int size = pageSize(q);
        for (JSONObject r : rows) {
            if (out.length() >= size) break;
            out.put(fmt.apply(r));
        }
        return out;
    }

    long newId() throws JSONException {
        long id = db.optLong("nextId", 10001);
        db.put("nextId", id + 1);
        return id;
    }

    static long wall() {
        return System.currentTimeMillis() / 1000;
    }

    /** Current time in seconds, never behind the last issued tick. */
    long now() {
        return Math.max(wall(), db.optLong("clock"));
    }

    /** A strictly increasing time in seconds, so list cursors (strict <) never skip items sharing a second. */
    long tick() throws JSONException {
        long t = Math.max(wall(), db.optLong("clock") + 1);
        db.put("clock", t);
        return t;
    }

    JSONObject addUser(String mobile, String password) throws JSONException {
        long id = newId(), now = now();
        JSONObject u = obj("userId", id, "mobile", mobile, "password", password.toUpperCase(), "name", mobile, "createTime", now,
                "avatar", "", "pushUserId", "", "pushChannelId", "", "lastGetAts", now);
        table("users").put(String.valueOf(id), u);
        return u;
    }

    JSONObject userByMobile(String mobile) {
        List<JSONObject> l = select("users", u -> u.optString("mobile").equals(mobile));
        return l.isEmpty() ? null : l.get(0);
    }

    String nameOf(long userId) {
        JSONObject u = row("users", userId);
        return u == null ? "" : u.optString("name");
    }

    String inviterName(Req q) {
        return str(q, "inviteName").isEmpty() ? q.user.optString("name") : str(q, "inviteName");
    }

    JSONObject addMember(long teamId, long userId, String mobile, String status, long inviterId, String inviteName)
            throws JSONException {
        long id = newId();
        JSONObject m = obj("memberId", id, "teamId", teamId, "userId", userId, "mobile", mobile, "status", status,
                "createTime", now(), "inviterId", inviterId, "inviteName", inviteName, "lastRefreshTime", 0);
        table("members").put(String.valueOf(id), m);
        return m;
    }

    static boolean isActive(JSONObject m) {
        String s = m.optString("status");
        return s.equals("owner") || s.equals("manager") || s.equals("member");
    }

    static boolean isManager(JSONObject m) {
        return m.optString("status").equals("owner") || m.optString("status").equals("manager");
    }

    boolean invitesUser(JSONObject m, JSONObject user) {
        return m.optLong("userId") == user.optLong("userId")
                || m.optLong("userId") == 0 && m.optString("mobile").equals(user.optString("mobile"));
    }

    /** The user's owner/manager/member row in the team, or null. */
    JSONObject member(long teamId, long userId) {
        List<JSONObject> l = select("members", m -> m.optLong("teamId") == teamId && m.optLong("userId") == userId && isActive(m));
        return l.isEmpty() ? null : l.get(0);
    }

    JSONObject team(Req q) throws Fail {
        JSONObject t = row("teams", num(q, "teamId"));
        if (t == null) throw new Fail(10005);
        return t;
    }

    JSONObject active(JSONObject team, Req q, int notMemberCode) throws Fail {
        JSONObject m = member(team.optLong("teamId"), q.user.optLong("userId"));
        if (m == null) throw new Fail(notMemberCode);
        return m;
    }

    JSONObject liveNote(long teamId, long noteId) {
        JSONObject n = row("notes", noteId);
        return n == null || n.optBoolean("deleted") || n.optLong("teamId") != teamId ? null : n;
    }

    long lockHolder(JSONObject n) {
        long h = n.optLong("lockHolderId");
        return h != 0 && wall() - n.optLong("lockTime") < LOCK_SECONDS ? h : 0;
    }

    static long thread(JSONObject n) {
        return n.optLong("replyId") > 0 ? n.optLong("replyId") : n.optLong("noteId");
    }

    /** Adds a news item; within a thread (replyId > 0 ? replyId : noteId) older items become "past". */
    void news(long teamId, long noteId, long replyId, long actor, String event, String target, String extra2) throws JSONException {
        news(tick(), teamId, noteId, replyId, actor, event, target, extra2);
    }

    void news(long time, long teamId, long noteId, long replyId, long actor, String event, String target, String extra2)
            throws JSONException {
        long key = replyId > 0 ? replyId : noteId;
        if (key > 0)
            for (JSONObject n : select("news", n -> n.optLong("teamId") == teamId && thread(n) == key)) n.put("status", "past");
        long id = newId();
        table("news").put(String.valueOf(id), obj("teamNewsId", id, "teamId", teamId, "noteId", noteId, "replyId", replyId,
                "userId", actor, "time", time, "event", event, "target", target, "extra1", "", "extra2", extra2, "status", "latest"));
    }

    static JSONArray memberIds(JSONArray taskMembers) {
        JSONArray ids = new JSONArray();
        for (int i = 0; taskMembers != null && i < taskMembers.length(); i++) ids.put(taskMembers.optJSONObject(i).optLong("userId"));
        return ids;
    }

    static boolean contains(JSONArray a, long v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optLong(i) == v) return true;
        return false;
    }

    // ------------------------------------------------------------------ content helpers

    static final Pattern MEDIA = Pattern.compile("(?s)<tn-media.*?</tn-media>");

    /** The tn-media attachment objects inside note content; unparsable ones give 20176. */
    static List<JSONObject> media(String content) throws Fail {
        List<JSONObject> l = new ArrayList<>();
        Matcher m = MEDIA.matcher(content);
        while (m.find()) {
            String s = m.group();
            int a = s.indexOf('{'), b = s.lastIndexOf('}');
            try {
                l.add(new JSONObject(decodeHtml(s.substring(a, b + 1))));
            } catch (Exception e) {
                throw new Fail(20176);
            }
        }
        return l;
    }

    /** Tag-free text with HTML entities kept (the client decodes them), at most 100 chars. */
    static String summary(String content) {
        String s = MEDIA.matcher(content).replaceAll(" ").replaceAll("(?i)<br\\s*/?>|</p>", " ").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
        if (s.length() > 100) {
            s = s.substring(0, 100);
            int amp = s.lastIndexOf('&');
            if (amp >= 0 && s.indexOf(';', amp) < 0) s = s.substring(0, amp);
        }
        return s;
    }

    /** Plain text of note content, for search. */
    static String plain(String content) {
        return decodeHtml(MEDIA.matcher(content).replaceAll(" ").replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ");
    }

    static String decodeHtml(String s) {
        Matcher m = Pattern.compile("&#(\\d{1,6});").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int c = Integer.parseInt(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(Character.isValidCodePoint(c) ? new String(Character.toChars(c)) : m.group()));
        }
        m.appendTail(sb);
        return sb.toString().replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    // ------------------------------------------------------------------ small utilities

    String url(String path) {
        String base = publicBaseUrl != null && !publicBaseUrl.isEmpty() ? publicBaseUrl : baseUrl;
        return (base.endsWith("/") ? base : base + "/") + path;
    }

    String sign(String md5) {
        return md5(db.optString("secret") + ":" + md5);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("resultCode", 0);
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String str(Req q, String k) {
        String v = q.p.get(k);
        return v == null ? "" : v;
    }

    static long num(Req q, String k) {
        return parseLong(str(q, k));
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    static int pageSize(Req q) {
        long n = num(q, "pageSize");
        return n <= 0 ? 20 : (int) Math.min(n, 1000);
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }
}
