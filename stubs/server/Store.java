// The stand-in for the app's backend: its in-memory state, seeded from /server/seed.json, and the queries and changes on it.
package server;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

final class Store {

    // An error answer: {"retCode": code, "retMsg": message, "data": null}.
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User { long userId, auid; String id, phoneNumber, nickName, userPhoto, age = "", description = "", wxOpenId; int sex, taskDuration; boolean carveUpClosed, carveUpReceived; }
    static final class Collection { long collectId; int collectType; String collectName, collectAvatar; List<Integer> videoIds = new ArrayList<>(); }
    static final class Tab { int id, type; String pageNum = "", name; }
    static final class Video { int videoId, channelId, picW, picH, gifState, likeNumber, checkStatus = 1, collectType = 3; long collectId, pinned; String videoTitle, videoUrl, picUrl, motionGraphUrl = ""; }
    static class Post { int postId, likeNumber; long collectId; String content, createTime; }
    static final class Comment extends Post { int videoId; List<Reply> replies = new ArrayList<>(); }
    static final class Reply extends Post { long toCollectId; }
    static final class Follow { long userId, collectId; int collectType; }
    static final class Like { long userId; int videoId; }
    static final class Interact { int pushId; long userId; String content; boolean read; }
    static final class Task { int totalDuration, coinCount; }
    static final class CarveUp { int id, type, showStatus, coinCount; String redirectUrl = "", name, imgUrl; }
    static final class Version { String version, type, desc, downlink; }
    static final class Ad { String advertiserCode; int intervalTime; }
    static final class AwardTip { String description; }
    static final class KsVideo { String name; long externalId; }

    List<User> users;
    List<Collection> collections;
    List<Tab> tabs;
    List<Video> videos;
    List<Comment> comments;
    List<Follow> follows;
    List<Like> likes;
    List<Interact> interacts;
    List<Ad> ads;
    List<AwardTip> awardTips;
    List<KsVideo> ksVideos;
    Task task;
    CarveUp carveUp;
    Version version;

    // Not in the seed: sign-in tokens (token -> userId), the SMS codes sent (phone -> code), comment likes, reported devices.
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Set<String> commentLikes = new HashSet<>();
    final Set<String> devices = new HashSet<>();
    private int seq = 1000;

    static Store load() {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/server/seed.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Store.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    int nextId() {
        return ++seq;
    }

    User userByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    // A user by userId or by auid (their collectId as an author).
    User user(long id) {
        return users.stream().filter(u -> u.userId == id || u.auid == id).findFirst().orElse(null);
    }

    User byPhone(String phone) {
        return users.stream().filter(u -> u.phoneNumber.equals(phone)).findFirst().orElse(null);
    }

    User newUser(String phone) {
        User u = new User();
        int n = nextId();
        u.userId = 100000 + n;
        u.auid = 200000 + n;
        u.id = String.valueOf(u.userId);
        u.phoneNumber = phone;
        u.nickName = "用户" + phone.substring(Math.max(0, phone.length() - 4));
        u.userPhoto = "/media/avatar_default.png";
        users.add(u);
        return u;
    }

    String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.userId);
        return token;
    }

    // The account and everything it made or did: tokens, likes, follows (both ways), messages, videos, comments and replies.
    void remove(User u) {
        users.remove(u);
        tokens.values().removeIf(id -> id == u.userId);
        new ArrayList<>(likes).stream().filter(l -> l.userId == u.userId).forEach(l -> unlike(l));
        follows.removeIf(f -> f.userId == u.userId || f.collectType == 3 && f.collectId == u.auid);
        interacts.removeIf(i -> i.userId == u.userId);
        videos.stream().filter(v -> owns(u, v)).toList().forEach(this::removeVideo);
        comments.removeIf(c -> c.collectId == u.auid);
        comments.forEach(c -> c.replies.removeIf(r -> r.collectId == u.auid));
    }

    Video video(int id) {
        return videos.stream().filter(v -> v.videoId == id).findFirst().orElseThrow(() -> new Fail(-3, "视频不存在"));
    }

    boolean owns(User u, Video v) {
        return v.collectType == 3 && v.collectId == u.auid;
    }

    void removeVideo(Video v) {
        videos.remove(v);
        likes.removeIf(l -> l.videoId == v.videoId);
        comments.removeIf(c -> c.videoId == v.videoId);
        collections.forEach(c -> c.videoIds.remove((Integer) v.videoId));
    }

    // Newest first.
    List<Video> videos(Predicate<Video> p) {
        return videos.stream().filter(p).sorted(Comparator.comparingInt(v -> -v.videoId)).toList();
    }

    List<Video> channel(int channelId) {
        return videos(v -> v.checkStatus == 1 && v.channelId == channelId);
    }

    // A user's own videos, whatever their status: pinned ones first.
    List<Video> own(User u) {
        return videos.stream().filter(v -> owns(u, v))
            .sorted(Comparator.comparingLong((Video v) -> -v.pinned).thenComparingInt(v -> -v.videoId)).toList();
    }

    // The published videos of an author (collectType 3) or of a collection.
    List<Video> ofCollect(long collectId, int collectType) {
        Collection c = collectType == 3 ? null : collection(collectId, collectType);
        return videos(v -> v.checkStatus == 1 && (collectType == 3 ? v.collectType == 3 && v.collectId == collectId
            : c != null && c.videoIds.contains(v.videoId)));
    }

    Collection collection(long collectId, int collectType) {
        return collections.stream().filter(c -> c.collectId == collectId && c.collectType == collectType).findFirst().orElse(null);
    }

    // Name and avatar of a followable collect (a user is collectType 3 with collectId = auid); null when there is none.
    String[] collect(long collectId, int collectType) {
        if (collectType == 3) {
            User u = user(collectId);
            return u == null || u.auid != collectId ? null : new String[]{u.nickName, u.userPhoto};
        }
        Collection c = collection(collectId, collectType);
        return c == null ? null : new String[]{c.collectName, c.collectAvatar};
    }

    String name(long auid) {
        String[] c = collect(auid, 3);
        return c == null ? "" : c[0];
    }

    // Most recent like first.
    List<Video> likedBy(User u) {
        List<Video> out = new ArrayList<>();
        for (int i = likes.size() - 1; i >= 0; i--) {
            Like l = likes.get(i);
            if (l.userId == u.userId) {
                videos.stream().filter(v -> v.videoId == l.videoId).findFirst().ifPresent(out::add);
            }
        }
        return out;
    }

    boolean liked(User u, int videoId) {
        return u != null && likes.stream().anyMatch(l -> l.userId == u.userId && l.videoId == videoId);
    }

    void like(User u, Video v) {
        Like l = new Like();
        l.userId = u.userId;
        l.videoId = v.videoId;
        likes.add(l);
        v.likeNumber++;
    }

    void unlike(Like l) {
        likes.remove(l);
        videos.stream().filter(v -> v.videoId == l.videoId).forEach(v -> v.likeNumber = Math.max(0, v.likeNumber - 1));
    }

    boolean follows(User u, long collectId, int collectType) {
        return u != null && follows.stream().anyMatch(f -> f.userId == u.userId && f.collectId == collectId && f.collectType == collectType);
    }

    List<Follow> fansOf(User u) {
        return follows.stream().filter(f -> f.collectType == 3 && f.collectId == u.auid).toList();
    }

    List<Comment> commentsOf(int videoId) {
        return comments.stream().filter(c -> c.videoId == videoId).sorted(Comparator.comparingInt(c -> -c.postId)).toList();
    }

    Comment comment(int postId) {
        return comments.stream().filter(c -> c.postId == postId).findFirst().orElseThrow(() -> new Fail(-3, "评论不存在"));
    }

    // A comment or a reply.
    Post post(int postId) {
        return comments.stream().flatMap(c -> Stream.concat(Stream.of(c), c.replies.stream())).filter(p -> p.postId == postId)
            .findFirst().orElseThrow(() -> new Fail(-3, "评论不存在"));
    }

    // A new message in the interact list of the user whose auid this is (not when people act on their own things).
    void notify(long auid, User actor, String text) {
        User to = user(auid);
        if (to != null && to.auid == auid && to != actor) {
            Interact i = new Interact();
            i.pushId = nextId();
            i.userId = to.userId;
            i.content = actor.nickName + " " + text;
            interacts.add(i);
        }
    }

    List<Interact> interactsOf(User u) {
        return interacts.stream().filter(i -> i.userId == u.userId).sorted(Comparator.comparingInt(i -> -i.pushId)).toList();
    }
}
