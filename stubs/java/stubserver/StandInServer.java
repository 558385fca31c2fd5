/*
 * Stand-in for the app's server, for running and testing the app on this machine.
 *
 * It answers the protocol written down in shared/API.md (derived from APIconnector and the app's
 * readers) from in-memory state: accounts, channels, dockets, images and subscriptions, loaded
 * from a seed file on start (stubs/seed.json relative to the working directory, or the system
 * property "stub.seed", or the second command-line argument). Nothing is written back to disk.
 * It listens on 127.0.0.1 only. Usage: java -cp <org.json jar>:<classes> stubserver.StandInServer PORT [SEED]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the app's JSON protocol over HTTP from in-memory maps of users, channels, dockets and
 * images. Each exchange is handled in the same way: the body is read, then logged and routed while
 * holding the instance lock, so handlers never run concurrently. Any exception becomes a 500 JSON
 * reply. The first path segment picks the handler, and the remaining segments become a
 * de-duplicated ID list. Most endpoints need a Basic header whose userID and password match a
 * stored user; otherwise they return a "login failed" body with status 200. The seed is read in a
 * fixed order (images, channels, users, dockets) so that each part can check its references
 * against the parts already loaded.
 */
public class StandInServer {

    // ---------------------------------------------------------------- state

    static final class User {
        String id, email, password, handle, displayName, description, picImage;
        long ts, picTs;
        final Set<String> subUsers = new LinkedHashSet<>(), subChannels = new LinkedHashSet<>(),
                localChannels = new LinkedHashSet<>();
    }

    static final class Channel {
        String id, kind, ownerId, handle, displayName, description, picImage; // kind: personal, public, local
        long ts, picTs;
    }

    static final class Docket {
        String id, ownerId, title, type, channelId; // type: broadcast or channel
        long ts;
        List<Node> nodes = new ArrayList<>();
    }

    static final class Node {
        String id, type, content, imageId; // type text (content) or img (imageId)
        long ts;
        Node(String id, String type, String content, String imageId, long ts) {
            this.id = id; this.type = type; this.content = content; this.imageId = imageId; this.ts = ts;
        }
    }

    static final class Image {
        String id, format;
        byte[] data;
        int width, height;
        long ts;
    }

    private record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, JSONObject o) {
            return new Reply(status, "application/json;charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
        static Reply json(JSONObject o) { return json(200, o); }
    }

    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Docket> dockets = new LinkedHashMap<>();
    private final Map<String, Image> images = new LinkedHashMap<>();
    private final Set<String> nodeAndImageIds = new HashSet<>(); // every node or image ID ever handed out
    private final AtomicInteger requests = new AtomicInteger();
    private final List<String> requestLog = new ArrayList<>();
    private final HttpServer http;

    // ---------------------------------------------------------------- lifecycle

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        StandInServer s = start(port, args.length > 1 ? Paths.get(args[1]) : defaultSeed());
        System.out.println("StandInServer listening on http://127.0.0.1:" + s.port() + "/ with "
                + s.users.size() + " users, " + s.channels.size() + " channels, " + s.dockets.size() + " dockets");
    }

    static Path defaultSeed() { return Paths.get(System.getProperty("stub.seed", "stubs/seed.json")); }

    /** Starts on 127.0.0.1:port (0 = any free port) with the default seed. */
    public static StandInServer start(int port) { return start(port, defaultSeed()); }

    public static StandInServer start(int port, Path seed) {
        try {
            StandInServer s = new StandInServer(port, seed);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StandInServer(int port, Path seed) throws IOException {
        loadSeed(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Number of HTTP requests received so far (any path, any outcome). */
    public int requestCount() { return requests.get(); }

    /** "METHOD /path" of every request received so far, in order. */
    public synchronized List<String> requestLog() { return new ArrayList<>(requestLog); }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                requestLog.add(ex.getRequestMethod() + " " + path);
                r = route(path, body, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) { // Exception, not RuntimeException: Android's JSONException is checked
            r = Reply.json(500, new JSONObject().put("status", "server error").put("message", e.toString()));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.contentType());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- routing

    private Reply route(String path, byte[] rawBody, String auth) {
        String p = path.replaceFirst("^/+", "");
        int slash = p.indexOf('/');
        String head = slash < 0 ? p : p.substring(0, slash);
        // Lenient: the rest is a list of IDs joined by commas and/or slashes, trailing ones allowed.
        List<String> ids = Arrays.stream((slash < 0 ? "" : p.substring(slash + 1)).split("[,/\\s]+"))
                .filter(s -> !s.isEmpty()).distinct().collect(Collectors.toList());
        String first = ids.isEmpty() ? "" : ids.get(0);
        JSONObject in = parseBody(rawBody);
        switch (head) {
            case "testlogin": return Reply.json(testLogin(auth));
            case "new_user2":
                if (ids.isEmpty()) return Reply.json(newUser(in));
                if (first.equals("athandle")) return Reply.json(setAtHandle(authUser(auth), in));
                break;
            case "change_password": return Reply.json(changePassword(auth, in));
            case "imgs":
                if (first.equals("publish") || first.equals("publish_profile")) {
                    User me = authUser(auth);
                    if (me == null) return Reply.json(loginFailed());
                    return Reply.json(first.equals("publish") ? uploadNodeImage(me, rawBody) : uploadProfilePic(me, rawBody));
                }
                return serveImage(authUser(auth), first);
            case "users": case "channels": case "search": case "get_subscriptions": case "subscriptions":
            case "user_feeds": case "channel_feeds": case "full_dockets": case "publish": case "modify":
            case "delete": case "modify_user": {
                User me = authUser(auth);
                if (me == null) return Reply.json(loginFailed());
                switch (head) {
                    case "users": return Reply.json(users(ids));
                    case "channels": return Reply.json(channels(me, ids));
                    case "search": return Reply.json(search(me, in));
                    case "get_subscriptions":
                        if (first.equals("broadcast")) return Reply.json(broadcastSubscriptions(me));
                        if (first.equals("channels")) return Reply.json(channelSubscriptions(me));
                        break;
                    case "subscriptions": return Reply.json(subscribe(me, in));
                    case "user_feeds": return Reply.json(userFeeds(ids));
                    case "channel_feeds": return Reply.json(channelFeeds(me, ids));
                    case "full_dockets": return Reply.json(fullDockets(me, ids));
                    case "publish": return Reply.json(publish(me, in));
                    case "modify": return Reply.json(modify(me, in));
                    case "delete": return Reply.json(delete(me, first));
                    case "modify_user": return Reply.json(modifyUser(me, in));
                }
                break;
            }
        }
        return Reply.json(404, new JSONObject().put("status", "unknown endpoint").put("path", path));
    }

    private static JSONObject parseBody(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // ---------------------------------------------------------------- auth and accounts

    /** [ID, password] from a Basic header, or null. */
    private static String[] credentials(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            return colon < 0 ? null : new String[] {s.substring(0, colon), s.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The user whose stored userID and password are in the header, or null. */
    private User authUser(String auth) {
        String[] c = credentials(auth);
        User u = c == null ? null : users.get(c[0]);
        return u != null && u.password.equals(c[1]) ? u : null;
    }

    private static JSONObject loginFailed() { return new JSONObject().put("loginStatus", "login failed"); }

    private JSONObject testLogin(String auth) {
        String[] c = credentials(auth);
        if (c != null) {
            for (User u : users.values()) {
                if ((u.id.equals(c[0]) || u.email.equalsIgnoreCase(c[0])) && u.password.equals(c[1]))
                    return new JSONObject().put("status", "login success").put("userID", u.id);
            }
        }
        return new JSONObject().put("status", "login failed");
    }

    static boolean validEmail(String e) {
        int at = e.indexOf('@');
        return at > 0 && e.indexOf('@', at + 1) < 0 && e.indexOf('.', at + 2) > 0 && !e.endsWith(".")
                && e.chars().noneMatch(Character::isWhitespace);
    }

    /** Why this @handle can't be used by user self (null = new account), or null if it can. */
    private String handleProblem(String h, User self) {
        if (!h.matches("[A-Za-z0-9_]{1,16}"))
            return "An @handle is 1 to 16 letters, digits or underscores.";
        boolean taken = users.values().stream().anyMatch(u -> u != self && h.equalsIgnoreCase(u.handle))
                || channels.values().stream().anyMatch(c -> h.equalsIgnoreCase(c.handle));
        return taken ? "The @handle @" + h + " is already taken." : null;
    }

    private static String stripAt(String h) { return h.trim().startsWith("@") ? h.trim().substring(1) : h.trim(); }

    private JSONObject newUser(JSONObject in) {
        String email = in.optString("emailAddress", "").trim();
        String password = in.optString("desiredPassword", "");
        String handle = stripAt(in.optString("atHandle", ""));
        JSONObject failures = new JSONObject();
        if (!validEmail(email)) failures.put("emailAddress", "Enter a valid email address.");
        else if (users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email)))
            failures.put("emailAddress", "An account with this email address already exists.");
        if (password.length() < 8) failures.put("password", "Passwords must be at least 8 characters long.");
        if (!"true".equals(in.optString("acceptsConditions")))
            failures.put("acceptsConditions", "You must agree to the Terms of Service and the Privacy Policy.");
        if (failures.length() > 0) return new JSONObject().put("profileCount", "0").put("failureMessages", failures);

        String handleProblem = handleProblem(handle, null);
        User u = new User();
        u.id = newId(6, users::containsKey);
        u.email = email;
        u.password = password;
        u.handle = handleProblem == null ? handle : null;
        u.displayName = u.handle != null ? u.handle : u.id;
        u.description = "";
        u.ts = now();
        users.put(u.id, u);
        // Design: every account has its personal channel; the stand-in has no location, so every
        // local channel counts as local for a new account.
        Channel c = new Channel();
        c.id = newId(10, channels::containsKey);
        c.kind = "personal";
        c.ownerId = u.id;
        c.displayName = "Personal dokkits";
        c.description = "Personal channel";
        c.ts = u.ts;
        channels.put(c.id, c);
        channels.values().stream().filter(ch -> ch.kind.equals("local")).forEach(ch -> u.localChannels.add(ch.id));

        JSONObject out = new JSONObject().put("profileCount", "1").put("userProfiles", new JSONArray().put(userProfile(u)));
        if (handleProblem != null)
            out.put("failureMessages", new JSONObject().put("atHandle", handleProblem).put("badAtHandle", handle));
        return out;
    }

    private JSONObject setAtHandle(User me, JSONObject in) {
        if (me == null) return new JSONObject().put("profileCount", "0");
        String handle = stripAt(in.optString("atHandle", ""));
        String problem = handleProblem(handle, me);
        if (problem != null)
            return new JSONObject().put("profileCount", "1")
                    .put("failureMessages", new JSONObject().put("atHandle", problem).put("badAtHandle", handle));
        me.handle = handle;
        me.ts = later(me.ts);
        return new JSONObject().put("profileCount", "1").put("userProfiles", new JSONArray().put(userProfile(me)));
    }

    private JSONObject changePassword(String auth, JSONObject in) {
        String[] c = credentials(auth);
        User u = c == null ? null : users.get(c[0]);
        String newPassword = in.optString("newPassword", "");
        JSONArray messages = new JSONArray();
        if (u == null || !u.password.equals(c[1])) messages.put("The current password is incorrect.");
        if (newPassword.length() < 8) messages.put("The new password must be at least 8 characters long.");
        if (messages.length() > 0) return new JSONObject().put("passwordStatus", "fail").put("passwordMessage", messages);
        u.password = newPassword;
        return new JSONObject().put("passwordStatus", "success");
    }

    private JSONObject modifyUser(User me, JSONObject in) {
        JSONObject mods = in.optJSONObject("metaDataMods");
        boolean changed = false;
        if (mods != null) { // values outside the app's own limits are ignored
            String name = mods.optString("displayName", null);
            if (name != null && name.length() >= 1 && name.length() <= 30) { me.displayName = name; changed = true; }
            String description = mods.optString("description", null);
            if (description != null && description.length() <= 500) { me.description = description; changed = true; }
        }
        if (changed) me.ts = later(me.ts);
        return new JSONObject().put("userProfiles", new JSONArray().put(userProfile(me))).put("profileCount", 1);
    }

    // ---------------------------------------------------------------- profiles and search

    private JSONObject userProfile(User u) {
        JSONObject o = new JSONObject().put("userID", u.id).put("displayName", u.displayName)
                .put("description", u.description).put("timeStamp", str(u.ts));
        if (u.handle != null) o.put("atHandle", u.handle);
        if (u.picImage != null) o.put("profilePic", pic("userID", u.id, u.picImage, u.picTs));
        return o;
    }

    private JSONObject channelProfile(Channel c) {
        JSONObject o = new JSONObject().put("channelID", c.id).put("displayName", c.displayName)
                .put("description", c.description).put("timeStamp", str(c.ts));
        if (c.handle != null) o.put("atHandle", c.handle);
        if (c.picImage != null) o.put("profilePic", pic("channelID", c.id, c.picImage, c.picTs));
        return o;
    }

    private JSONObject pic(String key, String id, String imageId, long ts) {
        Image im = images.get(imageId);
        return new JSONObject().put(key, id).put("timeStamp", str(ts)).put("height", im.height)
                .put("width", im.width).put("format", im.format).put("URL", imageUrl(imageId));
    }

    /** Personal channels are private to their owner; public and local ones are readable by all. */
    private static boolean canRead(User me, Channel c) { return !c.kind.equals("personal") || me.id.equals(c.ownerId); }

    private JSONObject users(List<String> ids) {
        JSONArray list = new JSONArray();
        ids.stream().map(users::get).filter(u -> u != null).forEach(u -> list.put(userProfile(u)));
        return new JSONObject().put("userProfiles", list).put("profileCount", list.length());
    }

    private JSONObject channels(User me, List<String> ids) {
        JSONArray list = new JSONArray();
        ids.stream().map(channels::get).filter(c -> c != null && canRead(me, c)).forEach(c -> list.put(channelProfile(c)));
        return new JSONObject().put("channelProfiles", list).put("profileCount", list.length());
    }

    private JSONObject search(User me, JSONObject in) {
        String q = stripAt(in.optString("searchQuery", "")).toLowerCase();
        Predicate<String> hit = s -> !q.isEmpty() && s != null && s.toLowerCase().contains(q);
        JSONArray us = new JSONArray(), cs = new JSONArray();
        users.values().stream().filter(u -> hit.test(u.displayName) || hit.test(u.handle) || hit.test(u.id))
                .forEach(u -> us.put(userProfile(u)));
        channels.values().stream().filter(c -> !c.kind.equals("personal"))
                .filter(c -> hit.test(c.displayName) || hit.test(c.handle) || hit.test(c.id))
                .forEach(c -> cs.put(channelProfile(c)));
        return new JSONObject()
                .put("userIDs", new JSONObject().put("userProfiles", us).put("profileCount", us.length()))
                .put("channels", new JSONObject().put("channelProfiles", cs).put("profileCount", cs.length()));
    }

    // ---------------------------------------------------------------- subscriptions

    private JSONObject broadcastSubscriptions(User me) {
        return new JSONObject().put("subscribedUsers", new JSONArray(me.subUsers));
    }

    private List<String> ownedChannels(User me) { // the personal channel first
        return channels.values().stream().filter(c -> me.id.equals(c.ownerId))
                .sorted(Comparator.comparing(c -> !c.kind.equals("personal"))).map(c -> c.id).collect(Collectors.toList());
    }

    private JSONObject channelSubscriptions(User me) {
        return new JSONObject().put("localChannels", new JSONArray(me.localChannels))
                .put("subscribedChannels", new JSONArray(me.subChannels))
                .put("ownedChannels", new JSONArray(ownedChannels(me)));
    }

    private String channelStatus(User me, String id) {
        Channel c = channels.get(id);
        if (c != null && me.id.equals(c.ownerId)) return "owner";
        return me.subChannels.contains(id) ? "subscriber" : me.localChannels.contains(id) ? "local" : "unaffiliated";
    }

    private JSONObject subscribe(User me, JSONObject in) {
        String type = in.optString("subscriptionType", ""), id = in.optString("subscriptionID", "");
        String wanted = in.optString("requestedSubscription", "");
        boolean subscribe = wanted.equals("subscriber");
        JSONObject out = new JSONObject().put("subscriptionType", type).put("subscriptionID", id);
        String problem = null;
        if (!subscribe && !wanted.equals("unaffiliated")) problem = "requestedSubscription must be subscriber or unaffiliated";
        else if (type.equals("broadcast")) {
            if (!users.containsKey(id) || id.equals(me.id)) problem = "no other user with this ID";
            else if (subscribe) me.subUsers.add(id);
            else me.subUsers.remove(id);
        } else if (type.equals("channel")) {
            Channel c = channels.get(id);
            if (c == null || !canRead(me, c)) problem = "no such channel";
            else if (me.id.equals(c.ownerId)) problem = "you own this channel";
            else if (subscribe) me.subChannels.add(id);
            else { me.subChannels.remove(id); me.localChannels.remove(id); }
        } else problem = "subscriptionType must be broadcast or channel";
        if (problem != null) {
            String current = type.equals("channel") ? channelStatus(me, id) : me.subUsers.contains(id) ? "subscriber" : "unaffiliated";
            return out.put("requestStatus", "fail").put("subscriptionStatus", current).put("message", problem);
        }
        return out.put("requestStatus", "success").put("subscriptionStatus", wanted);
    }

    // ---------------------------------------------------------------- dockets

    private JSONObject feed(Predicate<Docket> which) {
        List<Docket> list = dockets.values().stream().filter(which)
                .sorted(Comparator.comparingLong((Docket d) -> d.ts).reversed()).collect(Collectors.toList());
        JSONObject o = new JSONObject().put("docketCount", list.size());
        for (int i = 0; i < list.size(); i++) {
            Docket d = list.get(i);
            o.put(String.valueOf(i), new JSONObject().put("ID", d.id).put("timeStamp", str(d.ts)).put("ownerID", d.ownerId));
        }
        return o;
    }

    private JSONObject userFeeds(List<String> ids) {
        JSONObject out = new JSONObject();
        ids.stream().filter(users::containsKey)
                .forEach(id -> out.put(id, feed(d -> d.type.equals("broadcast") && d.ownerId.equals(id))));
        return out;
    }

    private JSONObject channelFeeds(User me, List<String> ids) {
        JSONObject out = new JSONObject();
        ids.stream().filter(id -> channels.containsKey(id) && canRead(me, channels.get(id)))
                .forEach(id -> out.put(id, feed(d -> id.equals(d.channelId))));
        return out;
    }

    private boolean visible(User me, Docket d) {
        return d.type.equals("broadcast") || canRead(me, channels.get(d.channelId));
    }

    private JSONObject fullDockets(User me, List<String> ids) {
        List<Docket> list = ids.stream().map(dockets::get).filter(d -> d != null && visible(me, d)).collect(Collectors.toList());
        JSONObject out = new JSONObject().put("docketCount", list.size());
        for (int i = 0; i < list.size(); i++) out.put(String.valueOf(i), docketJson(list.get(i)));
        return out;
    }

    private JSONObject docketJson(Docket d) {
        JSONObject nodes = new JSONObject();
        for (int i = 0; i < d.nodes.size(); i++) {
            Node n = d.nodes.get(i);
            JSONObject o = new JSONObject().put("ID", n.id).put("type", n.type).put("timeStamp", str(n.ts));
            if (n.type.equals("text")) o.put("content", n.content);
            else {
                Image im = images.get(n.imageId);
                o.put("URL", imageUrl(im.id)).put("format", im.format).put("height", im.height).put("width", im.width);
            }
            nodes.put(String.valueOf(i), o);
        }
        JSONObject o = new JSONObject().put("ID", d.id).put("ownerID", d.ownerId).put("title", d.title)
                .put("timeStamp", str(d.ts)).put("type", d.type).put("nodeCount", d.nodes.size()).put("nodes", nodes);
        if (d.channelId != null) o.put("channelID", d.channelId);
        return o;
    }

    private static JSONObject refusal(String status, String message) {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static String titleProblem(String title) {
        return title.length() >= 1 && title.length() <= 250 ? null : "title must be 1 to 250 characters";
    }

    /** Image behind an image ID or an existing image node ID, or null. */
    private String resolveImage(String id) {
        if (id == null) return null;
        if (images.containsKey(id)) return id;
        return dockets.values().stream().flatMap(d -> d.nodes.stream())
                .filter(n -> n.type.equals("img") && n.id.equals(id)).map(n -> n.imageId).findFirst().orElse(null);
    }

    private boolean usedAsNode(String id, List<Node> alsoIn) {
        return alsoIn.stream().anyMatch(n -> n.id.equals(id))
                || dockets.values().stream().flatMap(d -> d.nodes.stream()).anyMatch(n -> n.id.equals(id));
    }

    /**
     * The nodes of a publish/modify body, stamped ts. In a modify (old != null) a node whose ID is
     * one of the docket's own keeps its ID (and, if unchanged, its stamp). An img node names an
     * uploaded image: it takes the image's ID as node ID unless that ID is already a node
     * somewhere, else a fresh one, so node IDs stay unique. Throws IllegalArgumentException.
     */
    private List<Node> readNodes(JSONObject in, Docket old, long ts) {
        JSONObject obj = in.optJSONObject("nodes");
        JSONArray arr = in.optJSONArray("nodes");
        int count = in.optInt("nodeCount", obj != null ? obj.length() : arr != null ? arr.length() : 0);
        List<Node> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject n = obj != null ? obj.optJSONObject(String.valueOf(i)) : arr != null ? arr.optJSONObject(i) : null;
            if (n == null) continue;
            String id = n.optString("ID", null), type = n.optString("type", "");
            Node prev = old == null || id == null ? null
                    : old.nodes.stream().filter(x -> x.id.equals(id) && x.type.equals(type)).findFirst().orElse(null);
            if (prev != null && out.stream().anyMatch(x -> x.id.equals(prev.id))) throw new IllegalArgumentException("node " + id + " given twice");
            if (type.equals("text")) {
                String content = n.optString("content", "");
                out.add(prev != null && prev.content.equals(content) ? prev
                        : new Node(prev != null ? prev.id : newNodeId(), "text", content, null, ts));
            } else if (type.equals("img")) {
                if (prev != null) { out.add(prev); continue; }
                String image = resolveImage(id);
                if (image == null) throw new IllegalArgumentException("unknown image ID " + id);
                String nodeId = id.equals(image) && !usedAsNode(image, out) ? image : newNodeId();
                out.add(new Node(nodeId, "img", null, image, ts));
            } else {
                throw new IllegalArgumentException("node " + i + " has type \"" + type + "\", not text or img");
            }
        }
        return out;
    }

    private JSONObject publish(User me, JSONObject in) {
        String title = in.optString("title", ""), type = in.optString("type", "");
        String problem = titleProblem(title);
        Channel c = null;
        if (problem == null && type.equals("channel")) {
            c = channels.get(in.optString("channelID", ""));
            if (c == null || !(me.id.equals(c.ownerId) || me.subChannels.contains(c.id) || me.localChannels.contains(c.id)))
                problem = "no channel with this ID that you may publish to";
        } else if (problem == null && !type.equals("broadcast")) problem = "type must be broadcast or channel";
        if (problem != null) return refusal("publish failed", problem);
        long ts = now();
        Docket d = new Docket();
        try {
            d.nodes = readNodes(in, null, ts);
        } catch (IllegalArgumentException e) {
            return refusal("publish failed", e.getMessage());
        }
        d.id = newId(8, dockets::containsKey);
        d.ownerId = me.id;
        d.title = title;
        d.type = type;
        d.channelId = c == null ? null : c.id;
        d.ts = ts;
        dockets.put(d.id, d);
        return docketJson(d);
    }

    private JSONObject modify(User me, JSONObject in) {
        Docket d = dockets.get(in.optString("ID", ""));
        String title = in.optString("title", "");
        String problem = d == null ? "no docket with this ID" : !d.ownerId.equals(me.id) ? "not your docket" : titleProblem(title);
        if (problem != null) return refusal("modify failed", problem);
        long ts = later(d.ts); // strictly newer, or the app keeps its cached copy
        try {
            d.nodes = readNodes(in, d, ts);
        } catch (IllegalArgumentException e) {
            return refusal("modify failed", e.getMessage());
        }
        d.title = title;
        d.ts = ts;
        return docketJson(d); // type stays broadcast/channel and the channel stays the docket's own
    }

    private JSONObject delete(User me, String id) {
        Docket d = dockets.get(id);
        JSONObject out = new JSONObject().put("ID", id);
        if (d == null) return out.put("status", "not deleted").put("message", "no docket with this ID");
        if (!d.ownerId.equals(me.id)) return out.put("status", "not deleted").put("message", "not your docket");
        dockets.remove(id);
        return out.put("status", "deleted");
    }

    // ---------------------------------------------------------------- images

    private String imageUrl(String imageId) { return "http://127.0.0.1:" + port() + "/imgs/" + imageId; }

    /** Reads format and size from the image header (PNG, JPEG, GIF, BMP); null if unreadable. */
    private static Image readImage(String id, byte[] data, long ts) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = stream == null ? null : ImageIO.getImageReaders(stream);
            if (readers == null || !readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream);
                Image im = new Image();
                im.id = id;
                im.data = data;
                im.format = reader.getFormatName().toLowerCase();
                im.width = reader.getWidth(0);
                im.height = reader.getHeight(0);
                im.ts = ts;
                return im;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private Image storeUpload(byte[] body) {
        Image im = readImage(newNodeId(), body, now());
        if (im != null) images.put(im.id, im);
        return im;
    }

    private JSONObject uploadNodeImage(User me, byte[] body) {
        Image im = storeUpload(body);
        if (im == null) return refusal("upload failed", "the body is not a PNG, JPEG, GIF or BMP image");
        return new JSONObject().put("ID", im.id).put("timeStamp", str(im.ts)).put("URL", imageUrl(im.id))
                .put("format", im.format).put("height", im.height).put("width", im.width);
    }

    private JSONObject uploadProfilePic(User me, byte[] body) {
        Image im = storeUpload(body);
        if (im == null) return refusal("upload failed", "the body is not a PNG, JPEG, GIF or BMP image");
        me.picImage = im.id;
        me.picTs = later(me.picTs); // the app replaces its cached picture only for a newer stamp
        return pic("userID", me.id, im.id, me.picTs);
    }

    private Reply serveImage(User me, String id) {
        if (me == null) return Reply.json(401, loginFailed());
        String imageId = resolveImage(id);
        if (imageId == null) return Reply.json(404, new JSONObject().put("status", "no image with this ID").put("ID", id));
        Image im = images.get(imageId);
        return new Reply(200, "image/" + im.format, im.data);
    }

    // ---------------------------------------------------------------- helpers

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** A stamp for a change to something stamped old: now, but always strictly greater than old. */
    private static long later(long old) { return Math.max(now(), old + 1); }

    private static String str(long ts) { return String.valueOf(ts); }

    private String newId(int length, Predicate<String> taken) {
        String id;
        do {
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
            id = sb.toString();
        } while (taken.test(id));
        return id;
    }

    /** A fresh ID for a node or an uploaded image (12 alphanumerics, so file-name safe). */
    private String newNodeId() {
        String id = newId(12, nodeAndImageIds::contains);
        nodeAndImageIds.add(id);
        return id;
    }

    // ---------------------------------------------------------------- seed

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("bad seed: " + message);
    }

    private static long stamp(JSONObject o) { return Long.parseLong(o.get("timeStamp").toString()); }

    /** The objects (or strings) of an optional array; plain index loops, as Android's org.json has no iterator. */
    private static List<Object> items(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        List<Object> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.get(i));
        return out;
    }

    private void loadSeed(Path file) throws IOException {
        JSONObject seed = new JSONObject(Files.readString(file));
        Path dir = file.toAbsolutePath().getParent();
        for (Object x : items(seed, "images")) {
            JSONObject o = (JSONObject) x;
            Image im = readImage(o.getString("ID"), Files.readAllBytes(dir.resolve(o.getString("file"))), stamp(o));
            check(im != null, "unreadable image " + o.getString("file"));
            images.put(im.id, im);
            nodeAndImageIds.add(im.id);
        }
        for (Object x : items(seed, "channels")) {
            JSONObject o = (JSONObject) x;
            Channel c = new Channel();
            c.id = o.getString("channelID");
            c.kind = o.getString("kind");
            c.ownerId = o.optString("ownerID", null);
            c.handle = o.optString("atHandle", null);
            c.displayName = o.getString("displayName");
            c.description = o.optString("description", "");
            c.ts = stamp(o);
            c.picImage = o.optString("profilePic", null);
            check(c.id.length() == 10 && List.of("personal", "public", "local").contains(c.kind), "channel " + c.id);
            check(c.picImage == null || images.containsKey(c.picImage), "channel picture " + c.picImage);
            if (c.picImage != null) c.picTs = images.get(c.picImage).ts;
            channels.put(c.id, c);
        }
        for (Object x : items(seed, "users")) {
            JSONObject o = (JSONObject) x;
            User u = new User();
            u.id = o.getString("userID");
            u.email = o.getString("emailAddress");
            u.password = o.getString("password");
            u.handle = o.optString("atHandle", null);
            u.displayName = o.getString("displayName");
            u.description = o.optString("description", "");
            u.ts = stamp(o);
            u.picImage = o.optString("profilePic", null);
            check(u.id.length() == 6 && validEmail(u.email) && u.password.length() >= 8, "user " + u.id);
            check(u.picImage == null || images.containsKey(u.picImage), "user picture " + u.picImage);
            if (u.picImage != null) u.picTs = images.get(u.picImage).ts;
            items(o, "subscribedUsers").forEach(s -> u.subUsers.add((String) s));
            items(o, "subscribedChannels").forEach(s -> u.subChannels.add((String) s));
            items(o, "localChannels").forEach(s -> u.localChannels.add((String) s));
            users.put(u.id, u);
        }
        for (User u : users.values()) {
            check(users.keySet().containsAll(u.subUsers), "subscribedUsers of " + u.id);
            check(channels.keySet().containsAll(u.subChannels) && channels.keySet().containsAll(u.localChannels), "channels of " + u.id);
        }
        for (Object x : items(seed, "dockets")) {
            JSONObject o = (JSONObject) x;
            Docket d = new Docket();
            d.id = o.getString("ID");
            d.ownerId = o.getString("ownerID");
            d.title = o.getString("title");
            d.type = o.getString("type");
            d.channelId = o.optString("channelID", null);
            d.ts = stamp(o);
            check(d.id.length() == 8 && users.containsKey(d.ownerId), "docket " + d.id);
            check(d.type.equals("broadcast") ? d.channelId == null : d.type.equals("channel") && channels.containsKey(d.channelId), "docket type " + d.id);
            for (Object y : items(o, "nodes")) {
                JSONObject n = (JSONObject) y;
                long ts = n.has("timeStamp") ? stamp(n) : d.ts;
                Node node = new Node(n.getString("ID"), n.getString("type"), n.optString("content", null), n.optString("image", null), ts);
                check(node.type.equals("text") ? node.content != null : node.type.equals("img") && images.containsKey(node.imageId), "node " + node.id);
                check(nodeAndImageIds.add(node.id), "duplicate node ID " + node.id);
                d.nodes.add(node);
            }
            dockets.put(d.id, d);
        }
    }
}
