// Stand-in for the app's server (every call com.torbeto.util.APICaller makes, with its session signing): a JDK
// HttpServer on 127.0.0.1 serving Model's in-memory state, seeded from stubs/server/seed.json. No persistence.
// The captcha text, SMS codes and share callbacks go to public static outboxes that runs and tests read.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer extends Model {
    /** The text of the last captcha image served. */
    public static volatile String lastCaptcha;
    /** phone -> the last SMS code sent to it. */
    public static final Map<String, String> smsOutbox = new ConcurrentHashMap<>();
    /** The JSON objects posted to /api/share/callback. */
    public static final List<JSONObject> shares = Collections.synchronizedList(new ArrayList<JSONObject>());

    private static final Set<String> REFUSED = new HashSet<>(Arrays.asList("exe", "bat", "sh", "apk"));
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
    private static final String MIMES = "png=image/png,jpg=image/jpeg,jpeg=image/jpeg,gif=image/gif,bmp=image/bmp,"
            + "txt=text/plain,html=text/html,pdf=application/pdf,doc=application/msword,"
            + "docx=application/vnd.openxmlformats-officedocument.wordprocessingml.document,zip=application/zip,"
            + "mp3=audio/mpeg,m4a=audio/mp4,amr=audio/amr,wav=audio/wav,aac=audio/aac,mp4=video/mp4,3gp=video/3gpp";

    private HttpServer http;
    private final Random rnd = new Random();
    /** captcha cookie token -> captcha text; phone -> SMS code not yet used */
    private final Map<String, String> captchas = new HashMap<>(), codes = new HashMap<>();

    private static class NoLogin extends RuntimeException {
    }

    private static class Raw {
        final int code;
        final String type;
        final byte[] data;
        final String[] headers;

        Raw(int code, String type, byte[] data, String... headers) {
            this.code = code;
            this.type = type;
            this.data = data;
            this.headers = headers;
        }
    }

    private static class Part {
        String name, filename, type;
        byte[] data;
    }

    private class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> q = new HashMap<>();
        final byte[] body;
        JSONObject b = new JSONObject();
        String[] g;
        User user;
        int status = 200;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getRawPath();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String kv : rq.split("&")) {
                int i = kv.indexOf('=');
                q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            body = readAll(ex.getRequestBody());
            try {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                if (s.startsWith("{")) b = new JSONObject(s);
            } catch (JSONException e) {
            }
        }

        boolean m(String re) {
            Matcher mm = Pattern.compile(re).matcher(path);
            if (!mm.matches()) return false;
            g = new String[mm.groupCount()];
            for (int i = 0; i < g.length; i++) g[i] = mm.group(i + 1) == null ? null : dec(mm.group(i + 1));
            return true;
        }

        User need() {
            if (user == null) throw new NoLogin();
            return user;
        }

        String cookie(String name) {
            String h = ex.getRequestHeaders().getFirst("Cookie");
            if (h != null) for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }
    }

    /** Starts on 127.0.0.1 (port 0: any free port) with the seed and points the app at it (bzbx.api). */
    public static StubServer start(int port) {
        try {
            lastCaptcha = null;
            smsOutbox.clear();
            shares.clear();
            StubServer s = new StubServer();
            String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
            s.load(new JSONObject(seed), System.currentTimeMillis());
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.http.createContext("/", s::handle);
            s.http.start();
            System.setProperty("bzbx.api", s.base());
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        Req r = null;
        try {
            r = new Req(ex);
            synchronized (this) {
                Session s = sessions.get(r.q.get("sid"));
                String t = r.q.get("t"), sign = r.q.get("sign");
                if (s != null && t != null && sign != null && sign.equalsIgnoreCase(md5(r.path + t + s.key)))
                    r.user = users.get(s.user);
                out = route(r);
            }
            if (out == null) {
                r.status = 404;
                out = err("notfound", "没有这个接口：" + r.path);
            }
        } catch (NoLogin e) {
            out = err("nologin", "请先登录");
        } catch (Throwable t) {
            t.printStackTrace();
            out = new Raw(500, "application/json; charset=utf-8", err("error", String.valueOf(t)).toString().getBytes(StandardCharsets.UTF_8));
        }
        Raw raw = out instanceof Raw ? (Raw) out
                : new Raw(r.status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        for (int i = 0; i + 1 < raw.headers.length; i += 2) ex.getResponseHeaders().add(raw.headers[i], raw.headers[i + 1]);
        ex.sendResponseHeaders(raw.code, raw.data.length == 0 ? -1 : raw.data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.data);
        }
    }

    private Object route(final Req r) throws Exception {
        JSONObject b = r.b;
        // accounts
        if (r.m("/user/login")) {
            User u = byName(b.optString("username"));
            if (u == null || !u.password.equals(b.optString("password"))) return err("wrongpassword", "用户名或密码错误");
            Session s = new Session();
            s.sid = token();
            s.key = token();
            s.user = u.id;
            sessions.put(s.sid, s);
            return ok("ret", o("sessionid", s.sid, "key", s.key, "ukey", u.ukey));
        }
        if (r.m("/user/register")) {
            String name = b.optString("username").trim(), nick = b.optString("nickname").trim();
            if (name.isEmpty() || b.optString("password").isEmpty()) return err("badparam", "用户名和密码不能为空");
            if (byName(name) != null) return err("exists", "用户名已被占用");
            User u = new User();
            u.id = newId();
            u.username = name;
            u.password = b.optString("password");
            u.type = "teacher".equals(b.optString("type")) ? "teacher" : "student";
            u.nickname = nick.isEmpty() ? name : nick;
            u.phone = b.optString("phone");
            u.ukey = "u" + token().substring(0, 12);
            users.put(u.id, u);
            return ok("msg", "注册成功");
        }
        if (r.m("/api/captcha")) {
            String token = token(), text = String.format("%04d", rnd.nextInt(10000));
            captchas.put(token, text);
            lastCaptcha = text;
            return new Raw(200, "image/png", png(100, 40, 0xEEEEEE, text), "Set-Cookie", "bzbxapi_captcha=" + token + "; Path=/");
        }
        if (r.m("/sms/send/code")) {
            String token = r.cookie("bzbxapi_captcha"), text = token == null ? null : captchas.remove(token);
            if (text == null || !text.equalsIgnoreCase(b.optString("captcha").trim())) return err("wrongcaptcha", "图片验证码错误");
            String phone = b.optString("phone").trim();
            if (phone.isEmpty()) return err("badparam", "请输入手机号码");
            String code = String.format("%06d", rnd.nextInt(1000000));
            codes.put(phone, code);
            smsOutbox.put(phone, code);
            return ok("msg", "验证码已发送");
        }
        if (r.m("/user/verify/phone")) {
            User u = r.need();
            String phone = b.optString("phone").trim();
            if (!useCode(phone, b.optString("code"))) return err("wrongcode", "短信验证码错误");
            u.phone = phone;
            u.phonevalid = true;
            return ok("msg", "手机号码验证通过");
        }
        if (r.m("/user/resetpswd")) {
            String login = b.optString("loginName").trim(), code = b.optString("code");
            User u = byName(login);
            for (User x : users.values()) if (u == null && login.equals(x.phone)) u = x;
            if (u == null) return err("nouser", "用户不存在");
            if (b.optString("password").isEmpty()) return err("badparam", "请输入新密码");
            if (!useCode(login, code) && (u.phone == null || !useCode(u.phone, code))) return err("wrongcode", "短信验证码错误");
            u.password = b.optString("password");
            final String uid = u.id;
            sessions.values().removeIf(s -> s.user.equals(uid));
            return ok("msg", "重置密码成功");
        }
        if (r.m("/user/self")) {
            User u = r.need();
            return ok("ret", o("id", u.id, "username", u.username, "ukey", u.ukey, "type", u.type, "nickname", u.nickname,
                    "signature", u.signature, "image_hash", u.image_hash, "gender", u.gender, "phonevalid", u.phonevalid,
                    "birthday", u.birthday, "city", u.city, "sno", u.sno, "phone", u.phone, "school", u.school, "college", u.college));
        }
        if (r.m("/user/self/edit")) return edit(r.need(), b);
        if (r.m("/school/(tags|province)/([^/]+)/list")) {
            JSONArray a = new JSONArray();
            for (School s : schools)
                if (r.g[0].equals("tags") ? s.tags.contains(r.g[1]) : r.g[1].startsWith(s.province)) a.put(o("name", s.name));
            return ok("ret", a);
        }
        // files
        if (r.m("/binary/upload")) {
            String name = r.q.containsKey("name") ? r.q.get("name") : "file";
            if (r.body.length == 0) return err("empty", "上传的文件是空的");
            return ok("ret", o("image_hash", store(name, null, r.body).id));
        }
        if (r.m("/binary/hlsurl/(\\w+)")) {
            if (!binaries.containsKey(r.g[0])) return err("notfound", "文件不存在");
            return ok("ret", o("url", base() + "binary/" + r.g[0]));
        }
        if (r.m("/binary/(download/)?(\\w+)(/thumbnail)?")) {
            Binary f = binaries.get(r.g[1]);
            if (f == null) {
                r.status = 404;
                return err("notfound", "文件不存在");
            }
            if (r.g[2] != null)
                return new Raw(200, "image/png", f.mime.startsWith("image/") ? f.data : png(64, 64, 0xB0B0B0, null));
            if (r.g[0] != null)
                return new Raw(200, f.mime, f.data, "Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20"));
            if ("1".equals(r.q.get("is_preview"))) {
                String body = f.mime.startsWith("text/") ? "<pre>" + esc(new String(f.data, StandardCharsets.UTF_8)) + "</pre>"
                        : f.mime.startsWith("image/") ? "<img src=\"/binary/" + f.id + "\">"
                        : "<p>此文件不能在线浏览，<a href=\"/binary/download/" + f.id + "\">下载</a></p>";
                return html(f.name, body);
            }
            return new Raw(200, f.mime, f.data);
        }
        // tasks
        if (r.m("/user/self/task/list")) {
            User u = r.need();
            JSONArray types = b.optJSONArray("types"), list = new JSONArray();
            List<Task> ts = tasksOf(u);
            ts.sort((x, y) -> Long.compare(y.publish, x.publish));
            for (Task t : ts) {
                String st = userStatus(u, t);
                if ((types == null || types.toString().contains("\"" + st + "\"")) && list.length() < b.optInt("count", 600)) {
                    Commit c = commitOf(u, t);
                    Subject s = subjects.get(t.subject);
                    list.put(o("id", t.id, "title", t.title, "subject", s.title, "subject_id", s.id, "subject_image_hash", s.image_hash,
                            "intro", t.intro, "user_status", st, "deadline", iso(t.deadline), "point", c == null ? null : c.point,
                            "count_like", c == null ? 0 : c.likes.size(), "task_type", t.task_type, "task_files", new JSONArray(t.files),
                            "publish_time", iso(t.publish), "commit_time", c == null ? null : iso(c.time),
                            "status", t.deadline < System.currentTimeMillis() ? "closed" : "open"));
                }
            }
            return ok("list", list);
        }
        if (r.m("/user/self/task/count")) {
            User u = r.need();
            List<String> keys = Arrays.asList("not_commited", "commited", "ignored", "finish");
            int[] n = new int[4];
            for (Task t : tasksOf(u)) n[keys.indexOf(userStatus(u, t))]++;
            return ok("ret", o("count_all", n[0] + n[1] + n[2] + n[3], "count_not_commited", n[0], "count_commited", n[1],
                    "count_ignored", n[2], "count_finish", n[3]));
        }
        if (r.m("/task/(\\w+)/(ignore|restore)")) {
            User u = r.need();
            Task t = tasks.get(r.g[0]);
            if (t == null) return err("notfound", "任务不存在");
            if (!ignored.containsKey(u.id)) ignored.put(u.id, new HashSet<String>());
            if (r.g[1].equals("restore")) {
                ignored.get(u.id).remove(t.id);
                return ok("msg", "已恢复");
            }
            if (commitOf(u, t) != null) return err("commited", "已提交的任务不能忽略");
            ignored.get(u.id).add(t.id);
            return ok("msg", "已忽略");
        }
        if (r.m("/task/(\\w+)")) {
            Task t = tasks.get(r.g[0]);
            if (t == null) return err("notfound", "任务不存在");
            JSONArray files = new JSONArray();
            for (String id : t.files) if (binaries.containsKey(id)) files.put(fileInfo(binaries.get(id)));
            return ok("ret", o("id", t.id, "title", t.title, "subject", subjects.get(t.subject).title, "subject_id", t.subject,
                    "creator", nick(t.creator), "publish_time", iso(t.publish), "deadline", iso(t.deadline), "intro", t.intro,
                    "count_commits", countCommits(t.id), "task_type", t.task_type, "task_files", new JSONArray(t.files),
                    "task_files_info_splited", files, "user_status", r.user == null ? null : userStatus(r.user, t)));
        }
        if (r.m("/task/(\\w+)/commit/new/web")) return commitNew(r, r.need(), tasks.get(r.g[0]));
        if (r.m("/task/(\\w+)/commit/self")) {
            User u = r.need();
            Task t = tasks.get(r.g[0]);
            Commit c = t == null ? null : commitOf(u, t);
            return c == null ? err("notfound", "你还没有提交这个任务") : ok("ret", commitDetail(c, u));
        }
        // subjects
        if (r.m("/user/self/subject/list")) {
            User u = r.need();
            String type = b.optString("type", "all"), want = "closed".equals(type) ? "close" : type;
            JSONArray list = new JSONArray();
            for (Subject s : subjects.values())
                if (takes(u, s) && ("all".equals(type) || s.status().equals(want)))
                    list.put(o("subject_id", s.id, "title", s.title, "intro", s.intro, "school", s.school, "college", s.college,
                            "grade", s.grade, "count_students", s.students.size(), "teacher", nick(s.teacher),
                            "image_hash", s.image_hash, "status", s.status()));
            return ok("list", list);
        }
        if (r.m("/user/self/subject/count")) {
            User u = r.need();
            Map<String, Integer> n = new HashMap<>();
            for (String k : new String[]{"prepare", "open", "close"}) n.put(k, 0);
            for (Subject s : subjects.values()) if (takes(u, s)) n.put(s.status(), n.get(s.status()) + 1);
            return ok("ret", o("count_prepare", n.get("prepare"), "count_open", n.get("open"), "count_close", n.get("close")));
        }
        if (r.m("/subject/list")) {
            String id = b.optString("id", "");
            JSONArray list = new JSONArray();
            for (Subject s : subjects.values()) {
                if (!id.isEmpty() && !s.id.equals(id)) continue;
                int n = 0;
                for (Task t : tasks.values()) if (t.subject.equals(s.id)) n++;
                list.put(o("id", s.id, "title", s.title, "teacher", nick(s.teacher), "class_begin_date", iso(s.begin),
                        "class_end_date", iso(s.end), "intro", s.intro, "intro_full", s.intro_full, "count_tasks", n,
                        "count_students", s.students.size(), "image_hash", s.image_hash, "status", s.status(),
                        "added", r.user != null && s.students.contains(r.user.id)));
            }
            return ok("list", list);
        }
        if (r.m("/user/self/subject/(add|remove)/(\\w+)")) {
            User u = r.need();
            Subject s = subjects.get(r.g[1]);
            if (s == null) return err("notfound", "课程不存在");
            if (r.g[0].equals("add"))
                return s.students.add(u.id) ? ok("msg", "已添加到课程表") : err("exists", "课程已在你的课程表中");
            return s.students.remove(u.id) ? ok("msg", "已从课程表删除") : err("notfound", "课程不在你的课程表中");
        }
        // card lists
        if (r.m("/list/public/commit/(latest|hot)")) {
            List<Commit> cs = new ArrayList<>(commits.values());
            if (r.g[0].equals("latest")) return page(cs, c -> c.time, c -> commitCard(c, r.user), b, false);
            cs.sort((x, y) -> x.likes.size() != y.likes.size() ? y.likes.size() - x.likes.size() : Long.compare(y.time, x.time));
            return page(cs, null, c -> commitCard(c, r.user), b, true);
        }
        if (r.m("/list/public/task/(\\w+)/commits")) {
            List<Commit> cs = new ArrayList<>();
            for (Commit c : commits.values()) if (c.task.equals(r.g[0])) cs.add(c);
            return page(cs, c -> c.time, c -> commitCard(c, r.user), b, false);
        }
        if (r.m("/list/public/subject/(\\w+)/tasks")) {
            List<Task> ts = new ArrayList<>();
            for (Task t : tasks.values()) if (t.subject.equals(r.g[0])) ts.add(t);
            return page(ts, t -> t.publish, t -> o("type", "t", "data", o("id", t.id, "title", t.title, "creator", nick(t.creator),
                    "author_image", users.get(t.creator).image_hash, "count_commits", countCommits(t.id), "deadline", iso(t.deadline),
                    "publish_time", iso(t.publish), "intro", t.intro, "subject", subjects.get(t.subject).title, "subject_id", t.subject)), b, false);
        }
        // likes and comments
        if (r.m("/commit/like/(\\w+)(/remove)?")) {
            User u = r.need();
            Commit c = commits.get(r.g[0]);
            if (c == null) return err("notfound", "作品不存在");
            if (r.g[1] != null) c.likes.remove(u.id);
            else if (c.likes.add(u.id) && !u.id.equals(c.author))
                message(c.author, "like", u.nickname + " 赞了你的作品", tasks.get(c.task).title, c.id, c.task);
            return ok("ret", o("count", c.likes.size()));
        }
        if (r.m("/commit/(\\w+)/comment/list")) {
            if (!commits.containsKey(r.g[0])) return err("notfound", "作品不存在");
            List<Comment> cs = commentsOf(r.g[0]);
            cs.sort((x, y) -> Long.compare(x.time, y.time));
            JSONArray list = new JSONArray();
            for (Comment cm : cs) {
                User a = users.get(cm.author);
                Comment rep = cm.reply == null ? null : comments.get(cm.reply);
                list.put(o("id", cm.id, "display_content", cm.content, "reply_comment_id", cm.reply,
                        "reply_nickname", rep == null ? null : nick(rep.author), "signature", a.signature, "add_time", iso(cm.time),
                        "reviewer_nickname", a.nickname, "reviewer_ukey", a.ukey, "reviewer_image", a.image_hash,
                        "reviewer_id", Long.parseLong(a.id), "reviewer_is_expert", a.is_expert));
            }
            return ok("list", list);
        }
        if (r.m("/commit/(\\w+)")) {
            Commit c = commits.get(r.g[0]);
            return c == null ? err("notfound", "作品不存在") : ok("ret", commitDetail(c, r.user));
        }
        if (r.m("/comment/new")) {
            User u = r.need();
            Commit c = commits.get(b.optString("commit_id"));
            String text = b.optString("content").trim(), reply = b.isNull("reply_comment") ? "" : b.optString("reply_comment");
            if (c == null) return err("notfound", "作品不存在");
            if (text.isEmpty()) return err("empty", "评论内容不能为空");
            if (!reply.isEmpty() && !comments.containsKey(reply)) return err("notfound", "回复的评论不存在");
            Comment cm = new Comment();
            cm.id = newId();
            cm.commit = c.id;
            cm.author = u.id;
            cm.content = text;
            cm.reply = reply.isEmpty() ? null : reply;
            cm.time = now();
            comments.put(cm.id, cm);
            if (!u.id.equals(c.author)) message(c.author, "comment", u.nickname + " 评论了你的作品", text, c.id, c.task);
            return ok("ret", o("id", cm.id));
        }
        if (r.m("/comment/(\\w+)/delete")) {
            User u = r.need();
            Comment cm = comments.get(r.g[0]);
            if (cm == null) return err("notfound", "评论不存在");
            if (!cm.author.equals(u.id)) return err("forbidden", "只能删除自己的评论");
            comments.remove(cm.id);
            return ok("msg", "删除成功");
        }
        if (r.m("/search/([^/]+)/([^/]*)")) {
            String kw = r.g[1].trim().toLowerCase();
            List<String> types = Arrays.asList(r.g[0].split("\\|"));
            JSONArray a = new JSONArray();
            if (!kw.isEmpty() && types.contains("commit")) for (Commit c : commits.values()) {
                String title = tasks.get(c.task).title, text = plainText(c.rich);
                if ((title + "\n" + text).toLowerCase().contains(kw))
                    a.put(o("type", "commit", "id", c.id, "title", title, "author", nick(c.author),
                            "contentabstract", text.length() > 60 ? text.substring(0, 60) + "…" : text));
            }
            if (!kw.isEmpty() && types.contains("subject")) for (Subject s : subjects.values())
                if ((s.title + "\n" + s.intro + "\n" + s.intro_full).toLowerCase().contains(kw))
                    a.put(o("type", "subject", "id", s.id, "title", s.title, "contentabstract", s.intro, "author", nick(s.teacher)));
            return ok("ret", a);
        }
        // messages
        if (r.m("/user/self/message/count")) {
            User u = r.need();
            JSONObject n = o("task", 0, "comment", 0, "like", 0, "misc", 0);
            for (Message m : messages.values())
                if (m.user.equals(u.id) && !m.read && n.has(m.type)) n.put(m.type, n.getInt(m.type) + 1);
            return ok("ret", n);
        }
        if (r.m("/user/self/message/list")) {
            User u = r.need();
            List<Message> ms = new ArrayList<>();
            for (Message m : messages.values()) if (m.user.equals(u.id) && m.type.equals(b.optString("type"))) ms.add(m);
            ms.sort((x, y) -> Long.compare(y.time, x.time));
            JSONArray a = new JSONArray();
            for (Message m : ms) {
                a.put(o("id", m.id, "type", m.type, "title", m.title, "content", m.content, "time", iso(m.time),
                        "commit_id", m.commit, "task_id", m.task, "read", m.read));
                m.read = true;
            }
            return ok("ret", a);
        }
        // client, web
        if (r.m("/api/version"))
            return ok("ret", o("android", o("version", androidVersion, "apkurl", abs(apkUrl), "updateTip", updateTip)));
        if (r.m("/api/client/config")) {
            JSONObject c = new JSONObject();
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = config.get(k);
                if (v instanceof JSONArray) {
                    JSONArray banners = new JSONArray();
                    for (int i = 0; i < ((JSONArray) v).length(); i++) {
                        JSONObject x = ((JSONArray) v).getJSONObject(i);
                        banners.put(o("img", abs(x.optString("img")), "url", abs(x.optString("url"))));
                    }
                    v = banners.toString();
                }
                c.put(k, v instanceof String ? abs((String) v) : v);
            }
            return ok("ret", o("config", c));
        }
        if (r.m("/api/share/callback")) {
            shares.add(b);
            return ok();
        }
        if (r.m("/html/activities/content")) {
            StringBuilder sb = new StringBuilder(r.user == null ? "" : "<p>" + esc(r.user.nickname) + "，你好</p>");
            for (int i = 0; i < activities.length(); i++) {
                JSONObject a = activities.getJSONObject(i);
                sb.append("<h3>").append(esc(a.optString("title"))).append("</h3><p>").append(esc(a.optString("text"))).append("</p>");
            }
            return html("活动", sb.toString());
        }
        if (r.path.equals(URI.create(abs(config.optString("discover_subject_url"))).getRawPath())) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (Subject s : subjects.values())
                if (s.status().equals("open"))
                    sb.append("<li><a href=\"javascript:bzbx.showSubjectDetail('").append(s.id).append("')\">").append(esc(s.title))
                            .append("</a> ").append(esc(nick(s.teacher))).append("<br>").append(esc(s.intro)).append("</li>");
            return html("热门课程", sb.append("</ul>").toString());
        }
        return null;
    }

    private JSONObject edit(User u, JSONObject b) throws Exception {
        List<String> fields = Arrays.asList("nickname", "signature", "college", "student_no", "gender", "birthday", "city", "school", "head_image");
        if (b.length() == 0) return err("badparam", "没有要修改的资料");
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next(), v = b.optString(k).trim();
            if (!fields.contains(k)) return err("badparam", "不能修改 " + k);
            if (k.equals("nickname") && v.isEmpty()) return err("badparam", "昵称不能为空");
            if (k.equals("gender") && !v.equals("1") && !v.equals("2")) return err("badparam", "性别只能是 1 或 2");
            if (k.equals("birthday") && !v.matches("\\d{4}-\\d{2}-\\d{2}")) return err("badparam", "生日格式应为 yyyy-MM-dd");
            if (k.equals("head_image") && !binaries.containsKey(v)) return err("notfound", "头像文件不存在");
        }
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next(), v = b.optString(k).trim();
            switch (k) {
                case "nickname": u.nickname = v; break;
                case "signature": u.signature = v; break;
                case "college": u.college = v; break;
                case "student_no": u.sno = v; break;
                case "gender": u.gender = v; break;
                case "birthday": u.birthday = v + "T00:00:00.000+08:00"; break;
                case "city": u.city = v; break;
                case "school": u.school = v; break;
                case "head_image": u.image_hash = v; break;
            }
        }
        return ok("msg", "修改成功");
    }

    private JSONObject commitNew(Req r, User u, Task t) throws Exception {
        if (t == null) return err("notfound", "任务不存在");
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
        if (!bm.find()) return err("badparam", "需要 multipart/form-data");
        String rich = "[]";
        List<Part> files = new ArrayList<>();
        for (Part p : multipart(r.body, bm.group(1))) {
            if (p.filename != null) files.add(p);
            else if ("content".equals(p.name)) rich = new String(p.data, StandardCharsets.UTF_8);
        }
        for (Part p : files) {
            String ext = p.filename.contains(".") ? p.filename.substring(p.filename.lastIndexOf('.') + 1).toLowerCase() : "";
            if (REFUSED.contains(ext)) {
                r.status = 406;
                return err("filetype", "不支持的文件类型");
            }
        }
        try {
            new JSONArray(rich);
        } catch (JSONException e) {
            return err("badparam", "作品内容格式不对");
        }
        if (plainText(rich).trim().isEmpty() && richImages(rich).isEmpty() && files.isEmpty()) return err("empty", "作品内容不能为空");
        Commit c = commitOf(u, t);
        if (c == null) {
            c = new Commit();
            c.id = newId();
            c.task = t.id;
            c.author = u.id;
            commits.put(c.id, c);
        }
        c.rich = rich;
        c.time = now();
        c.point = null;
        c.remark = null;
        c.files.clear();
        for (Part p : files) c.files.add(store(p.filename, p.type, p.data).id);
        if (ignored.containsKey(u.id)) ignored.get(u.id).remove(t.id);
        return ok("msg", "提交成功", "ret", o("commit_id", c.id));
    }

    private JSONObject commitDetail(Commit c, User me) {
        Task t = tasks.get(c.task);
        User a = users.get(c.author);
        JSONArray att = new JSONArray(), files = new JSONArray();
        for (String id : c.files) {
            Binary f = binaries.get(id);
            if (f == null) continue;
            files.put(f.id + "|" + f.mime);
            if (!f.mime.startsWith("image/")) att.put(fileInfo(f));
        }
        return o("commit_id", c.id, "task_id", t.id, "task_title", t.title, "subject_title", subjects.get(t.subject).title,
                "commit_time", iso(c.time), "comment_rich", c.rich, "comment", plainText(c.rich), "likes", c.likes.size(),
                "comments", commentsOf(c.id).size(), "attachments", att, "files", files,
                "i_liked", me != null && c.likes.contains(me.id), "author", a.nickname, "author_ukey", a.ukey,
                "author_image", a.image_hash, "point", c.point, "remark", c.remark);
    }

    private JSONObject commitCard(Commit c, User me) {
        User a = users.get(c.author);
        String text = plainText(c.rich);
        JSONArray att = new JSONArray(), images = new JSONArray(richImages(c.rich));
        for (String id : c.files) {
            Binary f = binaries.get(id);
            if (f != null && f.mime.startsWith("image/")) images.put(f.id);
            else if (f != null) att.put(fileInfo(f));
        }
        return o("type", "c", "data", o("commit_id", c.id, "task_id", c.task, "title", tasks.get(c.task).title,
                "author", a.nickname, "author_ukey", a.ukey, "author_image", a.image_hash, "author_signature", a.signature,
                "author_is_expert", a.is_expert, "comment", text.length() > 100 ? text.substring(0, 100) : text,
                "is_fulltext", text.length() <= 100, "commit_time", iso(c.time), "count_like", c.likes.size(),
                "count_comment", commentsOf(c.id).size(), "i_liked", me != null && c.likes.contains(me.id),
                "attachments", att, "images", images));
    }

    /**
     * Card list paging. By time: items strictly older than maxTime (-1: newest), newest first, count of them;
     * ret.minTime = the oldest time in the page. Hot (by likes) pages by position: maxTime is the offset to
     * start at (-1: 0) and ret.minTime the offset after the page, so the next page asks maxTime = minTime too.
     */
    private <T> JSONObject page(List<T> items, ToLongFunction<T> time, Function<T, JSONObject> card, JSONObject b, boolean byOffset) {
        int count = b.optInt("count", 20);
        double max = b.optDouble("maxTime", -1), min = max;
        JSONArray list = new JSONArray();
        if (byOffset) {
            for (int i = max < 0 ? 0 : (int) max; i < items.size() && list.length() < count; i++) {
                list.put(card.apply(items.get(i)));
                min = i + 1;
            }
        } else {
            Comparator<T> cmp = Comparator.comparingLong(time);
            items.sort(cmp.reversed());
            for (T it : items)
                if ((max < 0 || time.applyAsLong(it) < max) && list.length() < count) {
                    list.put(card.apply(it));
                    min = time.applyAsLong(it);
                }
        }
        return ok("ret", o("list", list, "minTime", min));
    }

    private boolean useCode(String phone, String code) {
        if (code == null || !code.trim().equals(codes.get(phone))) return false;
        codes.remove(phone);
        return true;
    }

    private Binary store(String name, String type, byte[] data) {
        Binary f = new Binary();
        f.id = newId();
        f.name = name;
        f.mime = type != null && !type.isEmpty() && !type.startsWith("application/octet-stream") ? type : mimeOf(name);
        f.data = data;
        binaries.put(f.id, f);
        return f;
    }

    private static String mimeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (String kv : MIMES.split(",")) if (kv.startsWith(ext + "=")) return kv.substring(ext.length() + 1);
        String t = URLConnection.guessContentTypeFromName(name);
        return t != null ? t : "application/octet-stream";
    }

    private static String fileInfo(Binary f) {
        return f.id + "|" + f.mime + "|" + f.data.length + "|" + f.name.replace('|', '_');
    }

    private String abs(String url) {
        return url != null && url.startsWith("/") ? base() + url.substring(1) : url;
    }

    private static List<Part> multipart(byte[] body, String boundary) {
        byte[] all = new byte[body.length + 2], d = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        List<Part> parts = new ArrayList<>();
        Pattern name = Pattern.compile("(?i)\\bname=\"([^\"]*)\""), file = Pattern.compile("(?i)filename=\"([^\"]*)\""),
                type = Pattern.compile("(?im)^content-type:\\s*(\\S+)");
        int pos = indexOf(all, d, 0);
        while (pos >= 0 && pos + d.length + 1 < all.length && all[pos + d.length] != '-') {
            int h = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos + d.length);
            int next = h < 0 ? -1 : indexOf(all, d, h + 4);
            if (next < 0) break;
            String headers = new String(all, pos + d.length, h - pos - d.length, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher m = name.matcher(headers);
            p.name = m.find() ? m.group(1) : null;
            m = file.matcher(headers);
            p.filename = m.find() ? m.group(1).replace("%22", "\"") : null;
            m = type.matcher(headers);
            p.type = m.find() ? m.group(1) : null;
            p.data = Arrays.copyOfRange(all, h + 4, next);
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A PNG of one colour, with the digits drawn large (the captcha) when digits isn't null. */
    static byte[] png(int w, int h, int rgb, String digits) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random rnd = new Random();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        for (int i = 0; digits != null && i < digits.length(); i++) {
            String glyph = DIGITS[digits.charAt(i) - '0'];
            int x0 = 10 + i * 22, y0 = 6 + rnd.nextInt(7);
            for (int k = 0; k < 15; k++)
                if (glyph.charAt(k) == '1')
                    for (int dy = 0; dy < 5; dy++) for (int dx = 0; dx < 5; dx++) img.setRGB(x0 + k % 3 * 5 + dx, y0 + k / 3 * 5 + dy, 0x203060);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    private static Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + body + "</body></html>";
        return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return j;
    }

    private static JSONObject ok(Object... kv) {
        JSONObject j = o(kv);
        try {
            j.put("errtype", "ok");
            if (!j.has("msg")) j.put("msg", "ok");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return j;
    }

    private static JSONObject err(String type, String msg) {
        return o("errtype", type, "msg", msg);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
