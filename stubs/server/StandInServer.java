// The stand-in for the app's backend: every endpoint of the app's Retrofit interfaces, over the in-memory Store.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import server.Store.Fail;
import server.Store.User;
import server.Store.Video;

public final class StandInServer {

    // Who may call a route: anyone (no token read); a valid token or, for what a signed-out app shows, an empty one
    // (the viewer); a valid token only. A missing or unknown token answers -1 "请先登录".
    private static final int PUBLIC = 0, VIEWER = 1, USER = 2;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final byte[] PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    // An "ftyp" box: the head of an MP4 file.
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
    // An empty ZIP archive (an APK is a ZIP).
    private static final byte[] APK = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Route(int auth, boolean bare, Function<Call, Object> handler) {}

    // One request: its "major" object (or the flat body), token, path part and the token's user.
    private static final class Call {
        JsonObject major;
        String token, param;
        User user;

        int getInt(String key, int orElse) {
            JsonElement e = major.get(key);
            return e == null || e.isJsonNull() ? orElse : e.getAsInt();
        }

        long getLong(String key, long orElse) {
            JsonElement e = major.get(key);
            return e == null || e.isJsonNull() ? orElse : e.getAsLong();
        }

        String getString(String key) {
            JsonElement e = major.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    private final Store db = Store.load();
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final String base;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port();
        routes();
        http.createContext("/", this::serve);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend on http://127.0.0.1:" + server.port() + "/");
    }

    // One handler on the server's single thread, so the store needs no locks; dispatched by the first path segment.
    private void serve(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
            String rest = path.length > 1 ? path[1] : "";
            Route route = routes.get(path[0]);
            if (path[0].equals("media") && !rest.isEmpty()) {
                // Any name under /media gets the same fixed bytes: the MP4 head for names ending
                // in .mp4, else the PNG. No stored file is looked up, so every picture, avatar and
                // video the app loads is identical.
                send(exchange, 200, rest.endsWith(".mp4") ? "video/mp4" : "image/png", rest.endsWith(".mp4") ? MP4 : PNG);
            } else if (path[0].equals("download") && rest.endsWith(".apk")) {
                // Every .apk path gets the same empty archive whatever the version asked for, so
                // an update download always receives the same bytes.
                send(exchange, 200, "application/vnd.android.package-archive", APK);
            } else if (route == null) {
                send(exchange, 404, "application/json; charset=utf-8", json(envelope(-3, "接口不存在", null)));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", json(answer(route, exchange, rest)));
            }
        } finally {
            exchange.close();
        }
    }

    private Object answer(Route route, HttpExchange exchange, String rest) throws IOException {
        try {
            Call c = new Call();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            c.major = body.has("major") ? body.getAsJsonObject("major") : body;
            c.param = rest;
            if (route.auth != PUBLIC) {
                c.token = exchange.getRequestHeaders().getFirst("uToken");
                c.user = db.userByToken(c.token);
                if (c.user == null && (c.token == null || route.auth == USER || !c.token.isEmpty())) {
                    throw new Fail(-1, "请先登录");
                }
            }
            Object data = route.handler.apply(c);
            return route.bare ? data : envelope(0, "", data);
        } catch (Fail f) {
            return envelope(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            return envelope(-3, "参数错误", null);
        }
    }

    private static Map<String, Object> envelope(int code, String message, Object data) {
        return map("retCode", code, "retMsg", message, "data", data);
    }

    private static byte[] json(Object o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private void on(String name, int auth, Function<Call, Object> handler) {
        routes.put(name, new Route(auth, false, handler));
    }

    // A route whose answer is the bean itself, without the envelope.
    private void bare(String name, int auth, Function<Call, Object> handler) {
        routes.put(name, new Route(auth, true, handler));
    }

    private void routes() {
        // MainApi
        on("getTopTabs", PUBLIC, c -> db.tabs);
        on("getTabVideos", VIEWER, c -> videos(page(c, db.channel(c.getInt("channelId", 0)), null, false), c.user));
        on("getAwardTips", PUBLIC, c -> db.awardTips);
        on("checkUpdate", PUBLIC, c -> map("updateData", map("type", db.version.type, "downlink", url(db.version.downlink),
            "desc", db.version.desc, "version", db.version.version)));
        on("getUnreadMessage", USER, c -> {
            long n = db.interactsOf(c.user).stream().filter(i -> !i.read).count();
            return map("number", n > 99 ? "99+" : String.valueOf(n));
        });
        // Shown to signed-out viewers too: the app asks at start with an empty token.
        on("getCarveUpInfo", VIEWER, c -> map("id", db.carveUp.id, "type", db.carveUp.type, "redirectUrl", url(db.carveUp.redirectUrl),
            "name", db.carveUp.name, "showStatus", c.user != null && c.user.carveUpClosed ? 0 : db.carveUp.showStatus, "imgUrl", url(db.carveUp.imgUrl)));
        on("closeCarveUp", USER, c -> {
            c.user.carveUpClosed = true;
            return null;
        });
        on("receiveCarveUpCoin", USER, c -> {
            if (c.getInt("shadeId", 0) != db.carveUp.id || db.carveUp.type != 1) throw new Fail(-3, "活动不存在");
            if (c.user.carveUpReceived) throw new Fail(-3, "已经领取过了");
            c.user.carveUpReceived = true;
            return map("coinCount", db.carveUp.coinCount);
        });

        // VideoApi, TaskApi
        on("getTestKsVideoList", PUBLIC, c -> db.ksVideos);
        on("getTaskSchedule", USER, this::schedule);
        on("reportTaskProgress", USER, c -> {
            if (c.user.taskDuration >= db.task.totalDuration) throw new Fail(-3, "今日任务已完成");
            c.user.taskDuration++;
            return schedule(c);
        });

        // AccountApi
        on("sendSmsCode", PUBLIC, c -> {
            String phone = uuid(c)[0];
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            db.smsCodes.put(phone, code);
            // The code only goes to standard output; no text message reaches the phone, so it has
            // to be read from the server's console.
            System.out.println("SMS code for " + phone + ": " + code);
            return null;
        });
        on("bindPhone", PUBLIC, c -> {
            String phone = c.getString("phoneNumber");
            checkCode(phone, c.getString("smCode"));
            User u = db.byPhone(phone);
            if (u == null) u = db.newUser(phone);
            String openId = c.getString("openId");
            if (openId != null && !openId.isEmpty() && u.wxOpenId == null && byOpenId(openId) == null) u.wxOpenId = openId;
            return userInfo(u, db.newToken(u));
        });
        on("verifyCode", USER, c -> {
            String phone = c.getString("phoneNumber");
            if (!c.user.phoneNumber.equals(phone)) throw new Fail(-3, "手机号与账号不符");
            checkCode(phone, c.getString("smCode"));
            return map("phoneNumber", phone);
        });
        on("changePhoneNumber", USER, c -> {
            String phone = c.getString("phoneNumber");
            User other = db.byPhone(phone);
            if (other != null && other != c.user) throw new Fail(-3, "该手机号已绑定其他账号");
            checkCode(phone, c.getString("smCode"));
            c.user.phoneNumber = phone;
            return map("phoneNumber", phone);
        });
        on("cancelAccount", USER, c -> {
            String[] parts = uuid(c);
            if (parts.length < 3 || !parts[0].equals(c.user.phoneNumber)) throw new Fail(-3, "手机号与账号不符");
            checkCode(parts[0], parts[1]);
            db.remove(c.user);
            return null;
        });
        on("updateUserInfo", USER, c -> {
            User u = c.user;
            if (c.getString("userName") != null) u.nickName = c.getString("userName");
            if (c.getString("userAvatar") != null) u.userPhoto = "/media/" + c.getString("userAvatar");
            u.sex = c.getInt("sex", u.sex);
            if (c.getInt("birth", -1) >= 0) u.age = String.valueOf(c.getInt("birth", -1) + 1);
            if (c.getString("description") != null) u.description = c.getString("description");
            return null;
        });
        on("getThirdInfo", USER, c -> {
            String openId = c.user.wxOpenId;
            return map("type", openId == null ? null : 1, "userAvatar", openId == null ? null : url(wxAvatar(openId)),
                "userName", openId == null ? null : wxName(openId));
        });
        on("unbindWechat", USER, c -> {
            if (c.user.wxOpenId == null) throw new Fail(-3, "未绑定微信");
            c.user.wxOpenId = null;
            return null;
        });
        on("getWxUserInfo", PUBLIC, c -> {
            String openId = openId(c.getString("code"));
            return map("nickname", wxName(openId), "headimgurl", url(wxAvatar(openId)));
        });
        on("bindWechat", USER, c -> {
            String openId = openId(c.getString("code"));
            User other = byOpenId(openId);
            if (other != null && other != c.user) throw new Fail(-3, "该微信已绑定其他账号");
            c.user.wxOpenId = openId;
            return userInfo(c.user, c.token);
        });

        // FocusApi
        on("getRecommendUsers", VIEWER, c -> {
            List<Map<String, Object>> users = db.users.stream().filter(u -> u != c.user).map(u -> collect(u.auid, 3, c.user)).toList();
            return map("list", page(c, users, null, false), "count", users.size());
        });
        // The other users whose names hold the keyword (major: kw, page), 20 a page.
        on("searchUsers", VIEWER, c -> {
            List<Map<String, Object>> users = db.users.stream().filter(u -> u != c.user && u.nickName.contains(c.getString("kw")))
                .map(u -> collect(u.auid, 3, c.user)).toList();
            return map("list", page(c, users, null, false), "count", users.size());
        });
        on("getFocusProducts", USER, c -> {
            List<Video> all = focused(c.user);
            return map("number", String.valueOf(all.size()), "list", videos(page(c, all, null, false), c.user));
        });
        on("handleFocus", USER, c -> {
            long collectId = c.getLong("collectId", 0);
            int collectType = c.getInt("collectType", 0);
            String[] target = db.collect(collectId, collectType);
            if (target == null) throw new Fail(-3, "关注对象不存在");
            if (collectType == 3 && collectId == c.user.auid) throw new Fail(-3, "不能关注自己");
            boolean following = db.follows(c.user, collectId, collectType);
            if (c.getInt("action", 1) == 1 && !following) {
                Store.Follow f = new Store.Follow();
                f.userId = c.user.userId;
                f.collectId = collectId;
                f.collectType = collectType;
                db.follows.add(f);
                if (collectType == 3) db.notify(collectId, c.user, "关注了你");
            } else if (c.getInt("action", 1) == 0) {
                db.follows.removeIf(f -> f.userId == c.user.userId && f.collectId == collectId && f.collectType == collectType);
            }
            return null;
        });

        // UserApi
        // Newest follow first.
        on("getFollowed", USER, c -> map("list", page(c, reversed(db.follows.stream().filter(f -> f.userId == c.user.userId)
            .map(f -> collect(f.collectId, f.collectType, c.user)).toList()), null, false)));
        on("getFans", USER, c -> map("list", page(c, reversed(db.fansOf(c.user).stream()
            .map(f -> collect(db.user(f.userId).auid, 3, c.user)).toList()), null, false)));
        on("getUserDetail", VIEWER, c -> {
            User u = userOf(Long.parseLong(c.param));
            Map<String, Object> m = collect(u.auid, 3, c.user);
            m.putAll(map("collectType", 3, "userId", u.userId, "auid", u.auid, "userName", u.nickName, "nickName", u.nickName,
                "userPhoto", url(u.userPhoto), "sex", u.sex, "age", u.age, "description", u.description,
                "fansNumber", db.fansOf(u).size(), "focusNumber", focusCount(u)));
            return m;
        });
        on("getCollectDetail", VIEWER, c -> {
            long collectId = c.getLong("collectId", 0);
            int collectType = c.getInt("collectType", 0);
            if (db.collect(collectId, collectType) == null) throw new Fail(-3, "合集不存在");
            Map<String, Object> m = collect(collectId, collectType, c.user);
            m.put("collectType", collectType);
            return m;
        });
        bare("getMyLikes", USER, c -> map("likeList", likeItems(page(c, db.likedBy(c.user), v -> v.videoId, true), c.user)));
        bare("getUserLikes", PUBLIC, c -> map("likeList", likeItems(page(c, db.likedBy(userOf(Long.parseLong(c.param))), v -> v.videoId, true), null)));
        bare("getMyProductions", USER, c -> map("list", likeItems(page(c, db.own(c.user), v -> v.videoId, true), c.user)));
        bare("getUserProductions", PUBLIC, c -> map("list", likeItems(page(c, db.ofCollect(c.getLong("auid", 0), 3), v -> v.videoId, true), null)));
        bare("getCollectionVideos", PUBLIC, c -> map("list", likeItems(page(c,
            db.ofCollect(c.getLong("collectId", 0), c.getInt("collectType", 0)), v -> v.videoId, true), null)));
        // No token comes with it, so it takes back the most recent like the video got.
        on("cancelFavorite", PUBLIC, c -> {
            int videoId = c.getInt("videoId", 0);
            Store.Like last = db.likes.stream().filter(l -> l.videoId == videoId).reduce((a, b) -> b)
                .orElseThrow(() -> new Fail(-3, "没有可取消的点赞"));
            db.unlike(last);
            return null;
        });
        // action 1 pins the video, 2 deletes it, 3 withdraws it (unpublished: checkStatus 0).
        on("updateVideoStatus", USER, c -> {
            Video v = db.video(c.getInt("videoId", 0));
            if (!db.owns(c.user, v)) throw new Fail(-3, "只能操作自己的作品");
            switch (c.getInt("action", 0)) {
                case 1 -> v.pinned = db.nextId();
                case 2 -> db.removeVideo(v);
                case 3 -> v.checkStatus = 0;
                default -> throw new Fail(-3, "不支持的操作");
            }
            return null;
        });

        // ApiService: the player lists (the item sent as videoId opens the list; see page())
        on("getPlayList", VIEWER, c -> play(c, playable(c), false));
        on("getSortedPlayList", VIEWER, c -> play(c, playable(c), false));
        on("getFocusPlayList", USER, c -> play(c, focused(c.user), false));
        on("getLikedPlayList", USER, c -> play(c, db.likedBy(c.user), true));
        on("getOtherLikedPlayList", VIEWER, c -> play(c, db.likedBy(userOf(c.getLong("uid", 0))), true));
        on("getProductPlayList", USER, c -> play(c, db.own(c.user), true));
        on("getAuthorProductPlayList", VIEWER, c -> play(c, db.ofCollect(c.getLong("collectId", 0), c.getInt("collectType", 3)), true));

        // ApiService: comments and replies
        on("getCommentList", VIEWER, c -> page(c, db.commentsOf(c.getInt("videoId", 0)), null, false).stream()
            .map(p -> comment(p, c.user)).toList());
        on("postComment", USER, c -> {
            Video v = db.video(c.getInt("videoId", 0));
            Store.Comment p = new Store.Comment();
            p.postId = db.nextId();
            p.videoId = v.videoId;
            p.collectId = c.user.auid;
            p.content = text(c);
            p.createTime = now();
            db.comments.add(p);
            db.notify(v.collectId, c.user, "评论了你的作品：" + p.content);
            return comment(p, c.user);
        });
        on("replyComment", USER, c -> {
            Store.Comment p = db.comment(c.getInt("postId", 0));
            Store.Reply r = new Store.Reply();
            r.postId = db.nextId();
            r.collectId = c.user.auid;
            r.toCollectId = c.getLong("toCollectId", p.collectId);
            r.content = text(c);
            r.createTime = now();
            p.replies.add(r);
            db.notify(r.toCollectId, c.user, "回复了你：" + r.content);
            return reply(r, c.user);
        });
        on("postBody", VIEWER, c -> page(c, db.comment(c.getInt("postId", 0)).replies, null, false).stream().map(r -> reply(r, c.user)).toList());
        on("likeComment", USER, c -> {
            Store.Post p = db.post(c.getInt("postId", 0));
            String key = c.user.userId + "/" + p.postId;
            if (c.getInt("action", 1) == 1 ? db.commentLikes.add(key) : db.commentLikes.remove(key)) {
                p.likeNumber += c.getInt("action", 1) == 1 ? 1 : -1;
            }
            return null;
        });
        on("deleteComment", USER, c -> {
            Store.Post p = db.post(c.getInt("postId", 0));
            // A comment goes for its author or the video's owner, a reply only for its author.
            if (p.collectId != c.user.auid
                && !(p instanceof Store.Comment m && db.videos.stream().anyMatch(v -> v.videoId == m.videoId && db.owns(c.user, v)))) {
                throw new Fail(-3, "只能删除自己的评论");
            }
            db.comments.remove(p);
            db.comments.forEach(x -> x.replies.remove(p));
            return null;
        });

        // ApiService: the rest
        on("likeVideo", USER, c -> {
            Video v = db.video(c.getInt("videoId", 0));
            boolean liked = db.liked(c.user, v.videoId);
            if (c.getInt("action", 1) == 1 && !liked) {
                db.like(c.user, v);
                db.notify(v.collectId, c.user, "赞了你的作品《" + v.videoTitle + "》");
            } else if (c.getInt("action", 1) == 0 && liked) {
                db.unlike(db.likes.stream().filter(l -> l.userId == c.user.userId && l.videoId == v.videoId).findFirst().get());
            }
            return null;
        });
        // Flat body; the token travels in it as "uToken".
        on("saveVideo", PUBLIC, c -> {
            User u = db.userByToken(c.getString("uToken"));
            if (u == null) throw new Fail(-1, "请先登录");
            String key = c.getString("key");
            if (key == null || key.isEmpty()) throw new Fail(-3, "缺少视频文件");
            Video v = new Video();
            v.videoId = db.nextId();
            v.channelId = db.tabs.stream().filter(t -> t.pageNum.isEmpty()).findFirst().map(t -> t.id).orElse(0);
            v.collectId = u.auid;
            v.videoTitle = c.getString("name") == null ? "" : c.getString("name");
            // Only the key sent is kept; no video file is received or stored, so this URL and the
            // cover below resolve to the fixed /media bytes.
            v.videoUrl = "/media/" + key;
            v.picUrl = "/media/" + key + ".png";
            v.picW = 720;
            v.picH = 1280;
            db.videos.add(v);
            return map("videoId", v.videoId);
        });
        on("reportChannel", PUBLIC, c -> {
            db.devices.add(c.getString("deviceId"));
            return null;
        });
        on("getAdInfo", PUBLIC, c -> db.ads);
        on("getSignAdList", PUBLIC, c -> db.ads);
        on("getInteractList", USER, c -> {
            List<Store.Interact> all = db.interactsOf(c.user);
            all.forEach(i -> i.read = true);
            return map("list", page(c, all, null, false).stream().map(i -> map("pushId", i.pushId, "content", i.content)).toList(),
                "number", String.valueOf(all.size()));
        });
        on("deleteInteract", USER, c -> {
            int pushId = c.getInt("pushId", 0);
            if (!db.interacts.removeIf(i -> i.pushId == pushId && i.userId == c.user.userId)) throw new Fail(-3, "消息不存在");
            return null;
        });
    }

    // Page pageIndex (or page) of pageSize items. When the major has a videoId found in the list, the list starts there instead:
    // cursor lists (the client sends the last item it has) go on after that item from page 2 on; the others count
    // their pages from that item.
    private static <T> List<T> page(Call c, List<T> all, ToIntFunction<T> id, boolean cursor) {
        int size = Math.max(1, c.getInt("pageSize", 20)), index = Math.max(1, c.getInt("pageIndex", c.getInt("page", 1))), videoId = c.getInt("videoId", 0);
        int start = (index - 1) * size, at = -1;
        for (int i = 0; id != null && videoId != 0 && i < all.size() && at < 0; i++) {
            if (id.applyAsInt(all.get(i)) == videoId) at = i;
        }
        if (at >= 0) start = cursor ? (index == 1 ? at : at + 1) : at + start;
        return all.subList(Math.min(start, all.size()), Math.min(start + size, all.size()));
    }

    private Map<String, Object> play(Call c, List<Video> all, boolean cursor) {
        return map("list", videos(page(c, all, v -> v.videoId, cursor), c.user));
    }

    // The list a player opened from a feed walks: the channel sent (in its grid's order; sort is the grid tab's type), else the
    // collect sent, else the video's channel.
    private List<Video> playable(Call c) {
        int channelId = c.getInt("channelId", 0);
        long collectId = c.getLong("collectId", 0);
        return channelId != 0 ? db.channel(channelId) : collectId != 0 ? db.ofCollect(collectId, c.getInt("collectType", 3))
            : db.channel(db.video(c.getInt("videoId", 0)).channelId);
    }

    // The published videos of the authors and collections the user follows.
    private List<Video> focused(User u) {
        return db.videos(v -> db.follows.stream().anyMatch(f -> f.userId == u.userId && db.ofCollect(f.collectId, f.collectType).contains(v)));
    }

    private User userOf(long id) {
        User u = db.user(id);
        if (u == null) throw new Fail(-3, "用户不存在");
        return u;
    }

    private static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    // A relative path of the seed or of an upload, made absolute on this server.
    private String url(String path) {
        return path != null && path.startsWith("/") ? base + path : path;
    }

    // A video as the feeds and players read it (MainTabData; VideoData of the focus page is a part of it).
    private Map<String, Object> video(Video v, User viewer) {
        String[] author = db.collect(v.collectId, v.collectType);
        return map("videoId", v.videoId, "collectType", v.collectType, "collectId", v.collectId, "picW", v.picW, "picH", v.picH,
            "picUrl", url(v.picUrl), "motionGraphUrl", url(v.motionGraphUrl), "gifState", v.gifState, "videoTitle", v.videoTitle,
            "videoUrl", url(v.videoUrl), "isLike", db.liked(viewer, v.videoId) ? 1 : 0, "likeNumber", v.likeNumber,
            "commentNumber", String.valueOf(db.commentsOf(v.videoId).size()), "collectName", author == null ? "" : author[0],
            "collectAvatar", author == null ? null : url(author[1]), "isCollected", db.follows(viewer, v.collectId, v.collectType) ? 1 : 0,
            "checkStatus", v.checkStatus);
    }

    private List<Map<String, Object>> videos(List<Video> list, User viewer) {
        return list.stream().map(v -> video(v, viewer)).toList();
    }

    // The grid items (LikeList and MyProductionList): the like count as text.
    private List<Map<String, Object>> likeItems(List<Video> list, User viewer) {
        return list.stream().map(v -> {
            Map<String, Object> m = video(v, viewer);
            m.put("likeNumber", String.valueOf(v.likeNumber));
            return m;
        }).toList();
    }

    // A user (collectType 3) or a collection as the follow lists read it (RecFocusData).
    private Map<String, Object> collect(long collectId, int collectType, User viewer) {
        String[] c = db.collect(collectId, collectType);
        return map("collectId", collectId, "collectName", c[0], "collectAvatar", url(c[1]),
            "worksNums", db.ofCollect(collectId, collectType).size(), "isCollected", db.follows(viewer, collectId, collectType) ? 1 : 0);
    }

    private Map<String, Object> comment(Store.Comment p, User viewer) {
        String[] author = db.collect(p.collectId, 3);
        return map("postId", p.postId, "collectId", p.collectId, "collectName", author == null ? "" : author[0],
            "collectAvatar", author == null ? null : url(author[1]), "content", p.content, "createTime", p.createTime,
            "getLikeNumber", String.valueOf(p.likeNumber),
            "isLike", viewer != null && db.commentLikes.contains(viewer.userId + "/" + p.postId) ? 1 : 0,
            "commentNumber", String.valueOf(p.replies.size()));
    }

    private Map<String, Object> reply(Store.Reply r, User viewer) {
        String[] author = db.collect(r.collectId, 3);
        return map("postId", r.postId, "collectId", r.collectId, "collectAvatar", author == null ? null : url(author[1]),
            "collectName", author == null ? "" : author[0], "toCollectId", r.toCollectId, "toCollectName", db.name(r.toCollectId),
            "content", r.content, "createTime", r.createTime, "getLikeNumber", String.valueOf(r.likeNumber),
            "isLike", viewer != null && db.commentLikes.contains(viewer.userId + "/" + r.postId) ? 1 : 0);
    }

    private Map<String, Object> userInfo(User u, String token) {
        return map("id", u.id, "userId", u.userId, "token", token, "phoneNumber", u.phoneNumber, "auid", u.auid,
            "userName", u.nickName, "nickName", u.nickName, "sex", u.sex, "age", u.age, "description", u.description,
            "userPhoto", url(u.userPhoto), "fansNumber", db.fansOf(u).size(), "focusNumber", focusCount(u));
    }

    private long focusCount(User u) {
        return db.follows.stream().filter(f -> f.userId == u.userId).count();
    }

    private Map<String, Object> schedule(Call c) {
        return map("duration", c.user.taskDuration, "totalDuration", db.task.totalDuration, "coinCount", db.task.coinCount);
    }

    // The Base64 uuid path part "<salt>_<phone>[_<sms code>]_<type>_<salt>" → {phone, (code,) type}, once its
    // "signature" (MD5 of "<salt>#<phone>[#<code>]#<type>#<salt>") matches.
    private static String[] uuid(Call c) {
        String[] p = new String(Base64.getDecoder().decode(c.param), StandardCharsets.UTF_8).split("_");
        int salt = 0;
        while (salt < p.length && !p[salt].matches("\\d+")) salt++;
        String prefix = String.join("_", Arrays.copyOfRange(p, 0, salt));
        String[] parts = Arrays.copyOfRange(p, salt, Math.max(salt, p.length - salt));
        if (parts.length < 2 || !md5(prefix + "#" + String.join("#", parts) + "#" + prefix).equals(c.getString("signature"))) {
            throw new Fail(-3, "签名错误");
        }
        return parts;
    }

    // A code is good once: the last one sent to that phone.
    private void checkCode(String phone, String code) {
        if (code == null || !code.equals(db.smsCodes.get(phone))) throw new Fail(-2, "验证码错误");
        db.smsCodes.remove(phone);
    }

    // WeChat can't be asked here: an auth code stands for the account "o<md5 of code>", with a name and avatar made from it.
    private static String openId(String code) {
        if (code == null || code.isEmpty()) throw new Fail(-3, "授权失败");
        return "o" + md5(code).substring(0, 16);
    }

    private static String wxName(String openId) {
        return "微信用户" + openId.substring(openId.length() - 4);
    }

    private static String wxAvatar(String openId) {
        return "/media/wx_" + openId + ".png";
    }

    private User byOpenId(String openId) {
        return db.users.stream().filter(u -> openId.equals(u.wxOpenId)).findFirst().orElse(null);
    }

    private static String text(Call c) {
        String s = c.getString("content");
        if (s == null || s.isBlank()) throw new Fail(-3, "内容不能为空");
        return s;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
