package stub.server;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.JsonNull;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

import stub.server.Backend.Req;
import stub.server.Backend.Upload;

/**
 * The stand-in backend's endpoints (web.voiceblog.example/Xxx.m) over an in-memory store. Every reply is
 * computed from what was stored; counts and totals are derived from the stored records, never kept apart.
 * Wire conventions: ids are longs (users from 10001; 10000 is the official account), times are epoch ms,
 * lists arrive as "a, b", paging is page (from 1) / pageSize (default 20), and every scalar of a reply the
 * app reads as a Map is a string.
 */
final class Api {

    interface Handler {
        Object on(Req r);
    }

    private static final Map<String, Handler> EP = new HashMap<>();
    private static final Random RANDOM = new Random();
    private static final int[] LISTENER_STEPS = {30, 50, 100, 300, 500, 800, 1000, 1500, 2000, 5000, 10000, 18000, 30000,
            45000, 60000};
    /** Tasks: id, name, type (0 routine, 1 achievement, 2 passive, 3 listeners), exp, condition count. */
    private static final List<Object[]> TASKS = new ArrayList<>(Arrays.asList(new Object[][] {
            {1, "每日登录", 0, 5, 0}, {2, "发表一条语音", 0, 5, 0}, {3, "点评一条语音", 0, 2, 0},
            {4, "订阅一个话题", 0, 10, 0}, {5, "订阅一个站点", 0, 10, 0}, {6, "发送一条私信", 0, 2, 0},
            {7, "赞一下", 0, 1, 0}, {8, "收听一个人", 0, 5, 0}, {9, "设置头像", 2, 10, 0},
            {10, "绑定手机号", 2, 20, 0}, {11, "升级到最新版本", 2, 10, 0}}));

    static {
        for (int i = 0; i < LISTENER_STEPS.length; i++) {
            TASKS.add(new Object[] {12 + i, "听众达到" + LISTENER_STEPS[i] + "人", 3, LISTENER_STEPS[i] / 10, LISTENER_STEPS[i]});
        }
    }

    // ---------------------------------------------------------------- the store

    static final class User {
        long id;
        String name, pwd, telephone = "", head = "", mark = "";
        /** sex, age, province, city, school, fond, email, country, platform, version, deviceId, channel */
        final Map<String, String> info = new HashMap<>();
        /** Who may add me; new users start on the app's default (SettingManager.getPrivacy): 2, needs verification. */
        int privacy = 2;
        double lat, lon;
        long posTime;
        final Set<Long> listens = new LinkedHashSet<>(), contacts = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        /** Notices and mentions removed with Delmsg. */
        final Set<Long> hidden = new HashSet<>();
        /** Phone numbers of the user's phone book, from InitSynContactInfo. */
        final Set<String> phoneBook = new LinkedHashSet<>();
        /** Claimed task rewards and routine tasks done (see did): {taskId, time}. */
        final List<long[]> claims = new ArrayList<>();
    }

    static final class Blog {
        long id, owner, created, source, siteId, circleId;
        String text = "", picture = "", voice = "", tusers = "", addressName = "";
        Double lat, lon;
        int voiceLength, clientType, clicks;
        final Set<Integer> tabs = new LinkedHashSet<>();
        final Set<Long> topics = new LinkedHashSet<>(), praisers = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long id, blog, owner, created;
        String content = "", voice = "";
        int voiceLength;
    }

    static final class Topic {
        long id;
        String name;
        final Set<Long> subs = new LinkedHashSet<>();
    }

    static final class Site {
        long id;
        String name, detail = "";
        double lat, lon;
        final Set<Long> subs = new LinkedHashSet<>();
    }

    static final class Circle {
        long id, owner;
        String name, type, intro = "", roomId, roomPassword;
        /** An area chat room (FJAlloutChatRoom), not listed among circles. */
        boolean area;
        final Set<Long> members = new LinkedHashSet<>();
    }

    /** 301 contact request, 302 answer to my request, 501 circle invitation, 503 application to join. */
    static final class Notice {
        long index, to, from, circle, created;
        int type;
        boolean handled;
        String phone = "";
    }

    static final class Pm {
        long id, from, to, created;
        String content = "", picture = "", voice = "";
        int voiceLength;
        final Set<Long> deletedFor = new HashSet<>();
    }

    static final Map<Long, User> USERS = new LinkedHashMap<>();
    static final Map<Long, Blog> BLOGS = new LinkedHashMap<>();
    static final Map<Long, Topic> TOPICS = new LinkedHashMap<>();
    static final Map<Long, Site> SITES = new LinkedHashMap<>();
    static final Map<Long, Circle> CIRCLES = new LinkedHashMap<>();
    static final List<Notice> NOTICES = new ArrayList<>();
    static final Map<Long, Pm> PMS = new LinkedHashMap<>();
    /** Verification code last sent to each phone. */
    static final Map<String, String> CODES = new HashMap<>();
    private static long seq, nextUser = 10001;

    static {
        User official = new User();
        official.id = 10000;
        official.name = "语音博客小秘书";
        official.pwd = Long.toHexString(RANDOM.nextLong());
        USERS.put(official.id, official);
    }

    static synchronized Object call(String endpoint, Req r) {
        Handler h = EP.get(endpoint);
        return h == null ? null : h.on(r);
    }

    private static void on(String endpoint, Handler h) {
        EP.put(endpoint, h);
    }

    /**
     * Keeps the user's account on the XMPP server (prosody, stubs/xmpp) in step: the app logs in there as
     * mimier with its app password. With no old password the account is made by in-band registration;
     * otherwise it logs in with the old one and changes it.
     */
    static void xmppAccount(long mimier, String oldPwd, String pwd) {
        ConnectionConfiguration config = new ConnectionConfiguration("im.voiceblog.example", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection xmpp = new XMPPConnection(config);
        try {
            xmpp.connect();
            if (oldPwd == null) {
                xmpp.getAccountManager().createAccount(String.valueOf(mimier), pwd);
            } else {
                xmpp.login(String.valueOf(mimier), oldPwd);
                xmpp.getAccountManager().changePassword(pwd);
            }
        } catch (XMPPException e) {
            System.err.println("XMPP account of " + mimier + ": " + e);
        } finally {
            xmpp.disconnect();
        }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            out.put((String) kv[i], kv[i + 1]);
        }
        return out;
    }

    private static Map<String, Object> res(Object code) {
        return m("result", String.valueOf(code));
    }

    /** Runs the change when allowed: result "1", else "0". */
    private static Map<String, Object> act(boolean allowed, Runnable change) {
        if (allowed) {
            change.run();
        }
        return res(allowed ? 1 : 0);
    }

    private static String s(Req r, String k) {
        String v = r.p.get(k);
        return v == null ? "" : v.trim();
    }

    private static long l(Req r, String k) {
        try {
            return Long.parseLong(s(r, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int i(Req r, String k, int dflt) {
        try {
            return Integer.parseInt(s(r, k));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Double d(Req r, String k) {
        try {
            return Double.valueOf(s(r, k));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "a, b" → [a, b]; "" → []. */
    private static List<String> list(String text) {
        return Arrays.stream(text.split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
    }

    private static Set<Long> ids(String text) {
        Set<Long> out = new LinkedHashSet<>();
        for (String x : list(text)) {
            try {
                out.add(Long.parseLong(x));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return out;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long today() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The requested page; sizes are capped and the arithmetic stays in long (sizes up to MAX_VALUE arrive). */
    private static <T> List<T> page(List<T> all, Req r, String sizeKey) {
        int page = Math.max(1, i(r, "page", 1));
        int size = i(r, sizeKey, 20);
        size = size < 1 ? 20 : Math.min(size, 10000);
        long from = (page - 1L) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    private static <T> Map<String, Object> paged(List<T> all, Req r, String totalKey, String listKey, Function<T, Object> view) {
        return m(totalKey, all.size(), listKey, page(all, r, "pageSize").stream().map(view).collect(Collectors.toList()));
    }

    private static <T> List<T> where(Iterable<T> all, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : all) {
            if (p.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    private static <T> List<T> reversed(List<T> list) {
        Collections.reverse(list);
        return list;
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    /** Great-circle distance in metres. */
    private static double dist(double lat1, double lon1, double lat2, double lon2) {
        double p = Math.toRadians(lat2 - lat1) / 2, q = Math.toRadians(lon2 - lon1) / 2;
        double a = Math.sin(p) * Math.sin(p) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(q) * Math.sin(q);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    /** Keeps an uploaded file under a new relative path, served by the file hosts. */
    private static String store(Upload f, String dir) {
        int dot = f.filename.lastIndexOf('.');
        String ext = dot >= 0 ? f.filename.substring(dot) : dir.equals("voice") ? ".3gp" : ".jpg";
        String path = dir + "/" + (++seq) + ext;
        Backend.FILES.put(path, f.data);
        return path;
    }

    // ---------------------------------------------------------------- users

    private static User user(Req r, String k) {
        return USERS.get(l(r, k));
    }

    private static User byName(String name) {
        return where(USERS.values(), u -> u.name.equals(name)).stream().findFirst().orElse(null);
    }

    private static User byPhone(String phone) {
        return phone.isEmpty() ? null : where(USERS.values(), u -> u.telephone.equals(phone)).stream().findFirst().orElse(null);
    }

    private static List<User> fans(long id) {
        return where(USERS.values(), u -> u.listens.contains(id));
    }

    private static List<User> all(Set<Long> ids) {
        return ids.stream().map(USERS::get).filter(u -> u != null).collect(Collectors.toList());
    }

    private static Blog latest(User u) {
        List<Blog> mine = where(BLOGS.values(), b -> b.owner == u.id);
        return mine.isEmpty() ? null : mine.get(mine.size() - 1);
    }

    private static int exp(User u) {
        return u.claims.stream().mapToInt(c -> (Integer) task((int) c[0])[3]).sum();
    }

    /** 4 self, 3 contact, 2 viewer listens to target, 1 none. */
    private static int relation(long viewer, User target) {
        User v = USERS.get(viewer);
        return viewer == target.id ? 4 : v == null ? 1 : v.contacts.contains(target.id) ? 3 : v.listens.contains(target.id) ? 2 : 1;
    }

    private static boolean matches(User u, String condition) {
        return condition.isEmpty() || u.name.contains(condition) || String.valueOf(u.id).equals(condition);
    }

    /**
     * A UserItem. contactId is the user's id, sent back as targetContactIds when adding circle members. Its one
     * reader, the square's user list, shows trackNumber as the listener count.
     */
    private static Object item(User u) {
        Blog b = latest(u);
        long since = today();
        return m("mimier", u.id, "name", u.name, "head", u.head, "newDynamic", b == null ? "" : b.text,
                "picture", flag(b != null && !b.picture.isEmpty()), "voice", flag(b != null && !b.voice.isEmpty()),
                "trackNumber", fans(u.id).size(), "exp", exp(u),
                "count", where(BLOGS.values(), x -> x.owner == u.id && x.created >= since).size(),
                "longitude", u.lon, "latitude", u.lat, "contactId", u.id);
    }

    private static Object simple(User u) {
        return m("mimier", u.id, "name", u.name, "avatar", u.head);
    }

    private static Map<String, Object> userList(List<User> list, Req r) {
        return paged(list, r, "friendTotal", "friendInfos", Api::item);
    }

    private static Map<String, Object> bloggers(List<User> list, Req r) {
        return paged(list, r, "total", "bloggers", Api::item);
    }

    private static List<User> byFans(List<User> list) {
        list.sort(Comparator.comparingInt((User u) -> -fans(u.id).size()).thenComparingLong(u -> u.id));
        return list;
    }

    private static boolean ageIn(String age, String range) {
        if (range.isEmpty()) {
            return true;
        }
        try {
            int a = Integer.parseInt(age);
            String[] lh = range.split("-");
            return a >= Integer.parseInt(lh[0].trim()) && a <= Integer.parseInt(lh[lh.length - 1].trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Object[] task(int id) {
        return TASKS.stream().filter(t -> (Integer) t[0] == id).findFirst().orElse(null);
    }

    /** The last claim of a task that still counts: routine tasks (type 0) count only on the day claimed. */
    private static long[] claim(User u, Object[] t) {
        long since = (Integer) t[2] == 0 ? today() : 0;
        return where(u.claims, c -> c[0] == (Integer) t[0] && c[1] >= since).stream().reduce((a, b) -> b).orElse(null);
    }

    /** A routine task done by the user: its exp counts once a day, as a claim of that day. */
    private static void did(User u, int taskId) {
        if (u != null && claim(u, task(taskId)) == null) {
            u.claims.add(new long[] {taskId, now()});
        }
    }

    private static List<Object> tasks(User u) {
        List<Object> out = new ArrayList<>();
        for (Object[] t : TASKS) {
            long[] c = claim(u, t);
            out.add(m("id", t[0], "name", t[1], "type", t[2], "needFinishCount", 1, "finishedCount", c == null ? 0 : 1,
                    "exp", t[3], "conditionCount", t[4], "isGet", c == null ? 0 : 1, "finishTime", c == null ? 0 : c[1]));
        }
        return out;
    }

    /** Registration shared by InitRegistNew and InitRegist: 0 failed, 1 nickname taken, 3 phone bound. */
    private static Object register(Req r, String telephone) {
        String name = s(r, "name"), pwd = s(r, "pwd");
        if (name.isEmpty() || pwd.isEmpty()) {
            return m("mimier", 0, "taskInfo", new ArrayList<>());
        }
        if (byName(name) != null || byPhone(telephone) != null) {
            return m("mimier", byName(name) != null ? 1 : 3, "taskInfo", new ArrayList<>());
        }
        User u = new User();
        u.id = nextUser++;
        u.name = name;
        u.pwd = pwd;
        u.telephone = telephone;
        for (String k : new String[] {"sex", "platform", "version", "deviceId", "channel"}) {
            u.info.put(k, s(r, k));
        }
        USERS.put(u.id, u);
        // registering is the day's login: RegistActivity marks task 1 done
        did(u, 1);
        xmppAccount(u.id, null, pwd);
        return m("mimier", u.id, "taskInfo", tasks(u));
    }

    // ---------------------------------------------------------------- blogs

    private static int forwards(Blog b) {
        return where(BLOGS.values(), x -> x.source == b.id).size();
    }

    private static int hot(Blog b) {
        return b.comments.size() + b.praisers.size() + forwards(b) + b.clicks;
    }

    private static String coord(Double v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static Object comment(Comment c) {
        User u = USERS.get(c.owner);
        return m("id", String.valueOf(c.id), "mimier", c.owner, "name", u.name, "head", u.head, "content", c.content,
                "createTime", c.created, "voice", c.voice, "voiceLength", c.voiceLength, "voiceStr", "");
    }

    /** A Blog as the viewer sees it, with its two newest comments (or the given one). */
    private static Map<String, Object> blog(Blog b, long viewer, long commentId) {
        User u = USERS.get(b.owner);
        Circle c = CIRCLES.get(b.circleId);
        Map<String, Object> content = m("text", b.text, "picture", b.picture, "voice", b.voice, "voiceLength", b.voiceLength,
                "voiceStr", "");
        Blog src = BLOGS.get(b.source);
        if (b.source != 0) {
            User su = src == null ? null : USERS.get(src.owner);
            content.put("sourceBlog", src == null ? m() : m("id", String.valueOf(src.id), "mimier", src.owner, "name", su.name,
                    "head", su.head, "text", src.text, "picture", src.picture, "voice", src.voice, "voiceLength",
                    src.voiceLength, "voiceStr", "", "commentNum", src.comments.size(), "forwardNum", forwards(src),
                    "addressName", src.addressName, "longitude", coord(src.lon), "latitude", coord(src.lat),
                    "tabId", src.tabs.isEmpty() ? 0 : src.tabs.iterator().next()));
        }
        List<Comment> shown = where(b.comments, x -> x.id == commentId);
        if (shown.isEmpty()) {
            shown = reversed(new ArrayList<>(b.comments.subList(Math.max(0, b.comments.size() - 2), b.comments.size())));
        }
        return m("id", String.valueOf(b.id), "circleId", b.circleId == 0 ? "" : String.valueOf(b.circleId),
                "forwardNum", forwards(b), "tabId", b.tabs.isEmpty() ? 0 : b.tabs.iterator().next(), "buttonType", 0,
                "commentNum", b.comments.size(), "praiseNum", b.praisers.size(), "isPraised", b.praisers.contains(viewer) ? 1 : 0,
                "addressName", b.addressName, "longitude", coord(b.lon), "latitude", coord(b.lat), "clickCount", b.clicks,
                "head", u.head, "name", u.name, "mimier", b.owner, "content", content, "createTime", b.created,
                "clientType", b.clientType, "circleName", c == null ? "" : c.name,
                "circleType", c == null ? 0 : Integer.parseInt(c.type), "comments", shown.stream().map(Api::comment).collect(Collectors.toList()));
    }

    /** Blogs passing the filter, newest first, created no later than the request's time (when given). */
    private static List<Blog> newest(Req r, Predicate<Blog> p) {
        long time = l(r, "time");
        return reversed(where(BLOGS.values(), b -> p.test(b) && (time <= 0 || b.created <= time)));
    }

    private static List<Blog> hottest(Predicate<Blog> p) {
        List<Blog> list = reversed(where(BLOGS.values(), p));
        list.sort(Comparator.comparingInt(b -> -hot(b)));
        return list;
    }

    private static Map<String, Object> blogList(List<Blog> all, Req r) {
        return blogList(all, r, "pageSize");
    }

    private static Map<String, Object> blogList(List<Blog> all, Req r, String sizeKey) {
        long viewer = l(r, "mimier");
        return m("total", all.size(), "state", 0, "id", "", "blogList",
                page(all, r, sizeKey).stream().map(b -> blog(b, viewer, 0)).collect(Collectors.toList()));
    }

    /** The home timeline of a user: own blogs and those of the users listened to. */
    private static Predicate<Blog> home(User u) {
        return b -> u != null && (b.owner == u.id || u.listens.contains(b.owner));
    }

    private static boolean privateCircle(Blog b) {
        Circle c = CIRCLES.get(b.circleId);
        return c != null && "1".equals(c.type);
    }

    /** Names mentioned as "@name" in a text: a user is mentioned when the text holds "@" + the current name. */
    private static boolean mentions(String text, User u) {
        return text.contains("@" + u.name);
    }

    private static Topic topic(String name) {
        Topic t = where(TOPICS.values(), x -> x.name.equals(name)).stream().findFirst().orElse(null);
        if (t == null) {
            t = new Topic();
            t.id = ++seq;
            t.name = name;
            TOPICS.put(t.id, t);
        }
        return t;
    }

    private static Site site(String name, Double lat, Double lon) {
        Site s = where(SITES.values(), x -> x.name.equals(name)).stream().findFirst().orElse(null);
        if (s == null) {
            s = new Site();
            s.id = ++seq;
            s.name = name;
            s.lat = lat == null ? 0 : lat;
            s.lon = lon == null ? 0 : lon;
            SITES.put(s.id, s);
        }
        return s;
    }

    private static Object topicItem(Topic t) {
        List<Blog> bs = where(BLOGS.values(), b -> b.topics.contains(t.id));
        Blog last = bs.isEmpty() ? null : bs.get(bs.size() - 1);
        return m("id", String.valueOf(t.id), "name", t.name, "newDynamic", last == null ? "" : last.text,
                "picture", flag(last != null && !last.picture.isEmpty()), "voice", flag(last != null && !last.voice.isEmpty()),
                "count", bs.size(), "heat", bs.stream().mapToInt(b -> 1 + hot(b)).sum());
    }

    private static Object siteItem(Site s) {
        List<Blog> bs = where(BLOGS.values(), b -> b.siteId == s.id);
        Blog last = bs.isEmpty() ? null : bs.get(bs.size() - 1);
        return m("id", String.valueOf(s.id), "addressName", s.name, "detailedInfo", s.detail, "latitude", s.lat,
                "longitude", s.lon, "newDynamic", last == null ? "" : last.text,
                "picture", flag(last != null && !last.picture.isEmpty()), "voice", flag(last != null && !last.voice.isEmpty()),
                "count", String.valueOf(bs.size()));
    }

    private static int heat(Topic t) {
        return where(BLOGS.values(), b -> b.topics.contains(t.id)).stream().mapToInt(b -> 1 + hot(b)).sum();
    }

    private static int siteBlogs(Site s) {
        return where(BLOGS.values(), b -> b.siteId == s.id).size();
    }

    /** BlogAddBlog and BlogForwardeBlog: the new blog fans out through the lists, which are all derived. */
    private static Object post(Req r, long source) {
        User u = user(r, source == 0 ? "mimier" : "fwMimier");
        if (u == null || (source != 0 && !BLOGS.containsKey(source))) {
            return m("result", "0", "addressId", "");
        }
        Blog b = new Blog();
        b.id = ++seq;
        b.owner = u.id;
        b.created = now();
        b.source = source;
        b.text = s(r, "content");
        b.tusers = s(r, "tusers");
        b.voiceLength = i(r, "voiceLength", 0);
        b.clientType = i(r, "clientType", 1);
        for (String t : list(s(r, "shareToTab"))) {
            if (t.matches("\\d+") && Integer.parseInt(t) > 0) {
                b.tabs.add(Integer.parseInt(t));
            }
        }
        if (r.files.containsKey("picture")) {
            b.picture = store(r.files.get("picture"), "picture");
        }
        if (r.files.containsKey("voice")) {
            b.voice = store(r.files.get("voice"), "voice");
        }
        Circle c = CIRCLES.get(l(r, "shareToCircle"));
        b.circleId = c == null ? 0 : c.id;
        Matcher mt = Pattern.compile("#([^#]+)#").matcher(s(r, "topics") + "\n" + b.text);
        while (mt.find()) {
            if (!mt.group(1).trim().isEmpty()) {
                b.topics.add(topic(mt.group(1).trim()).id);
            }
        }
        // Topics picked from the list also come by id.
        ids(s(r, "shareToTopic")).stream().filter(TOPICS::containsKey).forEach(b.topics::add);
        b.lat = d(r, "latitude");
        b.lon = d(r, "longitude");
        Site site = SITES.get(l(r, s(r, "shareToAddress").isEmpty() ? "scopeId" : "shareToAddress"));
        if (site == null && !s(r, "addressName").isEmpty()) {
            site = site(s(r, "addressName"), b.lat, b.lon);
        }
        if (site != null) {
            b.siteId = site.id;
            b.addressName = site.name;
            b.lat = b.lat == null ? site.lat : b.lat;
            b.lon = b.lon == null ? site.lon : b.lon;
        }
        BLOGS.put(b.id, b);
        did(u, 2);
        return m("result", "1", "addressId", site == null ? "" : String.valueOf(site.id));
    }

    // ---------------------------------------------------------------- circles

    private static Circle circleOf(Req r, String k) {
        return CIRCLES.get(l(r, k));
    }

    private static List<Circle> circles(Predicate<Circle> p) {
        return where(CIRCLES.values(), c -> !c.area && p.test(c));
    }

    private static Object circleItem(Circle c) {
        return m("id", String.valueOf(c.id), "name", c.name, "type", c.type, "creater", USERS.get(c.owner).name,
                "mimier", c.owner, "count", c.members.size(), "introduction", c.intro, "roomId", c.roomId,
                "roomPassword", c.roomPassword);
    }

    private static List<Notice> notices(long to, int type) {
        User u = USERS.get(to);
        return reversed(where(NOTICES, n -> n.to == to && n.type == type && !n.handled && u != null && !u.hidden.contains(n.index)
                && (type < 500 || CIRCLES.containsKey(n.circle))));
    }

    private static Map<String, Object> circleList(List<Circle> list, Req r, long viewer, Set<Long> members) {
        Map<String, Object> out = paged(list, r, "total", "circles", Api::circleItem);
        out.put("memberCount", members.size());
        out.put("messageCount", notices(viewer, 501).size() + notices(viewer, 503).size());
        return out;
    }

    private static Map<String, Object> circleMember(List<User> list, Req r, User owner) {
        Map<String, Object> out = userList(list, r);
        out.put("ownerName", owner == null ? "" : owner.name);
        out.put("ownerMimier", owner == null ? 0 : owner.id);
        out.put("ownerHead", owner == null ? "" : owner.head);
        return out;
    }

    private static Notice notice(int type, long to, long from, long circle) {
        Notice n = new Notice();
        n.index = ++seq;
        n.type = type;
        n.to = to;
        n.from = from;
        n.circle = circle;
        n.created = now();
        NOTICES.add(n);
        return n;
    }

    /** Answers an invitation (501) or application (503) notice; on agree the member joins. */
    private static Object answer(Req r, long member, int type) {
        Notice n = where(NOTICES, x -> x.index == l(r, "index") && x.type == type).stream().findFirst().orElse(null);
        Circle c = circleOf(r, "id");
        if (n == null || c == null || n.handled) {
            return res(0);
        }
        n.handled = true;
        if ("1".equals(s(r, "answer")) && member != c.owner) {
            c.members.add(member);
        }
        return res(1);
    }

    // ---------------------------------------------------------------- messages

    private static List<Pm> pms(long me, long partner) {
        return where(PMS.values(), p -> !p.deletedFor.contains(me)
                && ((p.from == me && (partner == 0 || p.to == partner)) || (p.to == me && (partner == 0 || p.from == partner))));
    }

    /** @-mentions of the user: blogs and comments whose text names "@" + the current nickname. */
    private static List<Map<String, Object>> atMe(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Blog b : BLOGS.values()) {
            if (!u.hidden.contains(b.id) && (mentions(b.tusers, u) || mentions(b.text, u))) {
                User a = USERS.get(b.owner);
                out.add(m("mimier", a.id, "name", a.name, "head", a.head, "content", b.text, "bsId", String.valueOf(b.id),
                        "commentTime", b.created));
            }
            for (Comment c : b.comments) {
                if (!u.hidden.contains(c.id) && mentions(c.content, u)) {
                    User a = USERS.get(c.owner);
                    out.add(m("mimier", a.id, "name", a.name, "head", a.head, "content", c.content, "bsId", String.valueOf(b.id),
                            "commentTime", c.created));
                }
            }
        }
        out.sort(Comparator.comparingLong(x -> -(Long) x.get("commentTime")));
        return out;
    }

    /** Comments by others on the user's blogs, newest first. */
    private static List<Comment> commentsOnMe(User u) {
        List<Comment> out = new ArrayList<>();
        for (Blog b : BLOGS.values()) {
            if (b.owner == u.id) {
                out.addAll(where(b.comments, c -> c.owner != u.id && !u.hidden.contains(c.id)));
            }
        }
        out.sort(Comparator.comparingLong(c -> -c.created));
        return out;
    }

    // ---------------------------------------------------------------- endpoints

    static {
        // ---- account
        on("InitRegistNew", r -> register(r, ""));
        on("InitRegist", r -> {
            String tel = s(r, "telephone");
            return !tel.isEmpty() && s(r, "code").equals(CODES.get(tel)) ? register(r, tel) : m("mimier", 2, "taskInfo", new ArrayList<>());
        });
        on("InitJudgeNameTelSingleness", r -> res(byName(s(r, "name")) == null && byPhone(s(r, "telephone")) == null ? 1 : 0));
        on("InitLogin", r -> {
            User u = s(r, "mimier").isEmpty() ? byPhone(s(r, "telephone")) : user(r, "mimier");
            if (u == null || !u.pwd.equals(s(r, "pwd"))) {
                return m("mimier", 0, "taskInfo", new ArrayList<>());
            }
            did(u, 1);
            Map<String, Object> out = m("mimier", u.id, "name", u.name, "telephone", u.telephone, "head", u.head, "exp", exp(u),
                    "taskInfo", tasks(u));
            for (String k : new String[] {"sex", "age", "email", "country", "province", "city", "school", "fond"}) {
                // the app reads an age of "0" as unknown
                out.put(k, u.info.getOrDefault(k, "age".equals(k) ? "0" : ""));
            }
            return out;
        });
        on("MsgSendSms", r -> {
            String tel = s(r, "telephone");
            if ("getPwd".equals(s(r, "content"))) {
                User u = byPhone(tel);
                if (u == null) {
                    return res(1);
                }
                Backend.SMS.put(tel, u.pwd);
                return res(0);
            }
            if (tel.isEmpty()) {
                return res(1);
            }
            CODES.put(tel, String.format("%06d", RANDOM.nextInt(1000000)));
            Backend.SMS.put(tel, CODES.get(tel));
            return res(0);
        });
        on("InitActiveTelephone", r -> {
            User u = user(r, "mimier"), owner = byPhone(s(r, "telephone"));
            if (u == null || s(r, "telephone").isEmpty()) {
                return res(3);
            }
            if (owner != null) {
                return res(owner == u ? 2 : 0);
            }
            if (!s(r, "code").equals(CODES.get(s(r, "telephone")))) {
                return res(1);
            }
            u.telephone = s(r, "telephone");
            CODES.remove(u.telephone);
            return res(4);
        });
        on("InitSetUserInfo", r -> {
            User u = user(r, "mimier");
            String name = s(r, "name");
            if (u == null) {
                return m("result", "0", "head", "");
            }
            if (!name.isEmpty() && !name.equals(u.name) && byName(name) != null) {
                return m("result", "2", "head", u.head);
            }
            u.name = name.isEmpty() ? u.name : name;
            for (String k : new String[] {"sex", "age", "province", "city", "school", "fond", "email", "country"}) {
                if (!s(r, k).isEmpty()) {
                    u.info.put(k, s(r, k));
                }
            }
            if (!s(r, "pwd").isEmpty() && !s(r, "pwd").equals(u.pwd)) {
                xmppAccount(u.id, u.pwd, s(r, "pwd"));
                u.pwd = s(r, "pwd");
            }
            if (r.files.containsKey("headFile")) {
                u.head = store(r.files.get("headFile"), "head");
            }
            return m("result", "1", "head", u.head);
        });
        on("BlogUserDetailedInfo", r -> {
            long viewer = l(r, "mimier");
            User t = user(r, "targetMimier");
            if (t == null && !s(r, "name").isEmpty()) {
                t = byName(s(r, "name"));
            } else if (t == null && s(r, "targetMimier").isEmpty()) {
                t = USERS.get(viewer);
            }
            if (t == null) {
                // a JSON null: the app's HttpUtil gives no result, its "no such user"
                return JsonNull.INSTANCE;
            }
            User target = t;
            List<Circle> holding = circles(c -> c.owner == viewer && c.members.contains(target.id));
            List<Blog> own = where(BLOGS.values(), b -> b.owner == target.id);
            int privates = where(own, Api::privateCircle).size();
            Blog last = latest(t);
            return m("mimier", t.id, "name", t.name, "telephone", t.telephone, "head", t.head, "state", relation(viewer, t),
                    "blogTotalNumber", own.size(), "blogPrivateNumber", privates, "shareNumber", own.size() - privates,
                    "fansNumber", fans(t.id).size(), "trackNumber", t.listens.size(),
                    "dynamicNumber", where(BLOGS.values(), home(t)).size(), "contactCount", t.contacts.size(),
                    "newDynamic", last == null ? "" : last.text, "exp", exp(t),
                    "sex", t.info.getOrDefault("sex", "0").matches("\\d+") ? Integer.parseInt(t.info.getOrDefault("sex", "0")) : 0,
                    "age", t.info.getOrDefault("age", "").matches("\\d+") ? Integer.parseInt(t.info.get("age")) : 0,
                    "province", t.info.getOrDefault("province", ""), "city", t.info.getOrDefault("city", ""),
                    "school", t.info.getOrDefault("school", ""), "fond", t.info.getOrDefault("fond", ""),
                    "country", t.info.getOrDefault("country", ""),
                    "circle", holding.stream().map(c -> c.name).collect(Collectors.joining(",")),
                    "circleIds", holding.stream().map(c -> String.valueOf(c.id)).collect(Collectors.joining(",")));
        });

        // ---- listening, contacts, privacy, blacklist, user lists
        on("BlogListenUser", r -> {
            User u = user(r, "mimier"), t = user(r, "targetMimier");
            return act(u != null && t != null && u != t, () -> {
                u.listens.add(t.id);
                did(u, 8);
            });
        });
        on("BlogCancelListenUser", r -> {
            User u = user(r, "mimier");
            return act(u != null, () -> u.listens.remove(l(r, "targetMimier")));
        });
        on("BlogListenUserByArray", r -> {
            User u = user(r, "mimier");
            if (u == null) {
                return res(0);
            }
            ids(s(r, "targetMimiers")).stream().filter(id -> USERS.containsKey(id) && id != u.id).forEach(u.listens::add);
            return res(1);
        });
        on("XXQueryListener", r -> userList(fans(l(r, "mimier")), r));
        on("XXFriendInfo", r -> userList(user(r, "mimier") == null ? new ArrayList<>() : all(user(r, "mimier").listens), r));
        on("XXContactInfo", r -> userList(user(r, "mimier") == null ? new ArrayList<>() : all(user(r, "mimier").contacts), r));
        on("SquareQueryUserByType", r -> {
            User u = user(r, "mimier");
            String type = s(r, "type");
            List<User> base = u == null ? new ArrayList<>()
                    : type.equals("1") ? all(u.contacts) : type.equals("2") ? all(u.listens) : fans(u.id);
            return userList(where(base, x -> matches(x, s(r, "condition"))), r);
        });
        on("SquareQueryUser", r -> bloggers(where(USERS.values(), u -> matches(u, s(r, "condition"))), r));
        on("CircleSearchUser", r -> userList(where(USERS.values(), u -> u.id != l(r, "mimier")
                && (s(r, "sex").isEmpty() || s(r, "sex").equals(u.info.get("sex")))
                && ageIn(u.info.getOrDefault("age", ""), s(r, "age"))
                && Arrays.stream(new String[] {"province", "city", "school", "fond", "country"})
                        .allMatch(k -> s(r, k).isEmpty() || s(r, k).equals(u.info.get(k)))), r));
        on("SquareQueryPopularityBlogger", r -> {
            User me = user(r, "mimier");
            return bloggers(byFans(where(USERS.values(), u -> me == null || (u != me && !me.listens.contains(u.id)))), r);
        });
        on("InitTuiJianListen", r -> bloggers(byFans(new ArrayList<>(USERS.values())), r));
        on("SquareCelebrityBlog", r -> bloggers(byFans(new ArrayList<>(USERS.values())), r));
        on("SquareTodayPopularityBlogger", r -> {
            long since = today();
            Map<Long, Long> counts = BLOGS.values().stream().filter(b -> b.created >= since)
                    .collect(Collectors.groupingBy(b -> b.owner, Collectors.counting()));
            List<User> list = all(counts.keySet());
            list.sort(Comparator.comparingLong(u -> -counts.get(u.id)));
            return bloggers(list, r);
        });
        on("FJGetOnlineUser_New", r -> {
            double lat = d(r, "latitude") == null ? 0 : d(r, "latitude"), lon = d(r, "longitude") == null ? 0 : d(r, "longitude");
            List<User> list = where(USERS.values(), u -> u.posTime > 0 && (s(r, "markName").isEmpty() || s(r, "markName").equals(u.mark)));
            list.sort(Comparator.comparingDouble(u -> dist(lat, lon, u.lat, u.lon)));
            return paged(list, r, "total", "users", Api::item);
        });
        on("InitAddContactInfo", r -> {
            User u = user(r, "mimier"), t = user(r, "targetMimier");
            int code = t == null || u == null || t == u ? -1 : u.contacts.contains(t.id) ? -2 : u.telephone.isEmpty() ? -7
                    : t.telephone.isEmpty() ? -6 : t.privacy == 1 ? -4 : 0;
            if (code == 0 && t.privacy == 2) {
                boolean pending = !where(NOTICES, n -> n.type == 301 && n.from == u.id && n.to == t.id && !n.handled).isEmpty();
                if (!pending) {
                    notice(301, t.id, u.id, 0);
                }
                return m("mimier", pending ? -5 : 0, "telephone", "");
            }
            if (code == 0) {
                u.contacts.add(t.id);
                t.contacts.add(u.id);
            }
            return m("mimier", code == 0 ? t.id : code, "telephone", code == 0 ? t.telephone : "");
        });
        on("InitDelContactInfo", r -> {
            User u = user(r, "mimier"), t = user(r, "targetMimier");
            if (u == null || t == null) {
                return res(0);
            }
            u.contacts.remove(t.id);
            t.contacts.remove(u.id);
            return res(1);
        });
        on("InitDoAddContactApply", r -> {
            User u = user(r, "mimier"), t = user(r, "targetMimier");
            Notice n = where(NOTICES, x -> x.type == 301 && u != null && t != null && x.to == u.id && x.from == t.id && !x.handled)
                    .stream().findFirst().orElse(null);
            if (n == null) {
                return res(0);
            }
            n.handled = true;
            boolean agree = "1".equals(s(r, "result"));
            if (agree) {
                u.contacts.add(t.id);
                t.contacts.add(u.id);
            }
            notice(302, t.id, u.id, 0).phone = agree ? u.telephone : "-1";
            return res(1);
        });
        on("InitSynContactInfo", r -> {
            User u = user(r, "mimier");
            if (u == null) {
                return res(0);
            }
            for (String tel : s(r, "telephones").split(",")) {
                if (!tel.trim().isEmpty()) {
                    u.phoneBook.add(tel.trim());
                }
            }
            return res(1);
        });
        on("PrivacyAddContact", r -> {
            User u = user(r, "mimier");
            int type = i(r, "privacyType", -1);
            if (u == null || type < 0 || type > 2) {
                return res(0);
            }
            u.privacy = type;
            return res(1);
        });
        on("CircleAddBlacks", r -> {
            User u = user(r, "mimier");
            if (u == null) {
                return res(0);
            }
            ids(s(r, "targetMimiers")).stream().filter(USERS::containsKey).forEach(u.blocked::add);
            return res(1);
        });
        on("CircleDelBlacks", r -> {
            User u = user(r, "mimier");
            return act(u != null, () -> u.blocked.removeAll(ids(s(r, "targetMimiers"))));
        });
        on("CircleGetBlacks", r -> user(r, "mimier") == null ? new ArrayList<>()
                : all(user(r, "mimier").blocked).stream().map(Api::simple).collect(Collectors.toList()));
        on("CircleGetBlasckerByMimiers", r -> all(ids(s(r, "mimiers"))).stream().map(Api::simple).collect(Collectors.toList()));
        on("BlogQueryFriend", r -> {
            User u = user(r, "mimier");
            Set<Long> ids = new LinkedHashSet<>();
            if (u != null) {
                ids.addAll(u.listens);
                ids.addAll(u.contacts);
            }
            return all(ids).stream().map(Api::item).collect(Collectors.toList());
        });

        // ---- blogs: post, forward, comment, praise, delete, detail
        on("BlogAddBlog", r -> post(r, 0));
        on("BlogForwardeBlog", r -> post(r, l(r, "blogId")));
        on("BlogAddBlogComment", r -> {
            User u = user(r, "mimier");
            Blog b = BLOGS.get(l(r, "bsId"));
            if (u == null || b == null) {
                return res(0);
            }
            Comment c = new Comment();
            c.id = ++seq;
            c.blog = b.id;
            c.owner = u.id;
            c.created = now();
            c.content = s(r, "content");
            c.voiceLength = i(r, "voiceLength", 0);
            if (r.files.containsKey("voice")) {
                c.voice = store(r.files.get("voice"), "voice");
            }
            b.comments.add(c);
            did(u, 3);
            return res(1);
        });
        on("BlogPraiseBlog", r -> {
            Blog b = BLOGS.get(l(r, "bsId"));
            if (b == null || !USERS.containsKey(l(r, "mimier")) || !b.praisers.add(l(r, "mimier"))) {
                return res(0);
            }
            did(user(r, "mimier"), 7);
            return res(b.praisers.size());
        });
        on("BlogDelBlog", r -> {
            Blog b = BLOGS.get(l(r, "bsId"));
            return res(b != null && b.owner == l(r, "mimier") && BLOGS.remove(b.id) != null ? 1 : 0);
        });
        on("BlogVisitSureBlog", r -> {
            Blog b = BLOGS.get(l(r, "bsId"));
            return b == null ? m("id", "", "content", m("text", ""), "comments", new ArrayList<>())
                    : blog(b, l(r, "mimier"), l(r, "commentId"));
        });
        on("BlogGetComments", r -> {
            Blog b = BLOGS.get(l(r, "bsId"));
            List<Comment> list = b == null ? new ArrayList<>() : reversed(new ArrayList<>(b.comments));
            Map<String, Object> out = paged(list, r, "total", "comments", Api::comment);
            out.put("relationship", b == null ? 1 : relation(l(r, "mimier"), USERS.get(b.owner)));
            return out;
        });
        on("BlogUpdateClickCount", r -> {
            Blog b = BLOGS.get(l(r, "bsId"));
            return act(b != null, () -> b.clicks++);
        });
        on("Delmsg", r -> {
            User u = user(r, "mimier");
            return res(u != null && u.hidden.add(l(r, "index")) ? 1 : 0);
        });

        // ---- blog lists
        on("BlogVisitHome", r -> blogList(newest(r, home(user(r, "mimier"))), r));
        on("BlogQueryNewListenNum", r -> {
            User u = user(r, "mimier");
            return res(where(BLOGS.values(), b -> home(u).test(b) && b.owner != u.id && b.created > l(r, "lastEnterTime")).size());
        });
        on("BlogVisitMyBlogs", r -> blogList(newest(r, b -> b.owner == l(r, "targetMimier")), r));
        on("BlogVisitPrivateHome", r -> blogList(newest(r, b -> b.owner == l(r, "targetMimier") && privateCircle(b)
                && (CIRCLES.get(b.circleId).owner == l(r, "mimier") || CIRCLES.get(b.circleId).members.contains(l(r, "mimier")))), r));
        on("SquareQueryRandom", r -> blogList(newest(r, b -> true), r));
        on("SquareQueryHotBlog", r -> blogList(hottest(b -> true), r));
        on("SquareQueryHotVoice", r -> blogList(hottest(b -> !b.voice.isEmpty()), r));
        on("SquareQueryShareByTabId", r -> blogList(newest(r, b -> b.tabs.contains(i(r, "id", -1))), r));
        on("SquarePicWallInfo", r -> blogList(newest(r, b -> !b.picture.isEmpty()), r, "number"));
        on("BlogTodayRecommend", r -> blogList(hottest(b -> b.created >= today()), r));
        on("SquareGuessYouLike", r -> {
            User u = user(r, "mimier");
            return blogList(hottest(b -> u == null || (b.owner != u.id && !u.listens.contains(b.owner))), r);
        });
        on("TimelyPlay", r -> {
            long target = l(r, "targetMimier");
            List<Blog> list = where(BLOGS.values(), b -> b.created > l(r, "time") && (target <= 0 || b.owner == target));
            return list.subList(0, Math.min(list.size(), Math.max(1, i(r, "size", 20)))).stream()
                    .map(b -> blog(b, l(r, "mimier"), 0)).collect(Collectors.toList());
        });
        on("BlogSubSharesInfo", r -> {
            long viewer = l(r, "mimier");
            String type = s(r, "type");
            Map<String, Object> out;
            if (type.equals("5")) {
                Circle c = circleOf(r, "id");
                out = blogList(newest(r, b -> c != null && b.circleId == c.id), r);
                out.put("id", c == null ? "" : String.valueOf(c.id));
                return out;
            }
            Set<Long> subs;
            long id;
            if (type.equals("1")) {
                Site s = SITES.containsKey(l(r, "id")) ? SITES.get(l(r, "id"))
                        : where(SITES.values(), x -> x.name.equals(s(r, "name"))).stream().findFirst().orElse(null);
                id = s == null ? 0 : s.id;
                subs = s == null ? null : s.subs;
                out = blogList(newest(r, b -> s != null && b.siteId == s.id), r);
            } else {
                Topic t = TOPICS.containsKey(l(r, "id")) ? TOPICS.get(l(r, "id"))
                        : where(TOPICS.values(), x -> x.name.equals(s(r, "name"))).stream().findFirst().orElse(null);
                id = t == null ? 0 : t.id;
                subs = t == null ? null : t.subs;
                out = blogList(newest(r, b -> t != null && b.topics.contains(t.id)), r);
            }
            out.put("id", subs == null ? "" : String.valueOf(id));
            out.put("state", subs == null ? 0 : subs.contains(viewer) ? 1 : 2);
            return out;
        });
        on("FJFindNearShareInfo", r -> {
            Site s = where(SITES.values(), x -> x.name.equals(s(r, "name"))).stream().findFirst().orElse(null);
            Double lat = d(r, "latitude"), lon = d(r, "longitude");
            Map<String, Object> out = blogList(newest(r, b -> (s != null && b.siteId == s.id)
                    || (lat != null && lon != null && b.lat != null && b.lon != null && dist(lat, lon, b.lat, b.lon) <= 1000)), r);
            out.put("id", s == null ? "" : String.valueOf(s.id));
            out.put("state", s == null ? 0 : s.subs.contains(l(r, "mimier")) ? 1 : 2);
            return out;
        });

        // ---- notices, mentions, counters
        on("XXCareMeInfo", r -> {
            User u = byName(s(r, "name"));
            return paged(u == null ? new ArrayList<>() : atMe(u), r, "fmeTotal", "fmeInfos", x -> x);
        });
        on("XXCommentMeInfo", r -> {
            User u = byName(s(r, "name"));
            return paged(u == null ? new ArrayList<Comment>() : commentsOnMe(u), r, "commentTotal", "commentInfos", c -> {
                User a = USERS.get(c.owner);
                Blog b = BLOGS.get(c.blog);
                return m("mimier", a.id, "name", a.name, "head", a.head, "content", c.content, "bsId", String.valueOf(b.id),
                        "commentId", String.valueOf(c.id), "voice", c.voice, "sourceContent", b.text, "sourceVoice", b.voice,
                        "sourcePicture", b.picture, "voiceLength", c.voiceLength, "commentTime", c.created, "voiceStr", "");
            });
        });
        on("Getmsg", r -> {
            int type = i(r, "type", 0);
            return paged(notices(l(r, "mimier"), type), r, "total", "messages", n -> {
                User from = USERS.get(n.from);
                if (type < 500) {
                    Blog b = latest(from);
                    return m("index", String.valueOf(n.index), "content", m("mimier", from.id, "name", from.name, "head", from.head,
                            "create_time", n.created, "picture", flag(b != null && !b.picture.isEmpty()),
                            "voice", flag(b != null && !b.voice.isEmpty()), "newDynamic", b == null ? "" : b.text, "telephone", n.phone));
                }
                Circle c = CIRCLES.get(n.circle);
                return m("index", String.valueOf(n.index), "content", m("mimier", from.id, "name", from.name,
                        "fid", String.valueOf(from.id), "id", String.valueOf(c.id), "circleName", c.name,
                        "circleType", Integer.parseInt(c.type), "roomId", c.roomId, "roomPassword", c.roomPassword));
            });
        });
        on("XXUnReadCount", r -> {
            User u = user(r, "mimier");
            long time = l(r, "time");
            if (u == null) {
                return res("[0,0,0]");
            }
            return res("[" + where(atMe(u), x -> (Long) x.get("commentTime") > time).size() + ","
                    + where(commentsOnMe(u), c -> c.created > time).size() + ","
                    + where(pms(u.id, 0), p -> p.to == u.id && p.created > time).size() + "]");
        });

        // ---- topics, sites, subscriptions, positions
        on("BlogSubsCribeTopicInfo", r -> paged(where(TOPICS.values(), t -> t.subs.contains(l(r, "mimier"))), r, "total", "topics",
                Api::topicItem));
        on("BlogSubsCribeTopicAction", r -> {
            User u = user(r, "mimier");
            Topic t = TOPICS.containsKey(l(r, "id")) ? TOPICS.get(l(r, "id")) : s(r, "name").isEmpty() ? null : topic(s(r, "name"));
            return act(u != null && t != null, () -> {
                t.subs.add(u.id);
                did(u, 4);
            });
        });
        on("BlogCancelSubsCribeAction", r -> {
            Set<Long> subs = s(r, "type").equals("1") ? (SITES.containsKey(l(r, "id")) ? SITES.get(l(r, "id")).subs : null)
                    : (TOPICS.containsKey(l(r, "id")) ? TOPICS.get(l(r, "id")).subs : null);
            return act(subs != null, () -> subs.remove(l(r, "mimier")));
        });
        on("SquareQueryTopic", r -> paged(where(TOPICS.values(), t -> t.name.contains(s(r, "name"))), r, "total", "topics",
                Api::topicItem));
        on("SquareQueryHotTopic", r -> {
            List<Topic> list = reversed(new ArrayList<>(TOPICS.values()));
            list.sort(Comparator.comparingInt(t -> -heat(t)));
            return paged(list, r, "total", "topics", Api::topicItem);
        });
        on("SquareRecommendedTopic", r -> {
            List<Topic> list = reversed(new ArrayList<>(TOPICS.values()));
            list.sort(Comparator.comparingInt((Topic t) -> -t.subs.size()).thenComparingInt(t -> -heat(t)));
            return paged(list, r, "total", "topics", Api::topicItem);
        });
        on("SquareTopMarquee", r -> {
            List<Topic> list = new ArrayList<>(TOPICS.values());
            list.sort(Comparator.comparingInt(t -> -heat(t)));
            return list.subList(0, Math.min(10, list.size())).stream().map(Api::topicItem).collect(Collectors.toList());
        });
        on("BlogQueryTopic", r -> {
            List<Topic> list = new ArrayList<>(TOPICS.values());
            list.sort(Comparator.comparingInt((Topic t) -> t.subs.contains(l(r, "mimier")) ? 0 : 1).thenComparingInt(t -> -heat(t)));
            return page(list, r, "pageSize").stream().map(Api::topicItem).collect(Collectors.toList());
        });
        on("BlogSubsCribeAddressInfo", r -> paged(where(SITES.values(), x -> x.subs.contains(l(r, "mimier"))), r, "total",
                "addresses", Api::siteItem));
        on("BlogSubsCribeAddressAction", r -> {
            Site site = SITES.get(l(r, "id"));
            return act(site != null && USERS.containsKey(l(r, "mimier")), () -> {
                site.subs.add(l(r, "mimier"));
                did(user(r, "mimier"), 5);
            });
        });
        on("SquareQueryAddress", r -> paged(where(SITES.values(), x -> x.name.contains(s(r, "name"))), r, "total", "addresses",
                Api::siteItem));
        on("SquareQueryPopularityAddress", r -> {
            List<Site> list = new ArrayList<>(SITES.values());
            list.sort(Comparator.comparingInt(x -> -siteBlogs(x)));
            return paged(list, r, "total", "addresses", Api::siteItem);
        });
        on("FJQueryAddressMarkNames", r -> paged(where(SITES.values(), x -> !s(r, "name").isEmpty()
                && (x.name.contains(s(r, "name")) || s(r, "name").contains(x.name))), r, "total", "addresses", Api::siteItem));
        on("FJFindNearAddress", r -> {
            Double lat = d(r, "latitude"), lon = d(r, "longitude");
            List<Site> list = where(SITES.values(), x -> lat != null && lon != null && dist(lat, lon, x.lat, x.lon) <= 5000);
            list.sort(Comparator.comparingDouble(x -> dist(lat, lon, x.lat, x.lon)));
            return list.stream().map(Api::siteItem).collect(Collectors.toList());
        });
        on("FJRidingAddress", r -> {
            Double lat = d(r, "latitude"), lon = d(r, "longitude");
            Site near = lat == null || lon == null ? null : where(SITES.values(), x -> dist(lat, lon, x.lat, x.lon) <= 1000).stream()
                    .min(Comparator.comparingDouble(x -> dist(lat, lon, x.lat, x.lon))).orElse(null);
            return m("id", near == null ? "" : String.valueOf(near.id), "addressName", near == null ? "" : near.name,
                    "detailedInfo", near == null ? "" : near.detail, "latitude", coord(lat), "longitude", coord(lon));
        });
        on("FJChangeTabName", r -> {
            Site site = SITES.containsKey(l(r, "id")) ? SITES.get(l(r, "id"))
                    : s(r, "name").isEmpty() ? null : site(s(r, "name"), d(r, "latitude"), d(r, "longitude"));
            if (site == null) {
                return m("result", "0", "id", "");
            }
            site.detail = s(r, "markName");
            return m("result", "1", "id", String.valueOf(site.id));
        });
        on("PosUpdatePosition", r -> {
            User u = s(r, "mimier").isEmpty() ? byPhone(s(r, "telephone")) : user(r, "mimier");
            if (u == null || d(r, "latitude") == null || d(r, "longitude") == null) {
                return res(0);
            }
            u.lat = d(r, "latitude");
            u.lon = d(r, "longitude");
            u.posTime = now();
            return res(1);
        });
        on("FJUpdateUserMark", r -> {
            User u = user(r, "mimier");
            return act(u != null, () -> u.mark = s(r, "mark"));
        });

        // ---- circles and chat rooms
        on("CircleAddCircle", r -> {
            User u = user(r, "mimier");
            String name = s(r, "name"), type = s(r, "type").equals("1") ? "1" : "2";
            if (u == null) {
                return m("mimier", 2);
            }
            if (name.isEmpty()) {
                return m("mimier", 0);
            }
            if (!circles(c -> c.name.equals(name) && (type.equals("2") ? c.type.equals("2") : c.owner == u.id)).isEmpty()) {
                return m("mimier", -1);
            }
            Circle c = new Circle();
            c.id = ++seq;
            c.owner = u.id;
            c.name = name;
            c.type = type;
            c.intro = s(r, "introduction");
            c.roomId = "circle" + c.id;
            c.roomPassword = Long.toHexString(RANDOM.nextLong());
            CIRCLES.put(c.id, c);
            return circleItem(c);
        });
        on("CircleChangeInfo", r -> {
            Circle c = circleOf(r, "id");
            String name = s(r, "name");
            int code = name.isEmpty() ? 2 : c == null ? 4 : c.owner != l(r, "mimier") ? 5
                    : !circles(x -> x != c && x.name.equals(name) && (c.type.equals("2") ? x.type.equals("2") : x.owner == c.owner)).isEmpty() ? 3 : 1;
            if (code == 1) {
                c.name = name;
                c.intro = s(r, "introduction");
            }
            return res(code);
        });
        on("CircleDelById", r -> {
            Circle c = circleOf(r, "id");
            return res(c == null ? 0 : c.owner != l(r, "mimier") ? 2 : CIRCLES.remove(c.id) != null ? 1 : 0);
        });
        on("CircleDelUserByIds", r -> {
            Circle c = circleOf(r, "id");
            return act(c != null && c.owner == l(r, "mimier"), () -> c.members.removeAll(ids(s(r, "userIds"))));
        });
        on("CircleGetByMimier", r -> {
            long target = l(r, "targetMimier") > 0 ? l(r, "targetMimier") : l(r, "mimier");
            List<Circle> list = circles(c -> c.owner == target || c.members.contains(target));
            Set<Long> members = new HashSet<>();
            list.forEach(c -> {
                members.addAll(c.members);
                members.add(c.owner);
            });
            members.remove(target);
            return circleList(list, r, l(r, "mimier"), members);
        });
        on("CircleGetPrivateOrPublicByMimier", r -> {
            long target = l(r, "targetMimier") > 0 ? l(r, "targetMimier") : l(r, "mimier");
            List<Circle> list = circles(c -> c.owner == target && (s(r, "type").isEmpty() || c.type.equals(s(r, "type"))));
            Set<Long> members = new HashSet<>();
            list.forEach(c -> members.addAll(c.members));
            return circleList(list, r, l(r, "mimier"), members);
        });
        on("CircleGetRoomsByMimier", r -> {
            long me = l(r, "mimier");
            List<Circle> list = where(CIRCLES.values(), c -> c.owner == me || c.members.contains(me));
            return circleList(list, r, me, new HashSet<>());
        });
        on("CircleGetUserListByCId", r -> {
            Circle c = circleOf(r, "id");
            return circleMember(c == null ? new ArrayList<>() : all(c.members), r, c == null ? null : USERS.get(c.owner));
        });
        on("CircleGetAllUserAll", r -> {
            long me = l(r, "mimier");
            Set<Long> members = new LinkedHashSet<>();
            circles(c -> c.owner == me || c.members.contains(me)).forEach(c -> {
                members.add(c.owner);
                members.addAll(c.members);
            });
            members.remove(me);
            return circleMember(all(members), r, USERS.get(me));
        });
        on("CircleGetAllUser", r -> {
            User u = user(r, "mimier");
            Circle c = circleOf(r, "circleId");
            Set<Long> ids = new LinkedHashSet<>();
            if (u != null) {
                ids.addAll(u.contacts);
                ids.addAll(u.listens);
            }
            if (c != null) {
                ids.removeAll(c.members);
                ids.remove(c.owner);
            }
            return userList(all(ids), r);
        });
        on("CircleAddUserToCircle", r -> {
            Circle c = circleOf(r, "id");
            if (c == null || c.owner != l(r, "mimier")) {
                return res(0);
            }
            List<User> add = all(ids(s(r, "targetContactIds")));
            add.removeIf(u -> u.id == c.owner);
            add.forEach(u -> c.members.add(u.id));
            return res(add.isEmpty() ? 2 : 1);
        });
        on("CircleInviteUserJoin", r -> {
            Circle c = circleOf(r, "id");
            User u = user(r, "mimier");
            if (c == null || u == null || (c.owner != u.id && !c.members.contains(u.id))) {
                return res(0);
            }
            List<User> invited = where(all(ids(s(r, "targetMimiers"))), t -> t.id != c.owner && !c.members.contains(t.id));
            invited.forEach(t -> notice(501, t.id, u.id, c.id));
            return res(invited.isEmpty() ? 2 : 1);
        });
        on("CircleDoUserInvite", r -> answer(r, l(r, "mimier"), 501));
        on("CircleApplyJoin", r -> {
            Circle c = circleOf(r, "id");
            User u = user(r, "mimier");
            if (c == null || u == null) {
                return res(0);
            }
            if (c.owner == u.id || c.members.contains(u.id)) {
                return res(2);
            }
            if (where(NOTICES, n -> n.type == 503 && n.from == u.id && n.circle == c.id && !n.handled).isEmpty()) {
                notice(503, c.owner, u.id, c.id);
            }
            return res(1);
        });
        on("CircleDoUserApplyJoin", r -> {
            Circle c = circleOf(r, "id");
            return c == null || c.owner != l(r, "mimier") ? res(0) : answer(r, l(r, "targetMimier"), 503);
        });
        on("CircleExitById", r -> {
            Circle c = circleOf(r, "id");
            return res(c != null && c.members.remove(l(r, "mimier")) ? 1 : 0);
        });
        on("CircleExitRoom", r -> {
            Circle c = where(CIRCLES.values(), x -> x.roomId.equals(s(r, "roomId"))).stream().findFirst().orElse(null);
            return act(c != null, () -> c.members.remove(l(r, "mimier")));
        });
        on("CircleMoveUser", r -> {
            long me = l(r, "mimier"), target = l(r, "targetMimier");
            Set<Long> chosen = ids(s(r, "newId"));
            if (!USERS.containsKey(target)) {
                return res(0);
            }
            circles(c -> c.owner == me && c.type.equals("1")).forEach(c -> {
                if (chosen.contains(c.id)) {
                    c.members.add(target);
                } else {
                    c.members.remove(target);
                }
            });
            return res(1);
        });
        on("CircleSearchCircle", r -> {
            String type = s(r, "type").isEmpty() ? "2" : s(r, "type");
            List<Circle> list = circles(c -> c.type.equals(type) && c.name.contains(s(r, "condition"))
                    && (type.equals("2") || c.owner == l(r, "mimier")));
            Map<String, Object> out = circleList(list, r, l(r, "mimier"), new HashSet<>());
            // No match comes without a list: the search screen reads that as "no such circle".
            if (list.isEmpty()) {
                out.remove("circles");
            }
            return out;
        });
        on("CircleSearchHotCircle", r -> {
            List<Circle> list = circles(c -> c.type.equals("2"));
            list.sort(Comparator.comparingInt(c -> -c.members.size()));
            return circleList(list, r, l(r, "mimier"), new HashSet<>());
        });
        on("FJAlloutChatRoom", r -> {
            String name = s(r, "province") + s(r, "city") + s(r, "county");
            String roomName = (name.isEmpty() ? "附近" : name) + "聊天室";
            Circle c = where(CIRCLES.values(), x -> x.area && x.name.equals(roomName)).stream().findFirst().orElse(null);
            if (c == null) {
                c = new Circle();
                c.id = ++seq;
                c.owner = 10000;
                c.name = roomName;
                c.type = "2";
                c.area = true;
                c.roomId = "area" + c.id;
                c.roomPassword = "";
                CIRCLES.put(c.id, c);
            }
            if (USERS.containsKey(l(r, "mimier"))) {
                c.members.add(l(r, "mimier"));
            }
            return m("roomId", c.roomId, "name", c.name);
        });

        // ---- private messages
        on("PrivateChatAddMsg", r -> {
            User u = user(r, "mimier"), t = user(r, "toMimier");
            if (u == null || t == null || t.blocked.contains(u.id)) {
                return res(0);
            }
            Pm p = new Pm();
            p.id = ++seq;
            p.from = u.id;
            p.to = t.id;
            p.created = now();
            p.content = s(r, "content");
            p.voiceLength = i(r, "voiceLength", 0);
            if (r.files.containsKey("picture")) {
                p.picture = store(r.files.get("picture"), "picture");
            }
            if (r.files.containsKey("voice")) {
                p.voice = store(r.files.get("voice"), "voice");
            }
            PMS.put(p.id, p);
            did(u, 6);
            return res(1);
        });
        on("PrivateChatGetMsgList", r -> {
            long me = l(r, "mimier");
            Map<Long, List<Pm>> byPartner = new LinkedHashMap<>();
            for (Pm p : reversed(pms(me, 0))) {
                byPartner.computeIfAbsent(p.from == me ? p.to : p.from, k -> new ArrayList<>()).add(p);
            }
            return paged(new ArrayList<>(byPartner.entrySet()), r, "total", "msgs", e -> {
                User t = USERS.get(e.getKey());
                Pm last = e.getValue().get(0);
                return m("targetMimier", t.id, "targetName", t.name, "targetHead", t.head, "content", last.content,
                        "picture", flag(!last.picture.isEmpty()), "voice", flag(!last.voice.isEmpty()), "number", e.getValue().size());
            });
        });
        on("PrivateChatGetMsg", r -> paged(reversed(pms(l(r, "mimier"), l(r, "targetMimier"))), r, "total", "messageList", p -> {
            User from = USERS.get(p.from);
            return m("id", String.valueOf(p.id), "targetMimier", from.id, "targetName", from.name, "targetHead", from.head,
                    "createTime", p.created, "content", p.content, "picture", p.picture, "voice", p.voice,
                    "voiceLength", p.voiceLength, "voiceStr", "");
        }));
        on("PrivateChatDelMsg", r -> res(PMS.remove(l(r, "id")) != null ? 1 : 0));
        on("PrivateChatDelMsgList", r -> {
            long me = l(r, "mimier");
            ids(s(r, "targetMimiers")).forEach(t -> pms(me, t).forEach(p -> p.deletedFor.add(me)));
            return res(1);
        });

        // ---- tasks, update check, file upload
        on("TaskFinishTask", r -> {
            User u = user(r, "mimier");
            Object[] t = task(i(r, "taskId", 0));
            if (u == null || t == null || claim(u, t) != null || ((Integer) t[2] == 3 && fans(u.id).size() < (Integer) t[4])
                    || ((Integer) t[0] == 11 && i(r, "clientVersion", 0) < Integer.parseInt((String) Backend.versionInfo().get("version")))) {
                return res(0);
            }
            u.claims.add(new long[] {(Integer) t[0], now()});
            return res(1);
        });
        on("Version", r -> Backend.versionInfo());
        on("fileUpload", r -> r.files.containsKey("mfile")
                ? res(store(r.files.get("mfile"), s(r, "type").equals("2") ? "voice" : "picture")) : res(0));
    }

    private Api() {
    }
}
