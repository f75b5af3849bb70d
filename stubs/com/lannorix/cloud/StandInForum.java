// A small stand-in for the Discuz! X forum the app talks to, for tests and the start command: one HTTP
// server on 127.0.0.1 serving the forum's own URLs from in-memory data seeded by stubs/forum-data.json.
package com.lannorix.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInForum {
    private static final String PRE = "lx_2132_";
    private static final String LOGIN_FIRST = "请先登录后才能继续浏览";
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    // Captcha alphabet and its 3x5 block glyphs: one octal digit per row, high bit = left column.
    private static final String CODE_CHARS = "3456789ACEFHJKLPRTUXY";
    private static final String[] GLYPHS = ("71717 55711 74717 74757 71111 75757 75717 25755 74447 74747 74744 "
            + "55755 11157 55655 44447 75744 65655 72222 55557 55255 55222").split(" ");
    private static StandInForum instance;

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    // Uploaded attachments: aid to the bytes, and aid to the uploader until a post takes it.
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Integer> unboundUploads = new HashMap<>();
    private JSONObject db;
    private int nextPid;
    private String lastCaptcha = "";
    private long lastRequestAt;
    private String appConfig;

    private static final class Req {
        final HttpExchange ex;
        final String path, uri;
        final Map<String, String> q = new HashMap<>(), f = new HashMap<>();
        String salt;
        int uid;
        byte[] file;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            URI u = ex.getRequestURI();
            path = u.getRawPath();
            uri = path + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            parse(u.getRawQuery(), q);
            byte[] body = post() ? ex.getRequestBody().readAllBytes() : new byte[0];
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) parts(new String(body, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9));
            else parse(new String(body, StandardCharsets.UTF_8), f);
        }

        // Multipart fields into f, the file part into file (ISO-8859-1 keeps its bytes as they are).
        private void parts(String body, String boundary) {
            for (String part : body.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(split < 0 ? "" : part.substring(0, split));
                if (!name.find() || !part.endsWith("\r\n")) continue;
                String value = part.substring(split + 4, part.length() - 2);
                if (name.group(2) != null) file = value.getBytes(StandardCharsets.ISO_8859_1);
                else f.put(name.group(1), value);
            }
        }

        boolean post() { return "POST".equals(ex.getRequestMethod()); }
        String q(String key) { return q.getOrDefault(key, ""); }
        String f(String key) { return f.getOrDefault(key, ""); }
        /**
         * The formhash here is the Java hashCode of salt and uid as eight hex digits; Discuz X
         * derives its formhash from an MD5 digest instead.
         */
        String formhash() { return String.format("%08x", (salt + "|" + uid).hashCode()); }

        private static void parse(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private StandInForum() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-forum");
            t.setDaemon(true);
            return t;
        }));
    }

    public static synchronized StandInForum start() {
        if (instance == null) {
            try {
                System.setProperty("java.awt.headless", "true");
                StandInForum forum = new StandInForum();
                forum.reset();
                forum.server.start();
                System.setProperty("lannorix.site", "http://127.0.0.1:" + forum.server.getAddress().getPort());
                instance = forum;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** Reloads the seed data and forgets sessions and captchas; the port stays. */
    public synchronized void reset() {
        try {
            db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/forum-data.json")), StandardCharsets.UTF_8));
            JSONObject g = db.getJSONObject("generated");
            JSONArray authors = g.getJSONArray("authorids");
            LocalDateTime base = LocalDateTime.parse(g.getString("dateline"), FMT);
            for (int i = 1; i <= g.getInt("count"); i++) {
                String when = base.plusHours(7L * i).format(FMT);
                int author = authors.getInt(i % authors.length());
                db.getJSONArray("threads").put(new JSONObject().put("tid", g.getInt("tid") + i - 1).put("fid", g.getInt("fid"))
                        .put("authorid", author).put("displayorder", 0).put("subject", String.format(g.getString("subject"), i))
                        .put("dateline", when).put("views", 20 + i * 37 % 300).put("recommend_add", i % 5)
                        .put("posts", new JSONArray().put(new JSONObject().put("authorid", author).put("dateline", when)
                                .put("message", String.format(g.getString("message"), i)))));
            }
            nextPid = 1;
            for (JSONObject t : list(db, "threads")) for (JSONObject p : list(t, "posts")) p.put("pid", nextPid++);
            sessions.clear();
            captchas.clear();
            uploads.clear();
            unboundUploads.clear();
            appConfig = null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The most recently issued captcha code, as a person reads it off the image. */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** Serves this text as the app config instead of the seed's until the next reset (tests vary it). */
    synchronized void setAppConfig(String text) {
        appConfig = text;
    }

    /** True when no request has come for this long (tests let a screen's background work finish). */
    synchronized boolean quietFor(long millis) {
        return System.currentTimeMillis() - lastRequestAt >= millis;
    }

    /** A moderator deletes the thread (tests: a thread under review that is turned down). */
    synchronized void removeThread(int tid) {
        JSONArray threads = db.optJSONArray("threads");
        for (int i = threads.length() - 1; i >= 0; i--) if (threads.optJSONObject(i).optInt("tid") == tid) threads.remove(i);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            Map<String, String> cookies = new HashMap<>();
            String header = ex.getRequestHeaders().getFirst("Cookie");
            for (String part : header == null ? new String[0] : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            r.salt = cookies.get(PRE + "saltkey");
            if (r.salt == null) {
                r.salt = randomText(8);
                ex.getResponseHeaders().add("Set-Cookie", PRE + "saltkey=" + r.salt + "; path=/");
            }
            r.uid = sessions.getOrDefault(cookies.getOrDefault(PRE + "auth", ""), 0);
            route(r);
        } catch (Exception e) {
            reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
            lastRequestAt = System.currentTimeMillis();
        }
    }

    private void route(Req r) throws Exception {
        String mod = r.q("mod"), ac = r.q("ac"), attachment = strip(ForumEndpoints.attachment(""));
        if (r.uri.equals(strip(ForumEndpoints.appConfig()))) {
            reply(r.ex, 200, "application/json; charset=utf-8", appConfig != null ? appConfig : db.getJSONObject("appConfig").toString());
        } else if (r.uri.startsWith(attachment)) {
            String aid = r.uri.substring(attachment.length()).split("&")[0];
            // An upload no post has taken yet is not served (Discuz X keeps it among the unused ones).
            if (unboundUploads.containsKey(aid)) notFound(r);
            else if (uploads.containsKey(aid)) reply(r.ex, 200, "application/octet-stream", uploads.get(aid));
            else if (attachmentExists(aid)) image(r, 320, 180); else notFound(r);
        } else if (r.path.equals("/misc.php") && mod.equals("swfupload") && r.q("operation").equals("upload")) {
            upload(r);
        } else if (r.path.equals(new URL(ForumEndpoints.avatar("1", "middle")).getPath())) {
            image(r, 64, 64);
        } else if (r.path.startsWith("/data/attachment/common/")) {
            image(r, 64, 64);
        } else if (r.post() && r.f("formhash").isEmpty()) {
            if (r.path.startsWith("/api/")) json(r, base(r), "submit_invalid", "您的请求来路不正确或表单验证串不符，无法提交");
            else ajax(r, "您的请求来路不正确或表单验证串不符，无法提交");
        } else if (r.path.equals("/member.php") && mod.equals("logging") && r.q("action").equals("login")) {
            if (r.post() && r.q("loginsubmit").equals("yes")) login(r); else form(r, true);
        } else if (r.path.equals("/member.php") && mod.equals("register")) {
            if (r.post() && r.f("regsubmit").equals("yes")) register(r); else form(r, false);
        } else if (r.path.equals("/misc.php") && mod.equals("seccode")) {
            captcha(r);
        } else if (r.path.equals("/api/mobile/index.php")) {
            api(r);
        } else if (r.path.equals(new URL(ForumEndpoints.forum()).getPath()) && mod.isEmpty()) {
            indexPage(r);
        } else if (r.path.equals(new URL(ForumEndpoints.forum()).getPath()) && mod.equals("guide") && r.q("view").equals("newthread")) {
            guidePage(r);
        } else if (r.path.equals("/search.php") && mod.equals("forum")) {
            searchThreads(r);
        } else if (r.path.equals("/home.php") && mod.equals("spacecp") && ac.equals("favorite") && r.q("op").equals("delete")) {
            deleteFavourite(r);
        } else if (r.path.equals("/home.php") && mod.equals("spacecp") && ac.equals("search")) {
            searchUsers(r);
        } else if (r.path.equals("/home.php") && mod.equals("spacecp") && ac.equals("profile")) {
            if (r.uid == 0) ajax(r, LOGIN_FIRST);
            else {
                user(r.uid).put("customstatus", r.f("customstatus"));
                ajax(r, "个人资料保存成功");
            }
        } else if (r.path.equals("/home.php") && mod.equals("space") && r.q("do").equals("profile")) {
            profilePage(r);
        } else {
            notFound(r);
        }
    }

    private void form(Req r, boolean login) throws IOException {
        String hash = "L" + randomText(4), seccode = "cS" + randomText(5);
        ajax(r, (login ? "<form method=\"post\" autocomplete=\"off\" name=\"login\" id=\"loginform_" + hash
                + "\" class=\"cl\" action=\"member.php?mod=logging&amp;action=login&amp;loginsubmit=yes&amp;loginhash=" + hash + "\">"
                : "<form method=\"post\" autocomplete=\"off\" name=\"register\" id=\"registerform\" action=\"member.php?mod=register\">")
                + "<input type=\"hidden\" name=\"formhash\" value=\"" + r.formhash() + "\" />"
                + "<span id=\"seccode_" + seccode + "\"></span></form>");
    }

    private void captcha(Req r) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        captchas.put(r.salt + "|" + r.q("idhash"), code.toString());
        lastCaptcha = code.toString();
        System.out.println("[stand-in] captcha " + r.q("idhash") + ": " + code);
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(236, 240, 245));
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(190, 196, 205));
        for (int i = 0; i < 40; i++) g.fillRect(random.nextInt(100), random.nextInt(40), 2, 2);
        for (int i = 0; i < 4; i++) {
            String glyph = GLYPHS[CODE_CHARS.indexOf(code.charAt(i))];
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), 80 + random.nextInt(120)));
            int x = 8 + i * 23, y = 4 + random.nextInt(8);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if (((glyph.charAt(row) - '0') >> (2 - col) & 1) != 0) g.fillRect(x + col * 5, y + row * 5, 5, 5);
                }
            }
        }
        g.dispose();
        png(r, img);
    }

    // Any check consumes the code.
    private boolean captchaOk(Req r) {
        String code = captchas.remove(r.salt + "|" + r.f("seccodehash"));
        return code != null && code.equalsIgnoreCase(r.f("seccodeverify").trim());
    }

    private void login(Req r) throws Exception {
        JSONObject u = userByName(r.f("username"));
        if (!captchaOk(r)) ajax(r, "验证码填写错误");
        else if (u == null || !u.optString("password").equals(r.f("password"))) ajax(r, "登录失败，您还可以尝试 4 次");
        else {
            signIn(r, u);
            ajax(r, "登录成功，欢迎您回来，" + esc(u.optString("username")));
        }
    }

    private void register(Req r) throws Exception {
        String name = r.f("username").trim(), email = r.f("email").trim();
        boolean emailTaken = false;
        for (JSONObject u : list(db, "users")) emailTaken |= u.optString("email").equalsIgnoreCase(email);
        if (!captchaOk(r)) ajax(r, "验证码填写错误");
        else if (userByName(name) != null) ajax(r, "该用户名已被注册");
        else if (emailTaken) ajax(r, "该 Email 地址已被注册");
        else if (!r.f("password").equals(r.f("password2"))) ajax(r, "两次输入的密码不一致");
        else {
            int uid = 0;
            for (JSONObject u : list(db, "users")) uid = Math.max(uid, u.optInt("uid"));
            JSONObject u = new JSONObject().put("uid", uid + 1).put("username", name).put("password", r.f("password")).put("email", email)
                    .put("credits", 0).put("yunbi", 0).put("customstatus", "").put("adminid", 0);
            db.getJSONArray("users").put(u);
            signIn(r, u);
            ajax(r, "感谢您注册 " + esc(name) + "，注册成功");
        }
    }

    private void signIn(Req r, JSONObject u) {
        // The auth cookie carries the uid in readable form with a random tail and maps to a
        // session in memory, whereas Discuz X encrypts its auth cookie.
        String auth = "a1b2c3%09" + u.optInt("uid") + "%09" + Integer.toHexString(random.nextInt()) + Integer.toHexString(random.nextInt());
        sessions.put(auth, u.optInt("uid"));
        r.ex.getResponseHeaders().add("Set-Cookie", PRE + "auth=" + auth + "; path=/");
    }

    private JSONObject base(Req r) throws Exception {
        return new JSONObject().put("cookiepre", PRE).put("member_uid", String.valueOf(r.uid))
                .put("member_username", r.uid == 0 ? "" : user(r.uid).optString("username")).put("formhash", r.formhash());
    }

    private void api(Req r) throws Exception {
        JSONObject v = base(r);
        String val = null, str = null, module = r.q("module");
        int page = Math.max(1, toInt(r.q("page"))), uid = r.uid;
        JSONObject t = thread(toInt(r.q("tid")));
        JSONArray out = new JSONArray();
        switch (module) {
            case "profile":
                int target = r.q("uid").isEmpty() ? uid : toInt(r.q("uid"));
                if (target == 0 && r.q("uid").isEmpty()) break;
                JSONObject u = user(target);
                if (u == null) {
                    val = "space_does_not_exist";
                    str = "抱歉，您指定的用户空间不存在";
                    break;
                }
                int follower = 0, following = 0;
                for (JSONObject f : list(db, "follows")) {
                    if (f.optInt("followuid") == target) follower++;
                    if (f.optInt("uid") == target) following++;
                }
                v.put("space", new JSONObject().put("uid", String.valueOf(target)).put("username", u.optString("username"))
                        .put("follower", String.valueOf(follower)).put("following", String.valueOf(following))
                        .put("credits", String.valueOf(u.optInt("credits"))));
                break;
            case "forumindex":
                JSONArray forums = new JSONArray();
                for (JSONObject s : list(db, "sections")) {
                    JSONArray ids = new JSONArray();
                    for (JSONObject f : list(s, "forums")) {
                        ids.put(String.valueOf(f.optInt("fid")));
                        forums.put(forumJson(f));
                    }
                    out.put(new JSONObject().put("fid", String.valueOf(100 + out.length())).put("name", s.optString("name")).put("forums", ids));
                }
                v.put("catlist", out).put("forumlist", forums);
                break;
            case "forumdisplay":
                JSONObject forum = forum(toInt(r.q("fid")));
                if (forum == null) {
                    val = "forum_nonexistence";
                    str = "抱歉，指定的版块不存在";
                    break;
                }
                List<JSONObject> pinned = new ArrayList<>(), normal = new ArrayList<>();
                for (JSONObject x : list(db, "threads")) {
                    // Threads pinned for the whole forum (displayorder 3) head every board's first page.
                    boolean here = x.optInt("fid") == forum.optInt("fid") || x.optInt("displayorder") == 3;
                    if (here && x.optInt("displayorder") >= 0) (x.optInt("displayorder") > 0 ? pinned : normal).add(x);
                }
                sortDesc(pinned, x -> String.valueOf(x.optInt("displayorder")));
                String order = r.q("orderby");
                sortDesc(normal, order.equals("dateline") ? x -> x.optString("dateline")
                        : order.equals("heats") ? x -> String.format("%09d", x.optInt("views") + 10 * replies(x)) : StandInForum::lastpost);
                if (page == 1) for (JSONObject x : pinned) out.put(row(x));
                for (JSONObject x : page(normal, page)) out.put(row(x));
                v.put("forum", forumJson(forum)).put("forum_threadlist", out).put("page", String.valueOf(page));
                break;
            case "viewthread":
                if (t == null || !visible(t, uid)) {
                    val = "thread_nonexistence";
                    str = "抱歉，指定的主题不存在或已被删除或正在被审核";
                    break;
                }
                List<JSONObject> posts = list(t, "posts");
                for (int i = 0; i < posts.size(); i++) {
                    JSONObject p = posts.get(i), atts = new JSONObject(), author = user(p.optInt("authorid"));
                    for (String aid : aids(p)) atts.put(aid, new JSONObject().put("aid", aid).put("isimage", "1"));
                    out.put(new JSONObject().put("pid", String.valueOf(p.optInt("pid"))).put("tid", String.valueOf(t.optInt("tid")))
                            .put("author", author.optString("username")).put("authorid", String.valueOf(p.optInt("authorid")))
                            .put("adminid", String.valueOf(author.optInt("adminid"))).put("dateline", p.optString("dateline"))
                            .put("message", html(p)).put("first", i == 0 ? "1" : "0").put("attachments", atts));
                }
                v.put("thread", row(t)).put("postlist", out);
                if (uid != 0) v.put("allowperm", new JSONObject().put("uploadhash", uploadHash(uid)));
                break;
            case "sendreply":
                if (uid == 0) {
                    val = "to_login";
                    str = LOGIN_FIRST;
                } else if (t == null || !visible(t, uid)) {
                    val = "thread_nonexistence";
                    str = "抱歉，指定的主题不存在或已被删除或正在被审核";
                } else if (r.f("message").trim().isEmpty()) {
                    val = "post_sm_isnull";
                    str = "抱歉，您尚未输入标题或内容";
                } else {
                    t.getJSONArray("posts").put(new JSONObject().put("pid", nextPid).put("authorid", uid)
                            .put("message", r.f("message").trim()).put("dateline", LocalDateTime.now().format(FMT)));
                    attachNew(r, list(t, "posts").get(replies(t)));
                    JSONObject f = forum(t.optInt("fid"));
                    f.put("todayposts", f.optInt("todayposts") + 1);
                    v.put("tid", String.valueOf(t.optInt("tid"))).put("pid", String.valueOf(nextPid++));
                    val = "post_reply_succeed";
                    str = "非常感谢，回复发布成功";
                }
                break;
            case "mythread":
            case "myfavthread":
                if (uid == 0) {
                    val = "to_login";
                    str = LOGIN_FIRST;
                    break;
                }
                List<JSONObject> mine = new ArrayList<>();
                if (module.equals("myfavthread")) {
                    for (JSONObject f : list(db, "favourites")) if (f.optInt("uid") == uid && thread(f.optInt("tid")) != null) mine.add(f);
                    sortDesc(mine, f -> f.optString("dateline") + String.format("%09d", f.optInt("favid")));
                    for (JSONObject f : page(mine, page)) {
                        JSONObject x = row(thread(f.optInt("tid")));
                        out.put(new JSONObject().put("favid", String.valueOf(f.optInt("favid"))).put("id", x.getString("tid")).put("idtype", "tid")
                                .put("title", x.getString("subject")).put("dateline", f.optString("dateline")).put("replies", x.getString("replies"))
                                .put("views", x.getString("views")).put("author", x.getString("author")).put("authorid", x.getString("authorid")));
                    }
                    v.put("list", out).put("count", String.valueOf(mine.size()));
                    break;
                }
                boolean replies = r.q("type").equals("reply");
                for (JSONObject x : list(db, "threads")) {
                    if (replies ? visible(x, uid) && lastReplyBy(x, uid) != null : x.optInt("authorid") == uid) mine.add(x);
                }
                sortDesc(mine, replies ? x -> lastReplyBy(x, uid) : x -> x.optString("dateline"));
                for (JSONObject x : page(mine, page)) out.put(row(x));
                v.put("data", out);
                break;
            default:
                notFound(r);
                return;
        }
        json(r, v, val, str);
    }

    // Discuz X's forum upload: the uid and its upload hash as form fields (no session needed), the file
    // as Filedata; answers the new aid, or minus the status (10 refused, 7 not an image).
    private void upload(Req r) throws IOException {
        int uid = toInt(r.f("uid"));
        String answer;
        if (uid == 0 || user(uid) == null || !r.f("hash").equals(uploadHash(uid))) answer = "-10";
        else if (r.file == null || ImageIO.read(new ByteArrayInputStream(r.file)) == null) answer = "-7";
        else {
            int aid = 1;
            for (String a : uploads.keySet()) aid = Math.max(aid, toInt(a) + 1);
            for (JSONObject t : list(db, "threads")) for (JSONObject p : list(t, "posts")) for (String a : aids(p)) aid = Math.max(aid, toInt(a) + 1);
            answer = String.valueOf(aid);
            uploads.put(answer, r.file);
            unboundUploads.put(answer, uid);
        }
        reply(r.ex, 200, "text/plain; charset=utf-8", answer);
    }

    private static String uploadHash(int uid) {
        return String.format("%08x", ("upload|" + uid).hashCode());
    }

    // The reply takes the poster's own unbound uploads it names as attachnew[aid][...] fields.
    private void attachNew(Req r, JSONObject post) throws Exception {
        JSONArray bound = new JSONArray();
        for (String key : r.f.keySet()) {
            Matcher m = Pattern.compile("attachnew\\[(\\d+)\\].*").matcher(key);
            if (m.matches() && unboundUploads.remove(m.group(1), r.uid)) bound.put(m.group(1));
        }
        post.put("attachments", bound);
    }

    private void searchThreads(Req r) throws Exception {
        if (r.uid == 0) {
            page(r, "<div id=\"messagetext\" class=\"alert_info\"><p>" + LOGIN_FIRST + "</p></div>");
            return;
        }
        String query = r.q("srchtxt"), fid = r.q("srchfid[]");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject t : list(db, "threads")) {
            boolean inForum = fid.isEmpty() || fid.equals("all") || toInt(fid) == t.optInt("fid");
            String text = (t.optString("subject") + "\n" + plain(list(t, "posts").get(0))).toLowerCase();
            if (t.optInt("displayorder") >= 0 && inForum && text.contains(query.toLowerCase())) hits.add(t);
        }
        sortDesc(hits, r.q("orderby").equals("lastpost") ? StandInForum::lastpost : t -> t.optString("dateline"));
        StringBuilder sb = new StringBuilder();
        for (JSONObject t : page(hits, Math.max(1, toInt(r.q("page"))))) {
            int tid = t.optInt("tid"), uid = t.optInt("authorid");
            sb.append("<li class=\"pbw\" id=\"").append(tid).append("\"><h3 class=\"xs3\"><a href=\"forum.php?mod=viewthread&amp;tid=").append(tid)
                    .append("&amp;highlight=").append(esc(URLEncoder.encode(query, StandardCharsets.UTF_8))).append("\" target=\"_blank\">")
                    .append(esc(t.optString("subject"))).append("</a></h3><p class=\"xg1\">").append(replies(t)).append(" 个回复 - ")
                    .append(t.optInt("views")).append(" 次查看</p><p>").append(esc(cut(plain(list(t, "posts").get(0)), 100)))
                    .append("</p><p><span>").append(t.optString("dateline")).append("</span> - <span><a href=\"home.php?mod=space&amp;uid=")
                    .append(uid).append("\" target=\"_blank\">").append(esc(user(uid).optString("username")))
                    .append("</a></span> - <span><a href=\"forum.php?mod=forumdisplay&amp;fid=").append(t.optInt("fid"))
                    .append("\" target=\"_blank\" class=\"xi1\">").append(esc(forum(t.optInt("fid")).optString("name"))).append("</a></span></p></li>");
        }
        page(r, "<div class=\"tl\"><div class=\"sttl mbn\"><h2>结果: <em>找到 “" + esc(query) + "” 相关内容 " + hits.size()
                + " 个</em></h2></div><div class=\"slst pbw\"><ul>" + sb + "</ul></div></div>");
    }

    // The forum's front page: its stats line (today's posts are the boards' sum) and a link per board.
    private void indexPage(Req r) throws Exception {
        int today = 0;
        int posts = 0;
        StringBuilder sb = new StringBuilder();
        for (JSONObject t : list(db, "threads")) {
            posts += t.optJSONArray("posts").length();
        }
        for (JSONObject s : list(db, "sections")) {
            for (JSONObject f : list(s, "forums")) {
                today += f.optInt("todayposts");
                sb.append("<dt><a href=\"forum.php?mod=forumdisplay&fid=").append(f.optInt("fid")).append("\">").append(esc(f.optString("name"))).append("</a></dt>");
            }
        }
        page(r, "<div id=\"chart\" class=\"bm bw0 cl\"><p class=\"chart z\">今日: <em>" + today + "</em><span class=\"pipe\">|</span>昨日: <em>0</em>"
                + "<span class=\"pipe\">|</span>帖子: <em>" + posts + "</em><span class=\"pipe\">|</span>会员: <em>" + list(db, "users").size()
                + "</em></p></div><div class=\"fl bm\"><dl>" + sb + "</dl></div>");
    }

    // The guide's newest threads of all boards, 20 a page, as the classic thread list rows.
    private void guidePage(Req r) throws Exception {
        List<JSONObject> threads = new ArrayList<>();
        for (JSONObject t : list(db, "threads")) {
            if (t.optInt("displayorder") >= 0) threads.add(t);
        }
        sortDesc(threads, t -> t.optString("dateline"));
        StringBuilder sb = new StringBuilder();
        for (JSONObject t : page(threads, Math.max(1, toInt(r.q("page"))))) {
            int tid = t.optInt("tid");
            int uid = t.optInt("authorid");
            sb.append("<tbody id=\"normalthread_").append(tid).append("\"><tr><th class=\"common\"><a href=\"forum.php?mod=viewthread&tid=").append(tid)
                    .append("\" target=\"_blank\" class=\"xst\">").append(esc(t.optString("subject"))).append("</a>")
                    .append(aids(list(t, "posts").get(0)).isEmpty() ? "" : " <img src=\"static/image/filetype/image_s.gif\" alt=\"attach_img\" align=\"absmiddle\" />")
                    .append("</th><td class=\"by\"><a href=\"forum.php?mod=forumdisplay&fid=").append(t.optInt("fid")).append("\" target=\"_blank\">")
                    .append(esc(forum(t.optInt("fid")).optString("name"))).append("</a></td><td class=\"by\"><cite><a href=\"home.php?mod=space&uid=")
                    .append(uid).append("\" c=\"1\">").append(esc(user(uid).optString("username"))).append("</a></cite><em><span>").append(t.optString("dateline"))
                    .append("</span></em></td><td class=\"num\"><a href=\"forum.php?mod=viewthread&tid=").append(tid).append("\" class=\"xi2\">").append(replies(t))
                    .append("</a><em>").append(t.optInt("views")).append("</em></td></tr></tbody>");
        }
        page(r, "<div id=\"threadlist\" class=\"tl bm\"><table summary=\"guide\" cellspacing=\"0\" cellpadding=\"0\">" + sb + "</table></div>");
    }

    private void searchUsers(Req r) throws Exception {
        if (r.uid == 0) {
            page(r, "<div id=\"messagetext\" class=\"alert_info\"><p>" + LOGIN_FIRST + "</p></div>");
            return;
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject u : list(db, "users")) if (u.optString("username").toLowerCase().contains(r.q("username").toLowerCase())) found.add(u);
        StringBuilder sb = new StringBuilder();
        for (JSONObject u : page(found, Math.max(1, toInt(r.q("page"))))) {
            int uid = u.optInt("uid"), fans = 0;
            for (JSONObject f : list(db, "follows")) if (f.optInt("followuid") == uid) fans++;
            String name = esc(u.optString("username"));
            sb.append("<li class=\"bbda cl\"><div class=\"avt\"><a href=\"home.php?mod=space&amp;uid=").append(uid).append("\"><img src=\"")
                    .append(esc(ForumEndpoints.avatar(String.valueOf(uid), "middle"))).append("\" /></a></div><h4><a href=\"home.php?mod=space&amp;uid=")
                    .append(uid).append("\" title=\"").append(name).append("\">").append(name).append("</a></h4><p class=\"maxh\">积分 ")
                    .append(u.optInt("credits")).append("  粉丝 ").append(fans).append("</p></li>");
        }
        page(r, "<div class=\"bm\"><ul class=\"buddy cl\">" + sb + "</ul></div>");
    }

    private void profilePage(Req r) throws Exception {
        JSONObject u = user(toInt(r.q("uid")));
        if (u == null) {
            page(r, "<div id=\"messagetext\" class=\"alert_info\"><p>抱歉，您指定的用户空间不存在</p></div>");
            return;
        }
        int key = random.nextInt(256);
        StringBuilder cf = new StringBuilder(String.format("%02x", key));
        for (byte b : u.optString("email").getBytes(StandardCharsets.UTF_8)) cf.append(String.format("%02x", (b ^ key) & 0xff));
        // The Email item shows only on the owner's own view of the page.
        page(r, "<div class=\"pbm mbm bbda cl\"><h2 class=\"mbn\">" + esc(u.optString("username")) + " <span class=\"xw0\">(UID: "
                + u.optInt("uid") + ")</span></h2><ul class=\"pf_l cl\"><li><em>自定义头衔</em>" + esc(u.optString("customstatus"))
                + "</li>" + (r.uid != u.optInt("uid") ? "" : "<li><em>Email</em><a href=\"/cdn-cgi/l/email-protection\" class=\"__cf_email__\" data-cfemail=\"" + cf
                + "\">[email&#160;protected]</a></li>") + "</ul></div><div class=\"pbm mbm cl\"><ul id=\"psts\" class=\"cl\"><li><em>积分</em>"
                + u.optInt("credits") + "</li><li><em>云币</em>" + u.optInt("yunbi") + "</li></ul></div>");
    }

    private void deleteFavourite(Req r) throws IOException {
        JSONArray favs = db.optJSONArray("favourites");
        for (int i = 0; i < favs.length(); i++) {
            JSONObject f = favs.optJSONObject(i);
            if (String.valueOf(f.optInt("favid")).equals(r.q("favid")) && r.uid != 0 && f.optInt("uid") == r.uid) {
                favs.remove(i);
                ajax(r, "操作成功");
                return;
            }
        }
        ajax(r, "指定的收藏不存在或已被删除");
    }

    private JSONObject forumJson(JSONObject f) throws Exception {
        int fid = f.optInt("fid"), threads = 0, posts = 0;
        for (JSONObject t : list(db, "threads")) {
            if (t.optInt("fid") == fid && t.optInt("displayorder") >= 0) {
                threads++;
                posts += t.optJSONArray("posts").length();
            }
        }
        return new JSONObject().put("fid", String.valueOf(fid)).put("name", f.optString("name")).put("threads", String.valueOf(threads))
                .put("posts", String.valueOf(posts)).put("todayposts", String.valueOf(f.optInt("todayposts")))
                .put("icon", f.optBoolean("icon") ? ForumEndpoints.site() + "/data/attachment/common/forum_icon_" + fid + ".png" : "");
    }

    private JSONObject row(JSONObject t) throws Exception {
        JSONObject first = list(t, "posts").get(0);
        int uid = t.optInt("authorid");
        return new JSONObject().put("tid", String.valueOf(t.optInt("tid"))).put("fid", String.valueOf(t.optInt("fid")))
                .put("subject", t.optString("subject")).put("author", user(uid).optString("username")).put("authorid", String.valueOf(uid))
                .put("dateline", t.optString("dateline")).put("lastpost", lastpost(t)).put("replies", String.valueOf(replies(t)))
                .put("views", String.valueOf(t.optInt("views"))).put("recommend_add", String.valueOf(t.optInt("recommend_add")))
                .put("displayorder", String.valueOf(t.optInt("displayorder"))).put("attachment", aids(first).isEmpty() ? "0" : "2")
                .put("message", cut(plain(first), 100));
    }

    private static boolean visible(JSONObject t, int uid) {
        return t.optInt("displayorder") >= 0 || (uid != 0 && t.optInt("authorid") == uid);
    }

    private static int replies(JSONObject t) {
        return t.optJSONArray("posts").length() - 1;
    }

    private static String lastpost(JSONObject t) {
        JSONArray posts = t.optJSONArray("posts");
        return posts.optJSONObject(posts.length() - 1).optString("dateline");
    }

    private static String lastReplyBy(JSONObject t, int uid) {
        String last = null;
        List<JSONObject> posts = list(t, "posts");
        for (int i = 1; i < posts.size(); i++) if (posts.get(i).optInt("authorid") == uid) last = posts.get(i).optString("dateline");
        return last;
    }

    private static List<String> aids(JSONObject post) {
        List<String> aids = new ArrayList<>();
        Matcher m = Pattern.compile("\\[attach\\](\\d+)\\[/attach\\]").matcher(post.optString("message"));
        while (m.find()) aids.add(m.group(1));
        JSONArray bound = post.optJSONArray("attachments");
        for (int i = 0; bound != null && i < bound.length(); i++) if (!aids.contains(bound.optString(i))) aids.add(bound.optString(i));
        return aids;
    }

    private boolean attachmentExists(String aid) {
        for (JSONObject t : list(db, "threads")) for (JSONObject p : list(t, "posts")) if (aids(p).contains(aid)) return true;
        return false;
    }

    private static String plain(JSONObject post) {
        return post.optString("message").replaceAll("\\[attach\\]\\d+\\[/attach\\]", " ").replaceAll("\\s+", " ").trim();
    }

    // Post text as the forum's HTML: escaped, newlines as <br />, [attach] tags as images.
    private static String html(JSONObject post) {
        String html = esc(post.optString("message")).replace("\r", "").replace("\n", "<br />");
        for (String aid : aids(post)) html = html.replace("[attach]" + aid + "[/attach]", "<img src=\"" + esc(ForumEndpoints.attachment(aid)) + "\" />");
        return html;
    }

    private JSONObject user(int uid) {
        for (JSONObject u : list(db, "users")) if (u.optInt("uid") == uid) return u;
        return null;
    }

    private JSONObject userByName(String name) {
        for (JSONObject u : list(db, "users")) if (u.optString("username").equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    private JSONObject thread(int tid) {
        for (JSONObject t : list(db, "threads")) if (t.optInt("tid") == tid) return t;
        return null;
    }

    private JSONObject forum(int fid) {
        for (JSONObject s : list(db, "sections")) for (JSONObject f : list(s, "forums")) if (f.optInt("fid") == fid) return f;
        return null;
    }

    private static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.optJSONObject(i));
        return items;
    }

    private static void sortDesc(List<JSONObject> items, Function<JSONObject, String> key) {
        items.sort(Comparator.comparing(key).reversed());
    }

    private static List<JSONObject> page(List<JSONObject> items, int page) {
        return items.subList(Math.min((page - 1) * 20, items.size()), Math.min(page * 20, items.size()));
    }

    private static String strip(String url) {
        return url.substring(ForumEndpoints.site().length());
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String cut(String s, int n) {
        return s.length() > n ? s.substring(0, n) : s;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private String randomText(int n) {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private void json(Req r, JSONObject vars, String val, String str) throws Exception {
        JSONObject root = new JSONObject().put("Version", "4").put("Charset", "UTF-8").put("Variables", vars);
        if (val != null) root.put("Message", new JSONObject().put("messageval", val).put("messagestr", str));
        reply(r.ex, 200, "application/json; charset=utf-8", root.toString());
    }

    private void ajax(Req r, String html) throws IOException {
        reply(r.ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><![CDATA[" + html + "]]></root>");
    }

    private void page(Req r, String body) throws IOException {
        reply(r.ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><title>论坛</title></head><body>"
                + body + "</body></html>");
    }

    private void notFound(Req r) throws IOException {
        reply(r.ex, 404, "text/plain; charset=utf-8", "404 Not Found");
    }

    // Images: colours come from the request's path and query, so different ids look different.
    private void image(Req r, int w, int h) throws IOException {
        int c = r.uri.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(c & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(~c & 0xffffff));
        g.fillRect(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        png(r, img);
    }

    private void png(Req r, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        reply(r.ex, 200, "image/png", out.toByteArray());
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
