// Stand-in for the app's API server: every action ApiClient sends, worked out from what the phones
// sent before and kept in memory (devices, tracks, groups, map notes, pairing with known accounts).
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Json.obj;

class Api {
    static class Fail extends RuntimeException {
        Fail(String status) {
            super(status, null, false, false);
        }
    }

    static class Account {
        String name, email;
    }

    static class Point {
        long id, ts;
        double lat, lon, alt = Double.NaN;
    }

    static class Device {
        String uid, username = "", token, battery = "";
        double lat, lon, speed, bearing, retentionHours = 24;
        long ts = -1;
        boolean hidden, tracking = true;
        Account account;
        final List<Point> track = new ArrayList<>();
    }

    static class Group {
        int id;
        String name, invite;
        boolean open;
        Device owner;
        final Set<Device> members = new LinkedHashSet<>();
    }

    static class Note {
        int id;
        Device owner;
        Group group;
        String type, title, text;
        double lat, lon;
        long expiresAt;
    }

    private static final Pattern BATTERY = Pattern.compile("\"battery_level\"\\s*:\\s*\"?([0-9.]+)");

    private final Map<String, Account> accountsByCode = new HashMap<>();
    private final Map<String, Device> devices = new TreeMap<>();
    private final Map<Integer, Group> groups = new TreeMap<>();
    private final Map<Integer, Note> notes = new TreeMap<>();
    private final Random random = new Random();
    private int nextGroup = 1, nextNote = 1;
    volatile StubServer.PushSender pushSender;

    Api() {
        InputStream in = Api.class.getResourceAsStream("/stubserver/accounts.txt");
        if (in == null) throw new IllegalStateException("stubserver/accounts.txt is not on the class path");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split(";");
                if (line.startsWith("#") || f.length < 3) continue;
                Account account = new Account();
                account.name = f[0].trim();
                account.email = f[1].trim();
                for (String code : f[2].split(","))
                    accountsByCode.put(code.trim(), account);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void clear() {
        devices.clear();
        groups.clear();
        notes.clear();
    }

    synchronized String token(String uniqueId) {
        Device d = devices.get(uniqueId);
        return d == null ? null : d.token;
    }

    synchronized Map<String, Object> handle(Map<String, String> p) {
        Map<String, Object> out = obj("status", "OK");
        try {
            String action = p.getOrDefault("action", "");
            String uid = need(p, "unique_id");
            if (action.equals("getTrack")) {
                getTrack(device(need(p, "requester")), devices.get(uid), p, out);
                return out;
            }
            Device me = device(uid);
            long now = System.currentTimeMillis();
            switch (action) {
                case "addLocation": addLocation(me, p, now); break;
                case "getLocations": getLocations(me, (int) num(p, "group_id"), out, now); break;
                case "groupsList": {
                    List<Object> list = new ArrayList<>();
                    for (Group g : groups.values())
                        if (g.members.contains(me)) {
                            Map<String, Object> m = obj("group_id", g.id, "name", g.name,
                                    "open", g.open ? 1 : 0, "owner", g.owner == me ? 1 : 0);
                            if (g.owner == me || g.open) m.put("invite", g.invite);
                            list.add(m);
                        }
                    out.put("groups", list);
                    break;
                }
                case "groupCreate": {
                    Group g = new Group();
                    g.id = nextGroup++;
                    g.name = p.getOrDefault("name", "");
                    g.open = "1".equals(p.get("anyoneCanInvite"));
                    g.invite = Long.toHexString(random.nextLong() & 0xffffffffffL);
                    g.owner = me;
                    g.members.add(me);
                    groups.put(g.id, g);
                    out.put("group_data", obj("id", g.id));
                    break;
                }
                case "groupGet": {
                    Group g = group(p);
                    boolean member = g.members.contains(me);
                    if (!member && !g.invite.equals(p.get("invite")))
                        throw new Fail(p.containsKey("invite") ? "BAD_INVITE" : "NOT_MEMBER");
                    out.put("group_data", obj("id", g.id, "name", g.name,
                            "owner", g.owner == me ? 1 : 0, "open", g.open ? 1 : 0));
                    out.put("member", member);
                    break;
                }
                case "groupSave": {
                    Group g = group(p);
                    if (g.owner != me) throw new Fail("NOT_OWNER");
                    g.name = p.getOrDefault("name", g.name);
                    g.open = "1".equals(p.get("anyoneCanInvite"));
                    out.put("group_data", obj("id", g.id));
                    break;
                }
                case "groupJoin": {
                    Group g = group(p);
                    if (!g.members.contains(me) && !g.invite.equals(p.get("invite"))) throw new Fail("BAD_INVITE");
                    g.members.add(me);
                    break;
                }
                case "groupLeave": {
                    Group g = member(me, (int) num(p, "group_id"));
                    g.members.remove(me);
                    if (g.members.isEmpty()) {
                        groups.remove(g.id);
                        notes.values().removeIf(n -> n.group == g);
                    } else if (g.owner == me) {
                        g.owner = g.members.iterator().next();
                    }
                    break;
                }
                case "saveMapNote": {
                    Note n = new Note();
                    n.type = p.getOrDefault("type", "");
                    if (!n.type.equals("note") && !n.type.equals("checkpoint")) throw new Fail("BAD_TYPE");
                    int groupId = (int) num(p, "group_id");
                    n.group = groupId == 0 ? null : member(me, groupId);
                    n.owner = me;
                    n.title = p.getOrDefault("title", "");
                    n.text = p.getOrDefault("text", "");
                    n.lat = num(p, "latitude");
                    n.lon = num(p, "longtitude");
                    long expires = (long) num(p, "expires");
                    n.expiresAt = expires > 0 ? now + expires * 1000 : 0;
                    n.id = nextNote++;
                    notes.put(n.id, n);
                    break;
                }
                case "deleteMapNote": {
                    dropExpiredNotes(now);
                    Note n = notes.get((int) num(p, "id"));
                    if (n == null) throw new Fail("UNKNOWN_NOTE");
                    if (n.owner != me) throw new Fail("NOT_OWNER");
                    notes.remove(n.id);
                    break;
                }
                case "clearTrack": me.track.clear(); break;
                case "exportTrack": exportTrack(me, p, out, now); break;
                case "setRetention":
                    me.retentionHours = num(p, "retention_hours");
                    prune(me, now);
                    break;
                case "setTracking": me.tracking = "1".equals(need(p, "enabled")); break;
                case "GCMRegister": me.token = need(p, "token"); break;
                case "testPush": out.put("push", testPush(me, need(p, "token"))); break;
                case "pairDevice": {
                    Account a = accountsByCode.get(need(p, "code").trim());
                    if (a == null) throw new Fail("UNKNOWN_CODE");
                    me.account = a;
                    out.put("account", obj("name", a.name, "email", a.email));
                    break;
                }
                case "getPairing":
                    if (me.account != null) out.put("account", obj("name", me.account.name, "email", me.account.email));
                    break;
                case "unpairDevice": me.account = null; break;
                default: throw new Fail("UNKNOWN_ACTION");
            }
        } catch (Fail f) {
            out.clear();
            out.put("status", f.getMessage());
        }
        return out;
    }

    private void addLocation(Device me, Map<String, String> p, long now) {
        Point pt = new Point();
        pt.ts = (long) num(p, "ts");
        if (pt.ts <= 0) pt.ts = now;
        pt.lat = num(p, "latitude");
        pt.lon = p.containsKey("longitude") ? num(p, "longitude") : num(p, "longtitude");
        if (p.containsKey("altitude")) pt.alt = num(p, "altitude");
        pt.id = p.containsKey("id") ? (long) num(p, "id") : -1;
        if (p.containsKey("retention_hours")) me.retentionHours = num(p, "retention_hours");
        me.username = p.getOrDefault("username", me.username);
        me.hidden = "1".equals(p.get("location_hidden"));
        if (me.track.stream().noneMatch(q -> q.id == pt.id && q.ts == pt.ts)) {
            me.track.add(pt);
            me.track.sort((a, b) -> Long.compare(a.ts, b.ts));
        }
        if (pt.ts >= me.ts) {
            me.ts = pt.ts;
            me.lat = pt.lat;
            me.lon = pt.lon;
            me.speed = p.containsKey("speed") ? num(p, "speed") : 0;
            me.bearing = p.containsKey("bearing") ? num(p, "bearing") : 0;
            Matcher m = BATTERY.matcher(p.getOrDefault("extra", ""));
            me.battery = m.find() ? Math.round(Double.parseDouble(m.group(1)) * 100) + "%" : "";
        }
        prune(me, now);
    }

    private void getLocations(Device me, int groupId, Map<String, Object> out, long now) {
        checkGroup(me, groupId);
        List<Object> users = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        for (Device d : devices.values()) {
            if (d.ts < 0 || !visible(me, d, groupId)) continue;
            Map<String, Object> m = obj("username", d.username, "latitude", d.lat, "longtitude", d.lon,
                    "unique_id", d.uid, "updated_at", format.format(new Date(d.ts)), "speed", d.speed,
                    "lu_time", lastSeen(d, now), "bearing", d.bearing);
            if (!d.battery.isEmpty()) m.put("battery_level", d.battery);
            users.add(m);
        }
        dropExpiredNotes(now);
        List<Object> list = new ArrayList<>();
        for (Note n : notes.values())
            if (n.group == null || n.group.members.contains(me))
                list.add(obj("id", n.id, "username", n.owner.username.isEmpty() ? n.owner.uid : n.owner.username,
                        "latitude", n.lat, "longtitude", n.lon, "title", n.title, "text", n.text,
                        "group", n.group == null ? "" : n.group.name, "type", n.type,
                        "deletable", n.owner == me ? 1 : 0));
        out.put("user_data", users);
        out.put("map_note_data", list);
    }

    private void getTrack(Device me, Device whose, Map<String, String> p, Map<String, Object> out) {
        int groupId = (int) num(p, "group_id");
        checkGroup(me, groupId);
        if (whose == null || !visible(me, whose, groupId)) throw new Fail("NOT_VISIBLE");
        prune(whose, System.currentTimeMillis());
        List<Object> list = new ArrayList<>();
        for (Point pt : whose.track)
            list.add(obj("latitude", pt.lat, "longtitude", pt.lon));
        out.put("track_data", list);
    }

    private void exportTrack(Device me, Map<String, String> p, Map<String, Object> out, long now) {
        int format = (int) num(p, "format");
        if (format != 0 && format != 1) throw new Fail("BAD_FORMAT");
        long from = now - (long) (num(p, "hours") * 3600000);
        prune(me, now);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String name = xml(me.username.isEmpty() ? me.uid : me.username);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (format == 0)
            sb.append("<gpx version=\"1.1\" creator=\"stubserver\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>")
                    .append(name).append("</name><trkseg>\n");
        else
            sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document><Placemark><name>")
                    .append(name).append("</name><LineString><coordinates>\n");
        for (Point pt : me.track) {
            if (pt.ts < from) continue;
            if (format == 0) {
                sb.append("<trkpt lat=\"").append(pt.lat).append("\" lon=\"").append(pt.lon).append("\">");
                if (!Double.isNaN(pt.alt)) sb.append("<ele>").append(pt.alt).append("</ele>");
                sb.append("<time>").append(iso.format(new Date(pt.ts))).append("</time></trkpt>\n");
            } else {
                sb.append(pt.lon).append(',').append(pt.lat);
                if (!Double.isNaN(pt.alt)) sb.append(',').append(pt.alt);
                sb.append('\n');
            }
        }
        sb.append(format == 0 ? "</trkseg></trk>\n</gpx>\n"
                : "</coordinates></LineString></Placemark></Document>\n</kml>\n");
        out.put("extension", format == 0 ? "gpx" : "kml");
        out.put("data", sb.toString());
    }

    private String testPush(Device me, String token) {
        StubServer.PushSender sender = pushSender;
        if (sender == null) return "disabled";
        if (!token.equals(me.token)) return "token not registered";
        try {
            sender.send(token, Map.of("message", "Test push from the server", "test", "1"));
            return "sent";
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    private boolean visible(Device me, Device d, int groupId) {
        boolean mine = d == me || (me.account != null && me.account == d.account);
        if (d.hidden && !mine) return false;
        if (groupId == 0) return mine;
        if (groupId > 0) return groups.get(groupId).members.contains(d);
        return mine || groups.values().stream().anyMatch(g -> g.members.contains(me) && g.members.contains(d));
    }

    private void checkGroup(Device me, int groupId) {
        if (groupId > 0) member(me, groupId);
        else if (groupId < -1) throw new Fail("BAD_GROUP");
    }

    private String lastSeen(Device d, long now) {
        long min = Math.max(0, now - d.ts) / 60000;
        String text = min < 1 ? "just now" : min < 60 ? min + " min ago"
                : min < 1440 ? min / 60 + " h ago" : min / 1440 + " days ago";
        return d.tracking ? text : text + ", tracking off";
    }

    private void prune(Device d, long now) {
        if (d.retentionHours > 0)
            d.track.removeIf(pt -> pt.ts < now - (long) (d.retentionHours * 3600000));
    }

    private void dropExpiredNotes(long now) {
        notes.values().removeIf(n -> n.expiresAt > 0 && n.expiresAt <= now);
    }

    private Device device(String uid) {
        return devices.computeIfAbsent(uid, k -> {
            Device d = new Device();
            d.uid = k;
            return d;
        });
    }

    private Group group(Map<String, String> p) {
        Group g = groups.get((int) num(p, "group_id"));
        if (g == null) throw new Fail("UNKNOWN_GROUP");
        return g;
    }

    private Group member(Device me, int groupId) {
        Group g = groups.get(groupId);
        if (g == null) throw new Fail("UNKNOWN_GROUP");
        if (!g.members.contains(me)) throw new Fail("NOT_MEMBER");
        return g;
    }

    private static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isEmpty()) throw new Fail("MISSING_" + key.toUpperCase(Locale.ROOT));
        return value;
    }

    private static double num(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(need(p, key));
        } catch (NumberFormatException e) {
            throw new Fail("BAD_" + key.toUpperCase(Locale.ROOT));
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
