// Stand-in for the iReader store server: in-process, data in memory (seed: /store-data.json).
package com.torbedor.net;

import com.torbedor.iReader.account.Account;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class StoreServer {
    private static final String BASE = "https://api.store.example/";
    private static final String DELETED = "deleted";

    private static JSONArray mStories;      // with likes, readers (user names) and chapters
    private static JSONArray mComments;     // comments and replies in creation order
    private static JSONObject mReading;     // user name -> story ids, newest read first
    private static final Set<String> mPaid = new HashSet<>();
    private static final Map<String, byte[]> mFiles = new HashMap<>();

    public static synchronized void reset() {
        load();
        mPaid.clear();
        mFiles.clear();
    }

    public static synchronized void setNeedPay(int storyId, int chapterId, boolean needPay) {
        if (needPay) {
            mPaid.add(storyId + "/" + chapterId);
        } else {
            mPaid.remove(storyId + "/" + chapterId);
        }
    }

    public static synchronized byte[] getFile(String url) {
        return mFiles.get(url);
    }

    public static synchronized String handle(String url, Map<String, String> post, byte[] upload) {
        if (!url.startsWith(BASE)) {
            return null;
        }
        if (mStories == null) {
            load();
        }
        int q = url.indexOf('?');
        String path = url.substring(BASE.length(), q < 0 ? url.length() : q);
        Map<String, String> p = new HashMap<>();
        if (q >= 0) {
            for (String kv : url.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) {
                    p.put(kv.substring(0, e), kv.substring(e + 1));
                }
            }
        }
        if (post != null) {
            p.putAll(post);
        }
        String user = Account.getInstance().getUserName();
        try {
            JSONObject s;
            JSONObject c;
            JSONArray a;
            switch (path) {
                case "chatstory/story/info":
                    return ok(storyJson(story(p.get("id"))));
                case "chatstory/chapter/list":
                    a = new JSONArray();
                    JSONArray chs = story(p.get("id")).getJSONArray("chapters");
                    for (int i = 0; i < chs.length(); i++) {
                        a.put(new JSONObject().put("chapter_id", i + 1)
                                .put("name", chs.getJSONObject(i).getString("name")));
                    }
                    return ok(new JSONObject().put("chapters", a));
                case "chatstory/chapter/content":
                    return chapterContent(p, user);
                case "chatstory/story/like":
                    s = story(p.get("id"));
                    add(s.getJSONArray("likes"), user);
                    return ok(new JSONObject().put("vote_count", s.getJSONArray("likes").length()));
                case "chatstory/story/publish":
                    check(!empty(p.get("name")));
                    s = new JSONObject().put("id", mStories.length() + 1).put("name", p.get("name"))
                            .put("desc", str(p.get("desc"))).put("author", user)
                            .put("cover_small", "").put("cover_normal", "").put("likes", new JSONArray())
                            .put("readers", new JSONArray()).put("chapters", new JSONArray());
                    mStories.put(s);
                    return ok(new JSONObject().put("book_id", s.getInt("id")));
                case "chatstory/story/update":
                    s = own(p.get("book_id"), user);
                    check(!empty(p.get("name")));
                    s.put("name", p.get("name")).put("desc", str(p.get("desc")));
                    return ok(new JSONObject().put("book_id", s.getInt("id")));
                case "chatstory/story/cover":
                    s = own(p.get("book_id"), user);
                    check(upload != null && upload.length > 0);
                    String u = BASE + "chatstory/cover/" + s.getInt("id") + "_" + (mFiles.size() / 2 + 1);
                    mFiles.put(u + "_normal.png", upload);
                    mFiles.put(u + "_small.png", upload);
                    s.put("cover_normal", u + "_normal.png").put("cover_small", u + "_small.png");
                    return ok(new JSONObject().put("cover_normal", s.getString("cover_normal"))
                            .put("cover_small", s.getString("cover_small")));
                case "chatstory/chapter/publish":
                case "chatstory/chapter/update":
                    s = own(p.get("book_id"), user);
                    a = arr(p.get("messages"));
                    check(!empty(p.get("name")) && a.length() > 0);
                    c = new JSONObject().put("name", p.get("name")).put("messages", a);
                    chs = s.getJSONArray("chapters");
                    int n = chs.length() + 1;
                    if (path.endsWith("update")) {
                        n = Integer.parseInt(p.get("chapter_id"));
                        check(n >= 1 && n <= chs.length());
                    }
                    chs.put(n - 1, c);
                    return ok(new JSONObject().put("chapter_id", n));
                case "chatstory/reading/list":
                    a = new JSONArray();
                    JSONArray ids = mReading.optJSONArray(user);
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        a.put(storyJson(story(ids.getString(i))));
                    }
                    return ok(new JSONObject().put("stories", a));
                case "store/comment/list/withhot":
                    return commentList(p);
                case "store/comment/info":
                    c = comment(p.get("comment_id"));
                    List<JSONObject> rs = comments(null, c.getString("id"));
                    int page = Integer.parseInt(p.get("page"));
                    int size = Integer.parseInt(p.get("size"));
                    a = new JSONArray();
                    for (JSONObject r : page(rs, page, size)) {
                        a.put(replyJson(r));
                    }
                    return ok(new JSONObject().put("author_id", story(c.getString("topic_id")).getString("author")).put("reply_list", a)
                            .put("page", new JSONObject().put("current_page", page)
                                    .put("page_count", (rs.size() + size - 1) / size)));
                case "store/comment/add":
                    s = story(p.get("topic_id"));
                    check(!empty(p.get("content")));
                    String root = "";
                    String parent = "";
                    if (p.get("comment_id") != null) {
                        c = comment(p.get("comment_id"));
                        parent = c.getString("id");
                        root = c.getString("root_id").isEmpty() ? parent : c.getString("root_id");
                    }
                    c = new JSONObject().put("id", String.valueOf(mComments.length() + 1))
                            .put("topic_id", p.get("topic_id")).put("root_id", root).put("parent_id", parent)
                            .put("content", p.get("content")).put("agree", 0)
                            .put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                    .format(new Date()))
                            .put("status", "normal").put("user_name", user).put("user_nick", user)
                            .put("avatar", str(Account.getInstance().getUserAvatar())).put("is_vip", false);
                    mComments.put(c);
                    return ok(new JSONObject().put("id", c.getString("id"))
                            .put("create_time", c.getString("create_time")).put("user_name", user)
                            .put("user_nick", user).put("is_vip", false).put("content", c.getString("content"))
                            .put("author_id", s.getString("author")));
                case "store/comment/like":
                    c = comment(p.get("comment_id"));
                    c.put("agree", c.getInt("agree") + 1);
                    return ok(null);
                case "store/comment/delete":
                    c = comment(p.get("comment_id"));
                    check(user.equals(c.getString("user_name")));
                    c.put("status", DELETED);
                    return ok(null);
                default:
                    return null;
            }
        } catch (Exception e) {
            return "{\"code\":1,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
    }

    // counts the user as a reader, puts the story first on his reading list
    private static String chapterContent(Map<String, String> p, String user) throws Exception {
        JSONObject s = story(p.get("id"));
        int id = s.getInt("id");
        int n = Integer.parseInt(p.get("chapter_id"));
        check(n >= 1);
        add(s.getJSONArray("readers"), user);
        JSONArray old = mReading.optJSONArray(user);
        JSONArray list = new JSONArray().put(id);
        for (int i = 0; old != null && i < old.length(); i++) {
            if (old.getInt(i) != id) {
                list.put(old.getInt(i));
            }
        }
        mReading.put(user, list);
        JSONArray chs = s.getJSONArray("chapters");
        boolean finished = n > chs.length();
        boolean needPay = mPaid.contains(id + "/" + n);
        JSONObject ch = finished ? null : chs.getJSONObject(n - 1);
        JSONArray likes = s.getJSONArray("likes");
        return ok(new JSONObject().put("chapter_id", n).put("chapter_name", finished ? "" : ch.getString("name"))
                .put("comment_count", comments(String.valueOf(id), "").size())
                .put("vote_count", likes.length()).put("is_vote", has(likes, user))
                .put("need_pay", needPay).put("finished", finished)
                .put("messages", finished || needPay ? new JSONArray() : ch.getJSONArray("messages")));
    }

    private static String commentList(Map<String, String> p) throws Exception {
        JSONObject s = story(p.get("topic_id"));
        int page = Integer.parseInt(p.get("page"));
        int size = Integer.parseInt(p.get("size"));
        boolean withReplies = "1".equals(p.get("need_reply"));
        List<JSONObject> roots = comments(p.get("topic_id"), "");
        JSONObject body = new JSONObject();
        if ("hot".equals(p.get("type"))) {
            List<JSONObject> hot = new ArrayList<>(roots);
            sortHot(hot);
            body.put("hot_comments", section(s, page(hot, 1, size), withReplies));
        }
        if (p.get("user_names") != null) {
            List<String> names = Arrays.asList(p.get("user_names").split(","));
            for (int i = roots.size() - 1; i >= 0; i--) {
                if (!names.contains(roots.get(i).getString("user_name"))) {
                    roots.remove(i);
                }
            }
        }
        if ("hot".equals(p.get("order"))) {
            sortHot(roots);
        }
        body.put("all_comments", section(s, page(roots, page, size), withReplies)
                .put("page", new JSONObject().put("current_page", page)
                        .put("page_count", (roots.size() + size - 1) / size).put("record_count", roots.size())));
        return ok(body);
    }

    private static JSONObject section(JSONObject story, List<JSONObject> list, boolean withReplies)
            throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject c : list) {
            String id = c.getString("id");
            List<JSONObject> rs = comments(null, id);
            JSONArray replies = new JSONArray();
            int direct = 0;
            for (JSONObject r : rs) {
                replies.put(replyJson(r));
                direct += id.equals(r.getString("parent_id")) ? 1 : 0;
            }
            JSONObject o = new JSONObject().put("id", id).put("content", c.getString("content"))
                    .put("agree", c.getInt("agree")).put("reply_all", rs.size()).put("vote", 0)
                    .put("reply", direct).put("create_time", c.getString("create_time"))
                    .put("status", c.getString("status"))
                    .put("user", new JSONObject().put("nick", c.getString("user_nick"))
                            .put("avatar", c.optString("avatar")).put("name", c.getString("user_name"))
                            .put("is_vip", c.optBoolean("is_vip")));
            if (withReplies) {
                o.put("reply_list", replies);
            }
            data.put(o);
        }
        return new JSONObject().put("author_id", story.getString("author")).put("data", data);
    }

    private static JSONObject replyJson(JSONObject r) throws Exception {
        JSONObject o = new JSONObject().put("id", r.getString("id")).put("content", r.getString("content"))
                .put("create_time", r.getString("create_time")).put("status", r.getString("status"))
                .put("user_name", r.getString("user_name")).put("user_nick", r.getString("user_nick"))
                .put("parent_id", r.getString("parent_id"));
        if (!r.getString("parent_id").equals(r.getString("root_id"))) {
            JSONObject t = find(r.getString("parent_id"));
            o.put("replied_user_name", t.getString("user_name")).put("replied_user_nick", t.getString("user_nick"));
        }
        return o;
    }

    // comments not deleted with this root ("" = root comments; topicId null = any), newest first
    private static List<JSONObject> comments(String topicId, String rootId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = mComments.length() - 1; i >= 0; i--) {
            JSONObject c = mComments.getJSONObject(i);
            if ((topicId == null || topicId.equals(c.getString("topic_id")))
                    && rootId.equals(c.getString("root_id")) && !DELETED.equals(c.getString("status"))) {
                list.add(c);
            }
        }
        Collections.sort(list, (a, b) -> b.optString("create_time").compareTo(a.optString("create_time")));
        return list;
    }

    private static void sortHot(List<JSONObject> list) {
        Collections.sort(list, (a, b) -> b.optInt("agree") - a.optInt("agree"));
    }

    private static List<JSONObject> page(List<JSONObject> list, int page, int size) {
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private static JSONObject find(String id) throws Exception {
        for (int i = 0; i < mComments.length(); i++) {
            if (mComments.getJSONObject(i).getString("id").equals(id)) {
                return mComments.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no comment " + id);
    }

    private static JSONObject comment(String id) throws Exception {
        JSONObject c = find(id);
        check(!DELETED.equals(c.getString("status")));
        return c;
    }

    private static JSONObject story(String id) throws Exception {
        int n = Integer.parseInt(id);
        for (int i = 0; i < mStories.length(); i++) {
            if (mStories.getJSONObject(i).getInt("id") == n) {
                return mStories.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no story " + id);
    }

    private static JSONObject own(String id, String user) throws Exception {
        JSONObject s = story(id);
        check(user.equals(s.getString("author")));
        return s;
    }

    private static JSONObject storyJson(JSONObject s) throws Exception {
        return new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
                .put("desc", s.getString("desc")).put("author", s.getString("author"))
                .put("chapter_count", s.getJSONArray("chapters").length())
                .put("uv", s.getJSONArray("readers").length())
                .put("cover_small", s.getString("cover_small")).put("cover_normal", s.getString("cover_normal"));
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) {
            if (v.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void add(JSONArray a, String v) {
        if (!has(a, v)) {
            a.put(v);
        }
    }

    private static JSONArray arr(String text) throws Exception {
        return empty(text) ? new JSONArray() : new JSONArray(text);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static void check(boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException("refused");
        }
    }

    private static String ok(JSONObject body) throws Exception {
        JSONObject r = new JSONObject().put("code", 0);
        return (body == null ? r : r.put("body", body)).toString();
    }

    private static void load() {
        try (InputStream in = StoreServer.class.getResourceAsStream("/store-data.json")) {
            JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            mStories = data.getJSONArray("stories");
            mComments = data.getJSONArray("comments");
            mReading = data.getJSONObject("reading");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
