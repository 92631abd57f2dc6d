// The stand-in of the shop's web API (the real PHP server can't be had), see the API contract (API.md).
// This file holds the in-memory data and the actions of every module (Users, Message, Friend,
// Shops, Demand, Forum, ForumComments). ApiServer calls it while holding its lock.
package beautyshop.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

final class Actions {

    // ---- data ----

    static final class User {
        int id, notice3, notice4;      // notice3/4: unread notices of type 3 and 4 (geuCount)
        String mobile, password, nicename, sex = "1", age = "", avatar = "", stylist = "0",
                stylistAvatar = "", latitude = "0", longitude = "0";
    }

    static final class Follow {
        int id, from, to;              // l_uid follows r_uid
    }

    static final class Shop {
        int id, uid;
        String name, about, address, contact, images, cover, latitude, longitude, time;
        List<String[]> items = new ArrayList<>();   // {name, price, unit}
    }

    static final class Demand {
        int id, uid;
        String homeStatus, homeAddress, details, beforeCover, targetCover, latitude, longitude, time,
                status = "0";
    }

    static final class Invite {
        int id, did, uid;
        String price, details, time, status = "0";
    }

    static final class Post {
        int id, type, uid;
        String content, images, latitude, longitude, time;
        final List<Integer> voters = new ArrayList<>();   // in the order voted
    }

    static final class Comment {
        int id, fid, type, uid, uidTo, lastId;
        String content, time, status;  // status "0": not yet read by the post's author, "1": read
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Follow> follows = new ArrayList<>();
    final Map<Integer, Shop> shops = new LinkedHashMap<>();
    final Map<Integer, Demand> demands = new LinkedHashMap<>();
    final List<Invite> invites = new ArrayList<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, String> codes = new HashMap<>();          // mobile -> last SMS code
    final List<String> abouts = new ArrayList<>();               // operator's about entries
    final Map<Integer, String[]> boards = new HashMap<>();       // forum type -> {name, about}
    final List<String[]> feedback = new ArrayList<>();           // {user id, contact, time}
    private final Map<String, Integer> sequences = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ApiServer server;

    // ---- requests and replies ----

    static final class Req {
        final Map<String, String> f;
        final User me;
        final byte[] file;

        Req(Map<String, String> f, User me, byte[] file) {
            this.f = f;
            this.me = me;
            this.file = file;
        }

        boolean has(String k) {
            return f.containsKey(k);
        }

        /** The field as sent, "" when absent. */
        String s(String k) {
            String v = f.get(k);
            return v == null ? "" : v;
        }

        int i(String k) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    static final class Reply {
        final String status, info;
        final Object data;
        Integer login;                 // set: start a session for this user id

        Reply(String status, String info, Object data) {
            this.status = status;
            this.info = info;
            this.data = data;
        }

        String json() {
            return obj("status", status, "info", info, "data", data).toString();
        }
    }

    static Reply ok(Object data) {
        return new Reply("0", "成功", data);
    }

    static Reply ok(String info, Object data) {
        return new Reply("0", info, data);
    }

    static Reply fail(String info) {
        return new Reply("1", info, "");
    }

    private record Action(boolean needsSession, Function<Req, Reply> run) {
    }

    private final Map<String, Action> actions = new HashMap<>();

    private void on(String module, String action, boolean needsSession, Function<Req, Reply> run) {
        actions.put(module + "/" + action, new Action(needsSession, run));
    }

    Actions(ApiServer server) {
        this.server = server;
        on("Users", "verifycode", false, this::verifycode);
        on("Users", "register", false, this::register);
        on("Users", "login", false, this::login);
        on("Users", "findPassword", false, this::findPassword);
        on("Users", "updatePassword", true, this::updatePassword);
        on("Users", "getUserInfo", true, this::getUserInfo);
        on("Users", "updateUserInfo", true, this::updateUserInfo);
        on("Users", "updateStylistAvatar", true, this::updateStylistAvatar);
        on("Users", "uploadFile", true, this::uploadFile);
        on("Users", "updateUserLocation", true, this::updateUserLocation);
        on("Users", "getAbout", true, this::getAbout);
        on("Users", "publishFeedback", true, this::publishFeedback);
        on("Message", "geuCount", true, this::geuCount);
        on("Friend", "getUsers", true, this::getUsers);
        on("Friend", "getFriend", true, this::getFriend);
        on("Friend", "getUinfo", true, this::getUinfo);
        on("Friend", "addFocus", true, this::addFocus);
        on("Shops", "getIfAdd", true, this::getIfAdd);
        on("Shops", "getShops", true, this::getShops);
        on("Shops", "getIfShopsNmae", true, this::getIfShopsNmae);
        on("Shops", "pursueShops", true, this::pursueShops);
        on("Shops", "getShopsDetails", true, this::getShopsDetails);
        on("Shops", "updateShops", true, this::updateShops);
        on("Demand", "getDemand", true, this::getDemand);
        on("Demand", "getDemand2", true, this::getDemand2);
        on("Demand", "pursueDemand", true, this::pursueDemand);
        on("Demand", "getDemandDetails", true, this::getDemandDetails);
        on("Demand", "pursueInvited", true, this::pursueInvited);
        on("Demand", "pitchonInvited", true, this::pitchonInvited);
        on("Demand", "deleteDemand", true, this::deleteDemand);
        on("Forum", "getForum", true, this::getForum);
        on("Forum", "getMyForum", true, this::getMyForum);
        on("Forum", "pursueForum", true, this::pursueForum);
        on("Forum", "getForumDetails", true, this::getForumDetails);
        on("Forum", "deleteForum", true, this::deleteForum);
        on("Forum", "getVote", true, this::getVote);
        on("Forum", "addVote", true, this::addVote);
        on("ForumComments", "getcomments", true, this::getcomments);
        on("ForumComments", "pursueComment", true, this::pursueComment);
    }

    /** Runs module/action; uid is the session's user (null without a session). */
    Reply call(String module, String action, Map<String, String> fields, Integer uid, byte[] file) {
        Action a = actions.get(module + "/" + action);
        if (a == null) return fail("未知操作");
        User me = uid == null ? null : users.get(uid);
        if (a.needsSession && me == null) return fail("请先登录");
        return a.run.apply(new Req(fields, me, file));
    }

    // ---- helpers ----

    private int next(String table) {
        return sequences.merge(table, 1, Integer::sum);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> JSONArray arr(List<T> list, Function<T, Object> row) {
        JSONArray a = new JSONArray();
        for (T t : list) a.put(row.apply(t));
        return a;
    }

    private static <T> List<T> where(Iterable<T> all, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : all) if (p.test(t)) out.add(t);
        return out;
    }

    /** page is 1-based (page 0 or absent reads as 1); list_row absent or 0: the whole list. */
    private static <T> List<T> page(List<T> all, Req r) {
        int rows = r.i("list_row");
        if (rows <= 0) return all;
        int from = Math.min(all.size(), (Math.max(1, r.i("page")) - 1) * rows);
        return all.subList(from, Math.min(all.size(), from + rows));
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    private static String id(int n) {
        return String.valueOf(n);
    }

    private JSONObject userBrief(User u) {
        return obj("id", id(u.id), "avatar", u.avatar, "user_nicename", u.nicename, "sex", u.sex, "age", u.age,
                "stylist", u.stylist, "latitude", u.latitude, "longitude", u.longitude);
    }

    // ---- Users ----

    private Reply verifycode(Req r) {
        String mobile = r.s("mobile").trim();
        if (mobile.isEmpty()) return fail("请输入手机号");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(mobile, code);
        System.out.println("SMS " + mobile + ": " + code);
        return ok("验证码已发送", "");
    }

    private boolean codeMatches(Req r) {
        String code = codes.get(r.s("mobile").trim());
        return code != null && code.equals(r.s("verifycode").trim());
    }

    private Reply register(Req r) {
        String mobile = r.s("mobile").trim();
        if (mobile.isEmpty()) return fail("请输入手机号");
        if (!codeMatches(r)) return fail("验证码错误");
        if (userByMobile(mobile) != null) return fail("该手机号已注册");
        if (r.s("password").isEmpty()) return fail("请输入密码");
        User u = new User();
        u.id = next("user");
        u.mobile = mobile;
        u.nicename = mobile;
        u.password = r.s("password");
        users.put(u.id, u);
        Reply reply = ok("注册成功", id(u.id));
        reply.login = u.id;
        return reply;
    }

    private Reply login(Req r) {
        User u = userByMobile(r.s("username").trim());
        if (u == null || !u.password.equals(r.s("password"))) return fail("用户名或密码错误");
        Reply reply = ok("登录成功", obj("id", id(u.id), "avatar", u.avatar, "user_email", "",
                "user_nicename", u.nicename, "sex", u.sex, "age", u.age, "user_type", "2", "user_status", "1",
                "latitude", u.latitude, "longitude", u.longitude, "stylist", u.stylist));
        reply.login = u.id;
        return reply;
    }

    private Reply findPassword(Req r) {
        if (!codeMatches(r)) return fail("验证码错误");
        User u = userByMobile(r.s("mobile").trim());
        if (u == null) return fail("该用户不存在");
        if (r.s("password").isEmpty()) return fail("请输入密码");
        u.password = r.s("password");
        return ok("密码已重置", "");
    }

    private Reply updatePassword(Req r) {
        if (!r.me.password.equals(r.s("password"))) return fail("原密码错误");
        if (r.s("re_password").isEmpty()) return fail("请输入新密码");
        r.me.password = r.s("re_password");
        return ok("修改成功", "");
    }

    private Reply getUserInfo(Req r) {
        User u = r.me;
        return ok(obj("id", id(u.id), "avatar", u.avatar, "user_nicename", u.nicename, "sex", u.sex, "age", u.age,
                "stylist", u.stylist, "stylist_avatar", u.stylistAvatar));
    }

    private Reply updateUserInfo(Req r) {
        if (r.has("sex")) r.me.sex = r.s("sex");
        if (r.has("avatar")) r.me.avatar = r.s("avatar");
        if (r.has("age")) r.me.age = r.s("age");
        if (r.has("user_nicename")) r.me.nicename = r.s("user_nicename");
        return ok("修改成功", "");
    }

    private Reply updateStylistAvatar(Req r) {
        if (r.s("avatar").isEmpty()) return fail("请上传证书照片");
        r.me.stylistAvatar = r.s("avatar");
        r.me.stylist = "1";                      // the stand-in approves at once
        return ok("提交成功", "");
    }

    private Reply uploadFile(Req r) {
        if (r.file == null) return fail("请选择文件");
        return ok("上传成功", obj("url", server.saveUpload(r.file)));
    }

    private Reply updateUserLocation(Req r) {
        if (r.has("latitude")) r.me.latitude = r.s("latitude");
        if (r.has("longitude")) r.me.longitude = r.s("longitude");
        return ok("");
    }

    private Reply getAbout(Req r) {
        return ok(obj("data", arr(page(abouts, r), c -> obj("contact", c))));
    }

    private Reply publishFeedback(Req r) {
        String contact = r.s("contact").trim();
        if (contact.isEmpty()) return fail("请输入内容");
        feedback.add(new String[]{id(r.me.id), contact, now()});
        return ok("提交成功", "");
    }

    // ---- Message ----

    private Reply geuCount(Req r) {
        JSONArray a = new JSONArray();
        if (r.me.notice3 != 0) a.put(obj("type", "3", "count", id(r.me.notice3)));
        if (r.me.notice4 != 0) a.put(obj("type", "4", "count", id(r.me.notice4)));
        return ok(a);
    }

    // ---- Friend ----

    private boolean follows(int from, int to) {
        for (Follow f : follows) if (f.from == from && f.to == to) return true;
        return false;
    }

    private Reply getUsers(Req r) {
        return ok(obj("data", arr(where(users.values(), u -> u.id != r.me.id), this::userBrief)));
    }

    private Reply getFriend(Req r) {
        boolean mine = r.i("type") != 2;         // 1: whom I follow, 2: who follows me
        List<Follow> list = where(follows, f -> (mine ? f.from : f.to) == r.me.id);
        list.sort(Comparator.comparingInt((Follow f) -> f.id).reversed());
        return ok(obj("data", arr(page(list, r), f -> {
            JSONObject o = userBrief(users.get(mine ? f.to : f.from));
            try {
                o.put("id", id(f.id));
                o.put("l_uid", id(f.from));
                o.put("r_uid", id(f.to));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        })));
    }

    private Reply getUinfo(Req r) {
        User u = users.get(r.i("id"));
        if (u == null) return fail("用户不存在");
        return ok(obj("id", id(u.id), "focus", follows(r.me.id, u.id) ? 1 : 0, "user_nicename", u.nicename,
                "avatar", u.avatar, "age", u.age, "sex", u.sex, "stylist", u.stylist,
                "latitude", u.latitude, "longitude", u.longitude));
    }

    private Reply addFocus(Req r) {
        User u = users.get(r.i("id"));
        if (u == null) return fail("用户不存在");
        if (u.id == r.me.id) return fail("不能关注自己");
        if (follows.removeIf(f -> f.from == r.me.id && f.to == u.id)) return ok("取消关注成功", "");
        Follow f = new Follow();
        f.id = next("follow");
        f.from = r.me.id;
        f.to = u.id;
        follows.add(f);
        return ok("关注成功", "");
    }

    // ---- Shops ----

    private Shop shopOf(int uid) {
        for (Shop s : shops.values()) if (s.uid == uid) return s;
        return null;
    }

    private Shop shopNamed(String name) {
        for (Shop s : shops.values()) if (s.name.equals(name)) return s;
        return null;
    }

    private Reply getIfAdd(Req r) {
        return shopOf(r.me.id) == null ? ok("") : fail("您已添加过店铺");
    }

    private Reply getShops(Req r) {
        List<Shop> list = new ArrayList<>(shops.values());
        list.sort(Comparator.comparingInt((Shop s) -> s.id).reversed());
        return ok(obj("data", arr(list, s -> obj("id", id(s.id), "uid", id(s.uid), "name", s.name, "time", s.time,
                "cover", s.cover, "latitude", s.latitude, "longitude", s.longitude))));
    }

    private Reply getIfShopsNmae(Req r) {
        Shop s = shopNamed(r.s("name").trim());
        return s == null ? ok("") : new Reply("1", "店铺名称已存在", id(s.id));
    }

    /** Sets the pursueShops fields; items from each name k / price k pair that is filled in. */
    private static void fill(Shop s, Req r) {
        s.name = r.s("name").trim();
        s.about = r.s("about");
        s.address = r.s("address");
        s.contact = r.s("contact");
        s.images = r.s("images");
        s.cover = r.s("cover");
        s.latitude = r.has("latitude") ? r.s("latitude") : "0";
        s.longitude = r.has("longitude") ? r.s("longitude") : "0";
        s.items.clear();
        for (int k = 1; k <= 5; k++) {
            String name = r.s("name" + k).trim(), price = r.s("price" + k).trim();
            if (!name.isEmpty() && !price.isEmpty()) s.items.add(new String[]{name, price, "次"});
        }
    }

    private Reply pursueShops(Req r) {
        if (shopOf(r.me.id) != null) return fail("您已添加过店铺");
        if (r.s("name").trim().isEmpty()) return fail("请输入店铺名称");
        if (shopNamed(r.s("name").trim()) != null) return fail("店铺名称已存在");
        Shop s = new Shop();
        s.id = next("shop");
        s.uid = r.me.id;
        s.time = now();
        fill(s, r);
        shops.put(s.id, s);
        return ok("添加成功", id(s.id));
    }

    private Reply getShopsDetails(Req r) {
        Shop s = shops.get(r.i("id"));
        if (s == null) return fail("店铺不存在");
        JSONObject data1 = obj("id", id(s.id), "uid", id(s.uid), "nicename", users.get(s.uid).nicename,
                "name", s.name, "about", s.about, "address", s.address, "contact", s.contact, "cover", s.cover,
                "images", s.images, "latitude", s.latitude, "longitude", s.longitude, "time", s.time);
        Object data2 = s.items.isEmpty() ? ""
                : arr(s.items, i -> obj("name", i[0], "price", i[1], "unit", i[2]));
        return ok(obj("data1", data1, "data2", data2));
    }

    private Reply updateShops(Req r) {
        Shop s = shops.get(r.i("id"));
        if (s == null) return fail("店铺不存在");
        if (s.uid != r.me.id) return fail("无权修改该店铺");
        if (r.s("name").trim().isEmpty()) return fail("请输入店铺名称");
        Shop other = shopNamed(r.s("name").trim());
        if (other != null && other != s) return fail("店铺名称已存在");
        fill(s, r);
        return ok("修改成功", "");
    }

    // ---- Demand ----

    private List<Invite> invitesOf(int did) {
        return where(invites, i -> i.did == did);
    }

    private JSONObject demandRow(Demand d) {
        User u = users.get(d.uid);
        return obj("id", id(d.id), "uid", id(d.uid), "nicename", u.nicename, "avatar", u.avatar,
                "before_cover", d.beforeCover, "target_cover", d.targetCover, "details", d.details,
                "status", d.status, "pcount", id(invitesOf(d.id).size()), "latitude", d.latitude,
                "longitude", d.longitude, "home_status", d.homeStatus, "home_address", d.homeAddress, "time", d.time);
    }

    private static List<Demand> newestFirst(List<Demand> list) {
        list.sort(Comparator.comparingInt((Demand d) -> d.id).reversed());
        return list;
    }

    private Reply getDemand(Req r) {
        boolean mine = r.s("user").trim().equals("1");
        String type = r.s("type").trim();
        List<Demand> list = newestFirst(where(demands.values(), d -> (!mine || d.uid == r.me.id)
                && (!(type.equals("0") || type.equals("1")) || d.status.equals(type))));
        if (mine) r.me.notice3 = 0;
        return ok(obj("data", arr(list, this::demandRow)));
    }

    private Reply getDemand2(Req r) {
        String type = r.s("type").trim();
        List<Demand> list = new ArrayList<>();
        for (Invite i : where(invites, i -> i.uid == r.me.id)) {
            Demand d = demands.get(i.did);
            boolean fits = switch (type) {
                case "0" -> d.status.equals("0");
                case "1" -> d.status.equals("1") && i.status.equals("0");
                case "2" -> i.status.equals("1");
                default -> true;
            };
            if (fits) list.add(d);
        }
        r.me.notice4 = 0;
        return ok(obj("data", arr(newestFirst(list), this::demandRow)));
    }

    private Reply pursueDemand(Req r) {
        if (r.s("details").trim().isEmpty()) return fail("请填写需求描述");
        if (r.s("before_cover").trim().isEmpty()) return fail("请上传照片");
        Demand d = new Demand();
        d.id = next("demand");
        d.uid = r.me.id;
        d.homeStatus = r.s("home_status");
        d.homeAddress = r.s("home_address");
        d.details = r.s("details");
        d.beforeCover = r.s("before_cover");
        d.targetCover = r.s("target_cover");
        d.latitude = r.has("latitude") ? r.s("latitude") : "0";
        d.longitude = r.has("longitude") ? r.s("longitude") : "0";
        d.time = now();
        demands.put(d.id, d);
        return ok("发布成功", id(d.id));
    }

    private Reply getDemandDetails(Req r) {
        Demand d = demands.get(r.i("id"));
        if (d == null) return fail("需求不存在");
        List<Invite> list = invitesOf(d.id);
        boolean exists = !where(list, i -> i.uid == r.me.id).isEmpty();
        JSONObject data1 = obj("id", id(d.id), "uid", id(d.uid), "nicename", users.get(d.uid).nicename,
                "avatar", users.get(d.uid).avatar, "before_cover", d.beforeCover, "target_cover", d.targetCover,
                "details", d.details, "home_status", d.homeStatus, "home_address", d.homeAddress,
                "status", d.status, "latitude", d.latitude, "longitude", d.longitude, "time", d.time);
        JSONArray data2 = arr(list, i -> obj("id", id(i.id), "did", id(i.did), "uid", id(i.uid),
                "nicename", users.get(i.uid).nicename, "details", i.details, "price", i.price,
                "status", i.status, "time", i.time));
        return ok(obj("ifexist", exists ? "1" : "0", "data1", data1, "data2", data2));
    }

    private Reply pursueInvited(Req r) {
        Demand d = demands.get(r.i("did"));
        if (d == null) return fail("需求不存在");
        if (!d.status.equals("0")) return fail("该需求已结束");
        if (d.uid == r.me.id) return fail("不能应邀自己的需求");
        if (!where(invitesOf(d.id), i -> i.uid == r.me.id).isEmpty()) return fail("您已应邀过该需求");
        Invite i = new Invite();
        i.id = next("invite");
        i.did = d.id;
        i.uid = r.me.id;
        i.price = r.s("price");
        i.details = r.s("details");
        i.time = now();
        invites.add(i);
        users.get(d.uid).notice3++;
        return ok("应邀成功", id(i.id));
    }

    private Reply pitchonInvited(Req r) {
        List<Invite> found = where(invites, i -> i.id == r.i("id"));
        if (found.isEmpty()) return fail("邀请不存在");
        Invite i = found.get(0);
        Demand d = demands.get(i.did);
        if (d.uid != r.me.id) return fail("无权操作");
        if (!d.status.equals("0")) return fail("该需求已结束");
        i.status = "1";
        d.status = "1";
        users.get(i.uid).notice4++;
        return ok("选择成功", "");
    }

    private Reply deleteDemand(Req r) {
        Demand d = demands.get(r.i("id"));
        if (d == null) return fail("需求不存在");
        if (d.uid != r.me.id) return fail("无权删除");
        demands.remove(d.id);
        invites.removeIf(i -> i.did == d.id);
        return ok("删除成功", "");
    }

    // ---- Forum ----

    private List<Comment> commentsOf(int fid) {
        return where(comments, c -> c.fid == fid);
    }

    /** The post with its author's fields; count: its unread comments when the caller is its author. */
    private JSONObject postRow(Post p, User me) {
        User u = users.get(p.uid);
        int unread = p.uid != me.id ? 0 : where(commentsOf(p.id), c -> c.status.equals("0")).size();
        return obj("id", id(p.id), "uid", id(p.uid), "type", id(p.type), "content", p.content, "time", p.time,
                "comments", id(commentsOf(p.id).size()), "vote", id(p.voters.size()), "images", p.images,
                "user_nicename", u.nicename, "avatar", u.avatar, "stylist", u.stylist, "age", u.age, "sex", u.sex,
                "latitude", p.latitude, "longitude", p.longitude, "count", id(unread));
    }

    private static final Comparator<Post> NEWEST = Comparator.comparingInt((Post p) -> p.id).reversed();

    private Reply getForum(Req r) {
        int type = r.i("type");
        List<Post> list = where(posts.values(), p -> p.type == type);
        list.sort(type == 4 ? Comparator.comparingInt((Post p) -> -p.voters.size()).thenComparing(NEWEST) : NEWEST);
        String[] board = boards.getOrDefault(type, new String[]{"", ""});
        return ok(obj("name", board[0], "about", board[1], "data", arr(page(list, r), p -> postRow(p, r.me))));
    }

    private Reply getMyForum(Req r) {
        List<Post> list = where(posts.values(), p -> p.type == 4 && p.uid == r.me.id);
        list.sort(NEWEST);
        return ok(obj("data", arr(page(list, r), p -> postRow(p, r.me))));
    }

    private Reply pursueForum(Req r) {
        if (r.s("content").trim().isEmpty()) return fail("请输入内容");
        Post p = new Post();
        p.id = next("post");
        p.type = r.i("type");
        p.uid = r.me.id;
        p.content = r.s("content");
        p.images = r.s("images");
        p.latitude = r.has("latitude") ? r.s("latitude") : "0";
        p.longitude = r.has("longitude") ? r.s("longitude") : "0";
        p.time = now();
        posts.put(p.id, p);
        return ok("发表成功", id(p.id));
    }

    private Reply getForumDetails(Req r) {
        Post p = posts.get(r.i("id"));
        if (p == null) return fail("帖子不存在");
        return ok(postRow(p, r.me));
    }

    private Reply deleteForum(Req r) {
        Post p = posts.get(r.i("id"));
        if (p == null) return fail("帖子不存在");
        if (p.uid != r.me.id) return fail("无权删除");
        posts.remove(p.id);
        comments.removeIf(c -> c.fid == p.id);
        return ok("删除成功", "");
    }

    private Reply getVote(Req r) {
        Post p = posts.get(r.i("fid"));
        if (p == null) return fail("帖子不存在");
        return ok(arr(p.voters, uid -> obj("id", id(uid), "avatar", users.get(uid).avatar)));
    }

    private Reply addVote(Req r) {
        Post p = posts.get(r.i("fid"));
        if (p == null) return fail("帖子不存在");
        if (p.voters.remove(Integer.valueOf(r.me.id))) return ok("0", id(p.voters.size()));
        p.voters.add(r.me.id);
        return ok("1", id(p.voters.size()));
    }

    // ---- ForumComments ----

    private Reply getcomments(Req r) {
        Post p = posts.get(r.i("fid"));
        if (p == null) return fail("帖子不存在");
        List<Comment> list = commentsOf(p.id);   // oldest first
        JSONArray data = arr(page(list, r), c -> {
            User u = users.get(c.uid), to = users.get(c.uidTo);
            return obj("id", id(c.id), "uid", id(c.uid), "fid", id(c.fid), "type", id(c.type),
                    "content", c.content, "time", c.time, "status", c.status, "uid_to", id(c.uidTo),
                    "last_id", id(c.lastId), "user_nicename", u.nicename, "avatar", u.avatar, "stylist", u.stylist,
                    "to_nicename", to == null ? "" : to.nicename, "to_stylist", to == null ? "0" : to.stylist);
        });
        if (p.uid == r.me.id) for (Comment c : list) c.status = "1";
        return ok(data);
    }

    private Reply pursueComment(Req r) {
        Post p = posts.get(r.i("fid"));
        if (p == null) return fail("帖子不存在");
        if (r.s("content").trim().isEmpty()) return fail("请输入评论内容");
        Comment c = new Comment();
        c.id = next("comment");
        c.fid = p.id;
        c.type = r.has("type") ? r.i("type") : p.type;
        c.uid = r.me.id;
        c.uidTo = r.i("uid_to");
        c.lastId = r.i("last_id");
        c.content = r.s("content");
        c.time = now();
        c.status = p.uid == r.me.id ? "1" : "0";
        comments.add(c);
        return ok("评论成功", id(c.id));
    }
}
