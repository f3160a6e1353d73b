// Stand-in for the app's server: its in-memory data (users, subjects, tasks, commits, comments, messages,
// files), seeded from stubs/server/seed.json; StubServer serves it over HTTP. Times are epoch milliseconds.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.*;

public class Model {
    public static class User {
        public String id, username, password, type, nickname, phone, signature = "", image_hash, gender, birthday,
                city, sno, school, college, ukey;
        public boolean phonevalid, is_expert;
    }

    public static class Subject {
        public String id, title, intro, intro_full, school, college, grade, teacher, image_hash;
        public long begin, end;
        public Set<String> students = new LinkedHashSet<>();

        /** prepare before class_begin_date, close after class_end_date, open between. */
        public String status() {
            long now = System.currentTimeMillis();
            return now < begin ? "prepare" : now > end ? "close" : "open";
        }
    }

    public static class Task {
        public String id, subject, title, intro, creator, task_type = "homework";
        public long publish, deadline;
        public List<String> files = new ArrayList<>();
    }

    public static class Commit {
        public String id, task, author, rich = "[]", remark;
        public Integer point;
        public long time;
        public List<String> files = new ArrayList<>();
        public Set<String> likes = new LinkedHashSet<>();
    }

    public static class Comment {
        public String id, commit, author, content, reply;
        public long time;
    }

    public static class Message {
        public String id, user, type, title, content, commit, task;
        public long time;
        public boolean read;
    }

    public static class Binary {
        public String id, name, mime;
        public byte[] data;
    }

    public static class School {
        public String name, province;
        public List<String> tags = new ArrayList<>();
    }

    public static class Session {
        public String sid, key, user;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Subject> subjects = new LinkedHashMap<>();
    public final Map<String, Task> tasks = new LinkedHashMap<>();
    public final Map<String, Commit> commits = new LinkedHashMap<>();
    public final Map<String, Comment> comments = new LinkedHashMap<>();
    public final Map<String, Message> messages = new LinkedHashMap<>();
    public final Map<String, Binary> binaries = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final List<School> schools = new ArrayList<>();
    /** user id -> ids of the tasks the user ignored */
    public final Map<String, Set<String>> ignored = new HashMap<>();
    /** /api/version: the app updates when androidVersion is above its versionCode (18). */
    public String androidVersion, apkUrl, updateTip;
    /** /api/client/config; relative URLs in it are made absolute on this server when served. */
    public JSONObject config = new JSONObject();
    public JSONArray activities = new JSONArray();

    private long seq = 1000, lastTime;

    public synchronized String newId() {
        return Long.toString(++seq);
    }

    /** The current time, made unique so that time-paged lists never hold two items of one time. */
    public synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    public User byName(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u;
        return null;
    }

    public String nick(String userId) {
        User u = users.get(userId);
        return u == null ? null : u.nickname;
    }

    public boolean takes(User u, Subject s) {
        return u != null && (s.students.contains(u.id) || u.id.equals(s.teacher));
    }

    public List<Task> tasksOf(User u) {
        List<Task> r = new ArrayList<>();
        for (Task t : tasks.values()) if (subjects.containsKey(t.subject) && takes(u, subjects.get(t.subject))) r.add(t);
        return r;
    }

    public Commit commitOf(User u, Task t) {
        Commit r = null;
        for (Commit c : commits.values())
            if (c.task.equals(t.id) && c.author.equals(u.id) && (r == null || c.time > r.time)) r = c;
        return r;
    }

    /** not_commited, commited, finish (the commit has a point) or ignored. */
    public String userStatus(User u, Task t) {
        if (ignored.containsKey(u.id) && ignored.get(u.id).contains(t.id)) return "ignored";
        Commit c = commitOf(u, t);
        return c == null ? "not_commited" : c.point != null ? "finish" : "commited";
    }

    public List<Comment> commentsOf(String commitId) {
        List<Comment> r = new ArrayList<>();
        for (Comment c : comments.values()) if (c.commit.equals(commitId)) r.add(c);
        return r;
    }

    public int countCommits(String taskId) {
        int n = 0;
        for (Commit c : commits.values()) if (c.task.equals(taskId)) n++;
        return n;
    }

    public Message message(String userId, String type, String title, String content, String commitId, String taskId) {
        Message m = new Message();
        m.id = newId();
        m.user = userId;
        m.type = type;
        m.title = title;
        m.content = content;
        m.commit = commitId;
        m.task = taskId;
        m.time = now();
        messages.put(m.id, m);
        return m;
    }

    /** Publishes a task in a subject and writes a "task" message to each of its students. */
    public Task publishTask(String subjectId, String title, String intro, double deadlineDays, String... fileIds) {
        Subject s = subjects.get(subjectId);
        Task t = new Task();
        t.id = newId();
        t.subject = subjectId;
        t.title = title;
        t.intro = intro;
        t.creator = s.teacher;
        t.publish = now();
        t.deadline = t.publish + (long) (deadlineDays * 86400000L);
        t.files.addAll(Arrays.asList(fileIds));
        tasks.put(t.id, t);
        for (String uid : s.students) message(uid, "task", "新任务：" + title, s.title, null, t.id);
        return t;
    }

    /** The text of the rich-text blocks, one block a line. */
    public static String plainText(String rich) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray a = new JSONArray(rich);
            for (int i = 0; i < a.length(); i++) {
                JSONObject b = a.optJSONObject(i);
                if (b != null && b.has("t") && !"img".equals(b.optString("_"))) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(b.optString("t"));
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    public static List<String> richImages(String rich) {
        List<String> r = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(rich);
            for (int i = 0; i < a.length(); i++)
                if (a.optJSONObject(i) != null && "img".equals(a.optJSONObject(i).optString("_")))
                    r.add(a.optJSONObject(i).optString("id"));
        } catch (Exception e) {
        }
        return r;
    }

    public static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return f.format(new Date(ms));
    }

    private static String str(JSONObject o, String k) {
        return o.isNull(k) ? null : o.optString(k);
    }

    private static List<String> strs(JSONArray a) {
        List<String> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) r.add(a.optString(i));
        return r;
    }

    void load(JSONObject seed, long start) throws Exception {
        JSONArray a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getString("id");
            u.username = o.getString("username");
            u.password = o.getString("password");
            u.type = o.getString("type");
            u.nickname = o.getString("nickname");
            u.phone = str(o, "phone");
            u.phonevalid = o.optBoolean("phonevalid");
            u.is_expert = o.optBoolean("is_expert");
            u.signature = o.optString("signature", "");
            u.image_hash = str(o, "image_hash");
            u.gender = str(o, "gender");
            u.birthday = o.isNull("birthday") ? null : o.getString("birthday") + "T00:00:00.000+08:00";
            u.city = str(o, "city");
            u.sno = str(o, "sno");
            u.school = str(o, "school");
            u.college = str(o, "college");
            u.ukey = o.optString("ukey", "u" + u.id);
            users.put(u.id, u);
        }
        a = seed.getJSONArray("binaries");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Binary b = new Binary();
            b.id = o.getString("id");
            b.name = o.getString("name");
            b.mime = o.getString("mime");
            b.data = o.has("color") ? StubServer.png(64, 64, Integer.parseInt(o.getString("color").substring(1), 16), null)
                    : o.optString("text").getBytes("UTF-8");
            binaries.put(b.id, b);
        }
        a = seed.getJSONArray("subjects");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Subject s = new Subject();
            s.id = o.getString("id");
            s.title = o.getString("title");
            s.intro = o.getString("intro");
            s.intro_full = o.optString("intro_full", s.intro);
            s.school = str(o, "school");
            s.college = str(o, "college");
            s.grade = str(o, "grade");
            s.teacher = o.getString("teacher");
            s.image_hash = str(o, "image_hash");
            s.begin = start + (long) (o.getDouble("begin_days") * 86400000L);
            s.end = start + (long) (o.getDouble("end_days") * 86400000L);
            s.students.addAll(strs(o.optJSONArray("students")));
            subjects.put(s.id, s);
        }
        a = seed.getJSONArray("tasks");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Task t = new Task();
            t.id = o.getString("id");
            t.subject = o.getString("subject");
            t.title = o.getString("title");
            t.intro = o.getString("intro");
            t.creator = subjects.get(t.subject).teacher;
            t.task_type = o.optString("task_type", "homework");
            t.publish = start + (long) (o.getDouble("publish_days") * 86400000L);
            t.deadline = start + (long) (o.getDouble("deadline_days") * 86400000L);
            t.files.addAll(strs(o.optJSONArray("files")));
            tasks.put(t.id, t);
        }
        a = seed.getJSONArray("commits");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Commit c = new Commit();
            c.id = o.getString("id");
            c.task = o.getString("task");
            c.author = o.getString("author");
            c.rich = o.getJSONArray("rich").toString();
            c.time = start + (long) (o.getDouble("days") * 86400000L);
            c.files.addAll(strs(o.optJSONArray("files")));
            c.likes.addAll(strs(o.optJSONArray("likes")));
            c.point = o.isNull("point") ? null : o.getInt("point");
            c.remark = str(o, "remark");
            commits.put(c.id, c);
        }
        a = seed.getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Comment c = new Comment();
            c.id = o.getString("id");
            c.commit = o.getString("commit");
            c.author = o.getString("author");
            c.content = o.getString("content");
            c.reply = str(o, "reply");
            c.time = start + (long) (o.getDouble("days") * 86400000L);
            comments.put(c.id, c);
        }
        a = seed.getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Message m = new Message();
            m.id = o.getString("id");
            m.user = o.getString("user");
            m.type = o.getString("type");
            m.title = o.getString("title");
            m.content = o.getString("content");
            m.commit = str(o, "commit");
            m.task = str(o, "task");
            m.read = o.optBoolean("read");
            m.time = start + (long) (o.getDouble("days") * 86400000L);
            messages.put(m.id, m);
        }
        a = seed.getJSONArray("schools");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            School s = new School();
            s.name = o.getString("name");
            s.province = o.getString("province");
            s.tags.addAll(strs(o.optJSONArray("tags")));
            schools.add(s);
        }
        JSONObject v = seed.getJSONObject("version");
        androidVersion = v.getString("version");
        apkUrl = v.getString("apkurl");
        updateTip = v.getString("updateTip");
        config = seed.getJSONObject("config");
        activities = seed.getJSONArray("activities");
        lastTime = start;
    }
}
