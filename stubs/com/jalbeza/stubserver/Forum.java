// Replacement server (stub): the forum and account API, keeping users, posts, likes, follows and blocks in memory.
package com.jalbeza.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Forum {
    /** Pages hold more than ten rows, so the app's "load more" row shows. */
    static final int PAGE = 15;
    /** Replies of a comment per page; a page of ten or more makes the app ask for the next one. */
    static final int REPLY_PAGE = 10;

    static final class User {
        long id;
        String email, nickname, avatar = "", password;
        final Set<Long> follows = new LinkedHashSet<>();
        final Set<Long> blocks = new LinkedHashSet<>();
    }

    /** A topic (a note on a verse or a plain post), a comment on a topic, or a reply to a comment. */
    static final class Post {
        int id, topicId, parentId, bookId, chapterId, verseId;
        long userId;
        boolean topic, isPublic = true;
        String title = "", content = "", quote = "", media = "", image = "", bibleCode = "", bookName = "", app = "", time;
        final Set<Long> likes = new HashSet<>();
    }

    private static final Set<String> SIGNED_IN_PATHS = Set.of("/topic/like", "/topic/delete", "/topic/new",
            "/topic/update", "/topic/notes", "/user/follow_user", "/user/block_user", "/user/my_follow", "/user/my_fans",
            "/user/my_block", "/user/profile", "/profile/update_nickname", "/profile/update_email",
            "/profile/update_password", "/profile/delete_account", "/profile/upload_avatar");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Nothing here is written back to disk. Accounts, posts, sessions and uploads made while
     * running are lost when the process ends, and only forum.json is read again on the next start,
     * unlike the app's own servers, which keep them.
     */
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, String> captchas = new ConcurrentHashMap<>();
    final Map<String, String> mails = new ConcurrentHashMap<>();
    /** Uploaded avatars, images and voice clips, keyed "avatar/NAME", "upload/NAME", "audio/NAME". */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private long nextUserId = 1;
    private int nextPostId = 1;

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomToken(String alphabet, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    // ---- seed data ----

    @SuppressWarnings("unchecked")
    void load(File file) throws IOException {
        Map<String, Object> root = (Map<String, Object>) Json.parse(Files.readString(file.toPath()));
        for (Object o : (List<Object>) root.getOrDefault("users", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User();
            u.id = num(m.get("id"));
            u.email = (String) m.get("email");
            u.nickname = (String) m.get("nickname");
            u.avatar = str(m.get("avatar"));
            u.password = md5((String) m.get("password"));
            for (Object f : (List<Object>) m.getOrDefault("follows", List.of())) u.follows.add(num(f));
            for (Object f : (List<Object>) m.getOrDefault("blocks", List.of())) u.blocks.add(num(f));
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        for (Object o : (List<Object>) root.getOrDefault("topics", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            Post t = seedPost(m, null);
            t.topic = true;
            t.title = str(m.get("title"));
            t.app = str(m.get("app"));
            t.bibleCode = str(m.get("bible_code"));
            t.bookName = str(m.get("book_name"));
            t.bookId = (int) num(m.get("book_id"));
            t.chapterId = (int) num(m.get("chapter_id"));
            t.verseId = (int) num(m.get("verse_id"));
            t.isPublic = !Long.valueOf(0).equals(m.get("is_public"));
            for (Object c : (List<Object>) m.getOrDefault("comments", List.of())) {
                Map<String, Object> cm = (Map<String, Object>) c;
                Post comment = seedPost(cm, t);
                for (Object r : (List<Object>) cm.getOrDefault("replies", List.of())) {
                    seedPost((Map<String, Object>) r, t).parentId = comment.id;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Post seedPost(Map<String, Object> m, Post topic) {
        Post p = new Post();
        p.id = nextPostId++;
        p.topicId = topic == null ? p.id : topic.id;
        p.userId = num(m.get("user_id"));
        p.content = str(m.get("content"));
        p.quote = str(m.get("quote_content"));
        p.image = str(m.get("image_list"));
        p.media = str(m.get("media"));
        p.time = m.get("create_time") != null ? (String) m.get("create_time") : topic.time;
        for (Object l : (List<Object>) m.getOrDefault("likes", List.of())) p.likes.add(num(l));
        posts.put(p.id, p);
        return p;
    }

    private static long num(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    // ---- requests ----

    /** Answers one API request, or returns null when the path is not part of the API. */
    synchronized Map<String, Object> handle(Req r) {
        User v = viewer(r);
        switch (r.path) {
            case "/user/signin": return signin(r);
            case "/user/signup": return signup(r);
            case "/user/forgot_password": return forgotPassword(r);
            case "/topic/list": return topicList(r, v);
            case "/topic/search": return search(r, v);
            case "/topic/topic": return topic(r, v);
            case "/topic/more": return more(r, v);
        }
        if (!SIGNED_IN_PATHS.contains(r.path)) return null;
        if (v == null) return error(401, "Please sign in first.");
        switch (r.path) {
            case "/topic/like": return like(r, v);
            case "/topic/delete": return delete(r, v);
            case "/topic/new": return newPost(r, v);
            case "/topic/update": return update(r, v);
            case "/topic/notes": return notes(r, v);
            case "/user/follow_user": return toggle(r, v, v.follows, "follow");
            case "/user/block_user": return toggle(r, v, v.blocks, "block");
            case "/user/my_follow": return userList(r, v, ids(v.follows));
            case "/user/my_fans": return userList(r, v, users.values().stream().filter(u -> u.follows.contains(v.id)).map(u -> u.id).collect(Collectors.toList()));
            case "/user/my_block": return userList(r, v, ids(v.blocks));
            case "/user/profile": return profile(v);
            case "/profile/update_nickname": return updateNickname(r, v);
            case "/profile/update_email": return updateEmail(r, v);
            case "/profile/update_password": return updatePassword(r, v);
            case "/profile/delete_account": return deleteAccount(r, v);
            case "/profile/upload_avatar": return uploadAvatar(r, v);
        }
        return null;
    }

    private User viewer(Req r) {
        String sid = r.cookie("sid");
        Long id = sid == null ? null : sessions.get(sid);
        return id == null ? null : users.get(id);
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("msg", "OK");
        return m;
    }

    static Map<String, Object> error(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    private static List<Long> ids(Collection<Long> c) {
        return new ArrayList<>(c);
    }

    private static <T> List<T> page(List<T> all, int p, int size) {
        int from = Math.max(0, (Math.max(p, 1) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private boolean visible(Post p, User v) {
        Post topic = posts.get(p.topicId);
        boolean open = topic != null && (topic.isPublic || (v != null && v.id == topic.userId));
        return open && (p.isPublic || (v != null && v.id == p.userId)) && (v == null || !v.blocks.contains(p.userId));
    }

    /** Posts matching the filter and visible to v, newest first. */
    private List<Post> find(User v, Predicate<Post> filter) {
        return posts.values().stream().filter(p -> filter.test(p) && visible(p, v))
                .sorted(Comparator.comparingInt((Post p) -> p.id).reversed()).collect(Collectors.toList());
    }

    private Map<String, Object> row(Post p, User v) {
        User author = users.get(p.userId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("user_id", p.userId);
        m.put("nickname", author == null ? "" : author.nickname);
        m.put("avatar", author == null ? "" : author.avatar);
        m.put("create_time", p.time);
        m.put("title", p.title);
        m.put("content", p.content);
        m.put("like_count", p.likes.size());
        m.put("like", v != null && p.likes.contains(v.id) ? 1 : 0);
        m.put("comment_count", posts.values().stream().filter(c -> c.id != p.id && (p.topic ? c.topicId == p.id : c.parentId == p.id)).count());
        m.put("media", p.media);
        m.put("image_list", p.image);
        Post topic = posts.get(p.topicId);
        m.put("bible_code", topic.bibleCode);
        m.put("book_id", topic.bookId);
        m.put("chapter_id", topic.chapterId);
        m.put("verse_id", topic.verseId);
        m.put("book_name", topic.bookName);
        m.put("topic_id", p.topicId);
        m.put("entity_type", p.parentId == 0 ? "topic" : "comment");
        m.put("entity_id", p.topic ? 0 : p.parentId == 0 ? p.topicId : p.parentId);
        m.put("quote_content", p.quote);
        m.put("is_public", p.isPublic ? 1 : 0);
        return m;
    }

    private Map<String, Object> rows(String key, List<Post> list, User v) {
        Map<String, Object> m = ok();
        m.put(key, list.stream().map(p -> row(p, v)).collect(Collectors.toList()));
        m.put("follow_list", v == null ? List.of() : ids(v.follows));
        return m;
    }

    // ---- topics ----

    private Map<String, Object> topicList(Req r, User v) {
        long uid = r.intParam("uid", 0);
        String app = r.param("app");
        boolean follow = "1".equals(r.param("follow"));
        if (follow && v == null) return error(401, "Please sign in first.");
        boolean note = "1".equals(r.param("note"));
        String bibleCode = r.param("bibleCode");
        int book = r.intParam("bookId", 0), chapter = r.intParam("chapterId", 0), verse = r.intParam("verseId", 0);
        // Private notes show only in the author's own lists (uid = the signed-in user).
        boolean own = v != null && uid == v.id;
        List<Post> list = find(v, p -> p.topic && (p.isPublic || own)
                && (uid <= 0 || p.userId == uid)
                && (app == null || app.isEmpty() || app.equals(p.app))
                && (!follow || v.follows.contains(p.userId))
                && (!note || ((bibleCode == null || bibleCode.equals(p.bibleCode)) && p.bookId == book && p.chapterId == chapter && (verse <= 0 || p.verseId == verse))));
        return rows("topic_list", page(list, r.intParam("p", 1), PAGE), v);
    }

    private Map<String, Object> search(Req r, User v) {
        String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase();
        if (q.isEmpty()) return error(400, "Enter a word to search for.");
        List<Post> list = find(v, p -> p.topic && p.isPublic && (p.title + " " + p.content).replaceAll("<[^>]*>", "").toLowerCase().contains(q));
        return rows("topic_list", page(list, r.intParam("p", 1), PAGE), v);
    }

    private Map<String, Object> commentPage(Post topic, int p, User v) {
        List<Post> comments = page(find(v, c -> !c.topic && c.topicId == topic.id && c.parentId == 0), p, PAGE);
        Map<String, Object> m = rows("comment_list", comments, v);
        Map<String, Object> quoteMap = new LinkedHashMap<>();
        for (Post c : comments) {
            List<Post> replies = page(find(v, x -> x.parentId == c.id), 1, REPLY_PAGE);
            if (!replies.isEmpty()) {
                quoteMap.put(String.valueOf(c.id), replies.stream().map(x -> row(x, v)).collect(Collectors.toList()));
            }
        }
        m.put("quote_map", quoteMap);
        return m;
    }

    private Map<String, Object> topic(Req r, User v) {
        Post t = posts.get(r.intParam("id", 0));
        if (t == null || !t.topic || !visible(t, v)) return error(404, "The topic does not exist.");
        Map<String, Object> m = commentPage(t, 1, v);
        m.putAll(row(t, v));
        return m;
    }

    private Map<String, Object> more(Req r, User v) {
        Post p = posts.get(r.intParam("id", 0));
        if (p == null || !visible(p, v)) return error(404, "The topic or comment does not exist.");
        int page = r.intParam("p", 1);
        if ("comment".equalsIgnoreCase(r.param("entityType"))) {
            return rows("comment_list", page(find(v, x -> x.parentId == p.id), page, REPLY_PAGE), v);
        }
        return commentPage(posts.get(p.topicId), page, v);
    }

    private Post visiblePost(Req r, User v, String idParam) {
        Post p = posts.get(r.intParam(idParam, 0));
        return p != null && visible(p, v) ? p : null;
    }

    private Map<String, Object> like(Req r, User v) {
        Post p = visiblePost(r, v, "EntityId");
        if (p == null) return error(404, "The topic or comment does not exist.");
        if (!p.likes.remove(v.id)) p.likes.add(v.id);
        Map<String, Object> m = ok();
        m.put("like_count", p.likes.size());
        m.put("like", p.likes.contains(v.id) ? 1 : 0);
        return m;
    }

    private void removePost(Post p) {
        posts.values().removeIf(x -> x == p || (p.topic ? x.topicId == p.id : x.parentId == p.id));
    }

    private Map<String, Object> delete(Req r, User v) {
        Post p = visiblePost(r, v, "EntityId");
        if (p == null) return error(404, "The topic or comment does not exist.");
        if (p.userId != v.id) return error(403, "Only the author can delete this.");
        removePost(p);
        return ok();
    }

    /** Keeps the "image" and "media" file parts under new names, so clients never reuse a stale cached copy. */
    private void attach(Req r, Post p) {
        Req.Part image = r.files.get("image");
        if (image != null) p.image = store("upload", "i_" + p.id, image);
        Req.Part media = r.files.get("media");
        if (media != null) p.media = store("audio", "v_" + p.id, media);
    }

    private String store(String folder, String prefix, Req.Part part) {
        int dot = part.fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : part.fileName.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
        String name = prefix + "_" + System.currentTimeMillis() + "_" + randomToken("0123456789", 4) + ext;
        uploads.put(folder + "/" + name, part.data);
        return name;
    }

    private Map<String, Object> newPost(Req r, User v) {
        String content = r.param("Content");
        if (content == null || content.trim().isEmpty()) return error(400, "The content is empty.");
        Post p = new Post();
        if ("1".equals(r.param("IsComment"))) {
            String type = r.param("EntityType");
            boolean onTopic = "topic".equalsIgnoreCase(type) || "0".equals(type);
            Post parent = visiblePost(r, v, "EntityId");
            if (parent == null && onTopic) parent = visiblePost(r, v, "TopicId");
            if (parent == null) return error(404, "The topic or comment does not exist.");
            p.topicId = parent.topicId;
            // A reply to a reply is kept under the top-level comment, where the app lists it.
            p.parentId = onTopic || parent.topic ? 0 : parent.parentId != 0 ? parent.parentId : parent.id;
            p.quote = r.param("QuoteContent") == null ? "" : r.param("QuoteContent");
        } else {
            p.topic = true;
            p.app = r.param("NodeId") != null ? r.param("NodeId") : r.param("app") == null ? "" : r.param("app");
            p.bibleCode = r.param("BibleCode") == null ? "" : r.param("BibleCode");
            p.bookName = r.param("BookName") == null ? "" : r.param("BookName");
            p.bookId = r.intParam("BookId", 0);
            p.chapterId = r.intParam("ChapterId", 0);
            p.verseId = r.intParam("VerseId", 0);
        }
        p.id = nextPostId++;
        if (p.topic) p.topicId = p.id;
        p.userId = v.id;
        p.title = r.param("Title") == null ? "" : r.param("Title");
        p.content = content;
        p.isPublic = !"0".equals(r.param("IsPublic"));
        p.time = LocalDateTime.now().format(TIME);
        attach(r, p);
        posts.put(p.id, p);
        Map<String, Object> m = ok();
        m.put("last_inserted_id", p.id);
        m.put("topic_id", p.topicId);
        m.put("create_time", p.time);
        m.put("comment_count", posts.values().stream().filter(x -> !x.topic && x.topicId == p.topicId).count());
        m.put("image_list", p.image);
        m.put("media", p.media);
        m.put("is_public", p.isPublic ? 1 : 0);
        return m;
    }

    private Map<String, Object> update(Req r, User v) {
        Post p = visiblePost(r, v, "EntityId");
        if (p == null) return error(404, "The topic or comment does not exist.");
        if (p.userId != v.id) return error(403, "Only the author can edit this.");
        String content = r.param("Content");
        if (content != null && content.trim().isEmpty()) return error(400, "The content is empty.");
        if (content != null) p.content = content;
        if (r.param("Title") != null) p.title = r.param("Title");
        if (r.param("IsPublic") != null) p.isPublic = !"0".equals(r.param("IsPublic"));
        if (r.param("ImageList") != null) p.image = r.param("ImageList");
        if (r.param("Media") != null) p.media = r.param("Media");
        attach(r, p);
        Map<String, Object> m = ok();
        m.put("id", p.id);
        m.put("title", p.title);
        m.put("content", p.content);
        m.put("image_list", p.image);
        m.put("media", p.media);
        m.put("is_public", p.isPublic ? 1 : 0);
        return m;
    }

    /** The signed-in user's own notes (public and private) in one chapter, oldest first. */
    private Map<String, Object> notes(Req r, User v) {
        String bibleCode = r.param("bibleCode");
        int book = r.intParam("bookId", 0), chapter = r.intParam("chapterId", 0), verse = r.intParam("verseId", 0);
        List<Post> list = find(v, p -> p.topic && p.userId == v.id && p.bookId == book && p.chapterId == chapter
                && (bibleCode == null || bibleCode.equals(p.bibleCode)) && (verse <= 0 || p.verseId == verse));
        java.util.Collections.reverse(list);
        return rows("note_list", list, v);
    }

    // ---- users ----

    private Map<String, Object> toggle(Req r, User v, Set<Long> set, String field) {
        long id = r.intParam("id", 0);
        if (!users.containsKey(id)) return error(404, "The user does not exist.");
        if (id == v.id) return error(400, "You cannot " + field + " yourself.");
        if (!set.remove(id)) set.add(id);
        Map<String, Object> m = ok();
        m.put(field, set.contains(id) ? 1 : 0);
        return m;
    }

    private Map<String, Object> userList(Req r, User v, List<Long> ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (long id : page(ids, r.intParam("p", 1), PAGE)) {
            User u = users.get(id);
            if (u == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("user_id", u.id);
            m.put("nickname", u.nickname);
            m.put("avatar", u.avatar);
            m.put("follow", v.follows.contains(u.id) ? 1 : 0);
            m.put("block", v.blocks.contains(u.id) ? 1 : 0);
            list.add(m);
        }
        Map<String, Object> m = ok();
        m.put("user_list", list);
        m.put("follow_list", ids(v.follows));
        return m;
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> m = ok();
        m.put("user_id", u.id);
        m.put("email", u.email);
        m.put("nickname", u.nickname);
        m.put("avatar", u.avatar);
        m.put("fans_count", users.values().stream().filter(x -> x.follows.contains(u.id)).count());
        m.put("follow_count", u.follows.size());
        m.put("block_count", u.blocks.size());
        return m;
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email == null ? "" : email.trim())).findFirst().orElse(null);
    }

    /** A captcha is good for one check; it is dropped whether the answer was right or not. */
    private boolean captchaWrong(Req r) {
        String id = r.param("CaptchaId");
        String answer = id == null ? null : captchas.remove(id);
        return answer == null || r.param("Captcha") == null || !answer.equalsIgnoreCase(r.param("Captcha").trim());
    }

    private Map<String, Object> startSession(Req r, User u) {
        String sid = randomToken("0123456789abcdef", 32);
        sessions.put(sid, u.id);
        r.ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        return profile(u);
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private Map<String, Object> signin(Req r) {
        if (captchaWrong(r)) return error(400, "The captcha is wrong.");
        User u = byEmail(r.param("Email"));
        if (u == null || !u.password.equalsIgnoreCase(String.valueOf(r.param("Password")))) {
            return error(403, "Wrong e-mail or password.");
        }
        return startSession(r, u);
    }

    private Map<String, Object> signup(Req r) {
        if (captchaWrong(r)) return error(400, "The captcha is wrong.");
        String email = r.param("Email") == null ? "" : r.param("Email").trim();
        if (!validEmail(email)) return error(400, "The e-mail address is not valid.");
        if (byEmail(email) != null) return error(409, "This e-mail address is already registered.");
        String password = r.param("Password");
        if (password == null || password.isEmpty() || !password.equals(r.param("Password2"))) {
            return error(400, "The passwords are empty or differ.");
        }
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        String nickname = r.param("Nickname");
        u.nickname = nickname == null || nickname.trim().isEmpty() ? email.substring(0, email.indexOf('@')) : nickname.trim();
        u.password = password.toLowerCase();
        users.put(u.id, u);
        return startSession(r, u);
    }

    /** Sets a new random password and "mails" it: the text is kept for BibleServer.getMail. */
    private Map<String, Object> forgotPassword(Req r) {
        User u = byEmail(r.param("Name"));
        if (u == null) return error(404, "No account has this e-mail address.");
        String password = randomToken("abcdefghjkmnpqrstuvwxyz23456789", 8);
        u.password = md5(password);
        mails.put(u.email.toLowerCase(), "Your new password: " + password);
        Map<String, Object> m = ok();
        m.put("msg", "A new password was sent to " + u.email + ".");
        return m;
    }

    private Map<String, Object> updateNickname(Req r, User v) {
        String nickname = r.param("Nickname");
        if (nickname == null || nickname.trim().isEmpty()) return error(400, "The nickname is empty.");
        v.nickname = nickname.trim();
        return profile(v);
    }

    private Map<String, Object> updateEmail(Req r, User v) {
        String email = r.param("Email") == null ? "" : r.param("Email").trim();
        if (!validEmail(email)) return error(400, "The e-mail address is not valid.");
        User other = byEmail(email);
        if (other != null && other != v) return error(409, "This e-mail address is already registered.");
        v.email = email;
        return profile(v);
    }

    private Map<String, Object> updatePassword(Req r, User v) {
        if (!v.password.equalsIgnoreCase(String.valueOf(r.param("OldPassword")))) return error(403, "The old password is wrong.");
        String password = r.param("Password");
        if (password == null || password.isEmpty() || !password.equals(r.param("Password2"))) {
            return error(400, "The passwords are empty or differ.");
        }
        v.password = password.toLowerCase();
        return ok();
    }

    private Map<String, Object> deleteAccount(Req r, User v) {
        for (Post p : new ArrayList<>(posts.values())) {
            if (p.userId == v.id && posts.containsKey(p.id)) removePost(p);
        }
        for (Post p : posts.values()) p.likes.remove(v.id);
        for (User u : users.values()) {
            u.follows.remove(v.id);
            u.blocks.remove(v.id);
        }
        users.remove(v.id);
        sessions.values().removeIf(id -> id == v.id);
        r.ex.getResponseHeaders().add("Set-Cookie", "sid=; Max-Age=0; Path=/; HttpOnly");
        return ok();
    }

    private Map<String, Object> uploadAvatar(Req r, User v) {
        Req.Part part = r.files.get("avatar");
        if (part == null || part.data.length == 0) return error(400, "No avatar image was sent.");
        v.avatar = store("avatar", "a_" + v.id, part);
        Map<String, Object> m = ok();
        m.put("avatar", v.avatar);
        return m;
    }
}
