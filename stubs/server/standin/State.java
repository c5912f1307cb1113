// Stand-in for the app's REST server: in-memory accounts, contacts, chats, messages, shares and SIP queues.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

final class State {
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Part {
        String filename, type;
        byte[] data;
    }

    static final class Req {
        String host, fileShareId;
        JsonObject body;
        Part file;
    }

    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static final class Acct {
        long id, lifetime;
        int type, imgVersion;
        String username, password, sip, sippass, firstname = "", lastname = "", email = "", phone = "", ptm = "";
        String presence = "offline";
        byte[] image;
        Date created = new Date(), lastOnline;
        final Map<String, JsonObject> push = new HashMap<>();
    }

    static final class Link {
        long id;
        Acct owner, other;
        String status = "unknown", blocker = "";
        boolean blocked;
        Date created = new Date(), modified = new Date();
    }

    static final class Chat {
        long id;
        Acct owner;
        String alias = "";
        Date created = new Date();
        final List<Acct> members = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    static final class Msg {
        long id;
        Chat chat;
        Acct from;
        String text, pendingId;
        Share share;
        Long quote;
        boolean deleted;
        Date created = new Date();
        final Map<Long, Date> readBy = new HashMap<>();
    }

    static final class Share {
        String id, key, name, mime;
        byte[] data;
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String JSON = "application/json; charset=utf-8";

    private final Map<Long, Acct> accounts = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final Map<Long, Chat> chats = new LinkedHashMap<>();
    private final Map<Long, Msg> messages = new HashMap<>();
    private final Map<String, Acct> tokens = new HashMap<>();
    private final Map<String, List<JsonObject>> sipQueues = new HashMap<>();
    private final Set<String> smsOptOut = new HashSet<>();
    private JsonArray regions = new JsonArray();
    private long nextId;
    private String host = "localhost";

    void load() {
        List.of(accounts, chats, messages, tokens, sipQueues).forEach(Map::clear);
        links.clear();
        smsOptOut.clear();
        nextId = 100;
        JsonObject seed = readSeed();
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Acct a = newAcct(s(o, "username"), s(o, "password"), s(o, "sip"), s(o, "sippass"));
            a.firstname = or(s(o, "firstname"), "");
            a.lastname = or(s(o, "lastname"), "");
            a.email = or(s(o, "email"), "");
            a.phone = or(s(o, "phone"), "");
            a.ptm = or(s(o, "ptm"), "");
            a.type = o.has("type") ? o.get("type").getAsInt() : 0;
        }
        for (JsonElement e : seed.getAsJsonArray("contacts")) {
            JsonObject o = e.getAsJsonObject();
            Acct a = byUsername(s(o, "a")), b = byUsername(s(o, "b"));
            boolean accepted = "accepted".equals(s(o, "status"));
            newLink(a, b).status = accepted ? "accepted" : "pending";
            newLink(b, a).status = accepted ? "accepted" : "requested";
        }
        for (JsonElement e : seed.getAsJsonArray("chats")) {
            JsonObject o = e.getAsJsonObject();
            List<Acct> members = new ArrayList<>(List.of(byUsername(s(o, "owner"))));
            o.getAsJsonArray("members").forEach(m -> members.add(byUsername(m.getAsString())));
            Chat c = newChat(members);
            c.alias = or(s(o, "alias"), "");
            JsonArray seeded = o.getAsJsonArray("messages");
            long start = System.currentTimeMillis() - 60_000L * (seeded.size() + 1);
            c.created = new Date(start);
            for (JsonElement m : seeded) {
                newMsg(c, byUsername(s(m.getAsJsonObject(), "from")), s(m.getAsJsonObject(), "text"), null, null, null)
                        .created = new Date(start += 60_000L);
            }
        }
        regions = seed.getAsJsonArray("regions");
        seed.getAsJsonArray("smsoptout").forEach(n -> smsOptOut.add(digits(n.getAsString())));
    }

    private static JsonObject readSeed() {
        try (InputStream in = State.class.getResourceAsStream("seed.json")) {
            if (in != null) return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return JsonParser.parseString(Files.readString(Path.of("stubs/server/standin/seed.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("No seed.json on the class path or in stubs/server/standin/", e);
        }
    }

    Res dispatch(Req r) {
        JsonObject b = r.body;
        host = r.host;
        String op = s(b, "function") + "/" + or(s(b, "action"), "");
        switch (op) {
            case "login/": return login(b);
            case "sip/register": case "sip/fetch": case "sip/send": return sip(op, b);
            case "data/poll": return poll(b);
            default: break;
        }
        Acct me = tokens.get(s(b, "access"));
        // A session that another device already signed out is logged out as well.
        if (me == null && op.equals("logout/")) return ok(ok());
        if (me == null || (s(b, "sip") != null && !me.sip.equals(s(b, "sip")))) throw new Fail(403, "Access token not valid for this account");
        String dev = or(s(b, "deviceid"), "");
        switch (op) {
            case "logout/":
                tokens.remove(s(b, "access"));
                if (!tokens.containsValue(me)) setPresence(me, "offline");
                return ok(ok());
            case "devices/logout": {
                boolean all = "all".equalsIgnoreCase(s(b, "scope"));
                tokens.entrySet().removeIf(t -> t.getValue() == me && (all || !t.getKey().equals(s(b, "access"))));
                if (!tokens.containsValue(me)) setPresence(me, "offline");
                notify(me, me, "logout", "X-PT-DeviceId", req(b, "deviceid"), "X-PT-Logout", all ? "all" : "other");
                return ok(ok());
            }
            case "push/register":
                me.push.put(req(b, "token"), obj("uuid", s(b, "uuid"), "type", s(b, "type"), "sandbox", s(b, "sandbox")));
                return ok(ok());
            case "push/deregister":
                me.push.remove(or(s(b, "token"), ""));
                return ok(ok());
            case "accounts/update": return updateAccount(me, b);
            case "accounts/search": return search(me, b);
            case "history/clear":
                deleteChats(me, chatsOf(me), dev);
                return ok(ok());
            case "profileimage/upload": return uploadImage(me, r.file);
            case "profileimage/reset":
                me.image = null;
                return ok(ok());
            case "contacts/list": {
                JsonObject o = ok();
                links.stream().filter(l -> l.owner == me).forEach(l -> o.add(String.valueOf(l.id), contact(l)));
                return ok(o);
            }
            case "contacts/details": return ok(contact(linkById(me, l(b, "id"))));
            case "contacts/new": return addContact(me, b, dev);
            case "contacts/respond": return respond(me, b);
            case "contacts/delete": return deleteContact(me, linkById(me, l(b, "id")), dev);
            case "contacts/block": return block(me, linkById(me, l(b, "id")), true, dev);
            case "contacts/unblock": return block(me, linkById(me, l(b, "id")), false, dev);
            case "chats/list": {
                JsonObject o = ok();
                chatsOf(me).forEach(c -> o.add(String.valueOf(c.id), chat(c, me)));
                return ok(o);
            }
            case "chats/details": return ok(chat(chatOf(me, l(b, "id"), 404), me));
            case "chats/new": return newChat(me, b);
            case "chats/invitemobile": return inviteChat(me, b);
            case "chats/delete":
                deleteChats(me, s(b, "id") == null ? chatsOf(me) : List.of(chatOf(me, l(b, "id"), 404)), dev);
                return ok(ok());
            case "chats/reduce": return reduce(me, b, dev);
            case "chats/extend": return extend(me, b);
            case "chats/alias": {
                Chat c = chatOf(me, l(b, "id"), 404);
                c.alias = or(s(b, "alias"), "");
                others(c, me).forEach(a -> notify(me, a, "alias", "X-PT-ChatId", String.valueOf(c.id),
                        "X_PT-ChatAlias", c.alias.isEmpty() ? "-" : c.alias));
                return ok(ok());
            }
            case "messages/new": return sendMessage(me, b, dev);
            case "messages/list": return listMessages(me, b);
            case "messages/read": return markRead(me, b);
            case "messages/delete": return deleteMessage(me, b, dev);
            case "share/file": return uploadShare(me, r, dev);
            case "share/get": return downloadShare(me, b);
            case "system/smsregions": return ok(regions);
            case "sms/query": {
                String n = digits(req(b, "number"));
                return ok(obj("result", "ok", "status", smsOptOut.contains(n) ? "2" : n.length() >= 7 && n.length() <= 15 ? "1" : "norecord"));
            }
            default: throw new Fail(400, "Unknown operation " + op);
        }
    }

    private Res login(JsonObject b) {
        Acct a = byUsername(s(b, "username"));
        if (a == null) throw new Fail(400, "Unknown user");
        if (!a.password.equals(s(b, "password"))) throw new Fail(403, "Wrong password");
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String token = Base64.getEncoder().encodeToString(raw);
        tokens.put(token, a);
        setPresence(a, or(s(b, "presence"), "online"));
        return ok(images(obj("result", "ok", "id", String.valueOf(a.id), "sip", a.sip, "sippass", a.sippass, "active", "1",
                "access", token, "email", a.email, "firstname", a.firstname, "lastname", a.lastname, "phone", a.phone,
                "type", a.type, "msglifetime", a.lifetime, "ptm", a.ptm), a));
    }

    private Res sip(String op, JsonObject b) {
        Acct a = bySip(s(b, "sip"));
        if (a == null || (op.equals("sip/register") && !a.sippass.equals(s(b, "password")))) throw new Fail(403, "SIP credentials refused");
        JsonObject o = ok();
        if (op.equals("sip/fetch")) {
            JsonArray list = new JsonArray();
            List<JsonObject> queued = sipQueues.remove(a.sip);
            if (queued != null) queued.forEach(list::add);
            o.add("messages", list);
        } else if (op.equals("sip/send")) {
            String to = req(b, "to");
            String user = to.replaceFirst("^sips?:", "").replaceAll("[@;].*$", "");
            if (bySip(user) == null) throw new Fail(404, "No SIP user " + user);
            JsonObject m = obj("from", "sip:" + a.sip + "@" + to.replaceFirst("^[^@]*@?", "").replaceAll(";.*$", ""), "to", to,
                    "text", b.has("text") ? b.get("text") : JsonNull.INSTANCE,
                    "headers", b.has("headers") && b.get("headers").isJsonObject() ? b.get("headers") : new JsonObject());
            sipQueues.computeIfAbsent(user, k -> new ArrayList<>()).add(m);
        }
        return ok(o);
    }

    private Res poll(JsonObject b) {
        Acct me = bySip(s(b, "sip"));
        if (me == null || !tokens.containsValue(me)) throw new Fail(403, "Not logged in");
        Date since = parse(s(b, "date"));
        JsonObject o = ok();
        JsonArray list = new JsonArray();
        for (Chat c : chatsOf(me)) {
            if (since != null && c.created.before(since) && c.msgs.stream().allMatch(m -> m.created.before(since))) continue;
            JsonObject chat = chat(c, me);
            JsonArray msgs = new JsonArray();
            c.msgs.subList(Math.max(0, c.msgs.size() - 20), c.msgs.size()).forEach(m -> msgs.add(message(m, me)));
            chat.add("messages", msgs);
            list.add(chat);
        }
        o.add("chats", list);
        JsonArray contacts = new JsonArray();
        links.stream().filter(l -> l.owner == me && (since == null || !l.modified.before(since)))
                .forEach(l -> contacts.add(contact(l)));
        o.add("contacts", contacts);
        return ok(o);
    }

    private Res updateAccount(Acct me, JsonObject b) {
        if (s(b, "email") != null && !s(b, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Malformed email");
        me.firstname = or(s(b, "firstname"), me.firstname);
        me.lastname = or(s(b, "lastname"), me.lastname);
        me.email = or(s(b, "email"), me.email);
        me.phone = or(s(b, "phone"), me.phone);
        if (s(b, "msglifetime") != null) {
            me.lifetime = l(b, "msglifetime");
            notify(me, me, "lifetime", "X-PT-AccountId", String.valueOf(me.id), "X-PT-MsgLifetime", String.valueOf(me.lifetime));
        }
        if (s(b, "presence") != null) {
            setPresence(me, s(b, "presence"));
        }
        return ok(ok());
    }

    private Res search(Acct me, JsonObject b) {
        String q = or(s(b, "string"), "").trim();
        int limit = s(b, "limit") == null ? 10 : (int) l(b, "limit");
        JsonObject o = ok();
        accounts.values().stream()
                .filter(a -> !q.isEmpty() && (q.equalsIgnoreCase(a.username) || q.equalsIgnoreCase(a.email)
                        || q.equalsIgnoreCase(a.sip) || (!digits(q).isEmpty() && digits(q).equals(digits(a.phone)))))
                .limit(Math.max(limit, 1))
                .forEach(a -> o.add(String.valueOf(a.id), obj("id", a.id, "firstname", a.firstname, "lastname", a.lastname,
                        "sip", a.sip, "email", a.email, "phone", a.phone, "datecreated", fmt(a.created),
                        "block", link(me, a) != null && link(me, a).blocked)));
        return ok(o);
    }

    private Res uploadImage(Acct me, Part file) {
        if (file == null || file.data.length == 0) throw new Fail(400, "No image");
        if (mime(file.data) == null) throw new Fail(405, "Not an image");
        if (file.data.length > 10 * 1024 * 1024) throw new Fail(407, "Image too large");
        me.image = file.data;
        me.imgVersion++;
        return ok(images(ok(), me));
    }

    Res image(String path) {
        Acct a = accounts.get(Long.parseLong(path.split("/")[0]));
        if (a == null || a.image == null) throw new Fail(404, "No image");
        return new Res(200, mime(a.image), a.image);
    }

    private Res addContact(Acct me, JsonObject b, String dev) {
        Acct other = accounts.get(l(b, "accountid"));
        if (other == null || other == me) throw new Fail(other == null ? 404 : 400, "No such account to add");
        Link mine = link(me, other), theirs = link(other, me);
        if (mine != null && "accepted".equals(mine.status)) throw new Fail(400, "Already a contact");
        if (mine != null && "requested".equals(mine.status)) return accept(me, mine, theirs);
        mine = mine != null ? mine : newLink(me, other);
        theirs = theirs != null ? theirs : newLink(other, me);
        mine.status = "pending";
        theirs.status = "requested";
        mine.modified = theirs.modified = new Date();
        notify(me, other, "contact request", "X-PT-DeviceId", or(dev, "-"), "X_PT-AddContactRequest", String.valueOf(theirs.id));
        return ok(ok());
    }

    private Res respond(Acct me, JsonObject b) {
        Link mine = linkById(me, l(b, "contactid"));
        Link theirs = link(mine.other, me);
        if (!"requested".equals(mine.status) || theirs == null) throw new Fail(400, "No contact request to respond to");
        if ("accept".equalsIgnoreCase(s(b, "response"))) return accept(me, mine, theirs);
        mine.status = theirs.status = "declined";
        mine.modified = theirs.modified = new Date();
        notify(me, mine.other, "contact declined", "X-PT-DeclineContact", String.valueOf(theirs.id));
        return ok(ok());
    }

    private Res accept(Acct me, Link mine, Link theirs) {
        mine.status = theirs.status = "accepted";
        mine.modified = theirs.modified = new Date();
        notify(me, mine.other, "contact accepted", "X-PT-AddContact", String.valueOf(theirs.id));
        return ok(ok());
    }

    private Res deleteContact(Acct me, Link mine, String dev) {
        Link theirs = link(mine.other, me);
        links.remove(mine);
        if (theirs != null) {
            links.remove(theirs);
            notify(me, mine.other, "contact deleted", "X-PT-DeviceId", dev, "X-PT-DelContacts", String.valueOf(theirs.id));
        }
        notify(me, me, "contact deleted", "X-PT-DeviceId", dev, "X-PT-DelContacts", String.valueOf(mine.id));
        return ok(ok());
    }

    private Res block(Acct me, Link mine, boolean block, String dev) {
        if (!block && mine.blocked && !me.sip.equals(mine.blocker)) throw new Fail(400, "Blocked by the other party");
        Link theirs = link(mine.other, me);
        String header = block ? "X-PT-BlockContacts" : "X-PT-UnblockContacts";
        for (Link l : theirs == null ? List.of(mine) : List.of(mine, theirs)) {
            l.blocked = block;
            l.blocker = block ? me.sip : "";
            l.modified = new Date();
        }
        if (theirs != null) {
            notify(me, mine.other, "contact block", "X-PT-DeviceId", dev, header, String.valueOf(theirs.id));
        }
        notify(me, me, "contact block", "X-PT-DeviceId", dev, header, String.valueOf(mine.id));
        return ok(ok());
    }

    private Res newChat(Acct me, JsonObject b) {
        List<Acct> members = new ArrayList<>(List.of(me));
        for (String id : req(b, "contactids").split(",")) {
            if (id.isBlank()) continue;
            Link l = linkById(me, Long.parseLong(id.trim()));
            if (!"accepted".equals(l.status)) throw new Fail(400, "Not an accepted contact: " + id);
            if (l.blocked) throw new Fail(402, "Contact blocked: " + id);
            if (!members.contains(l.other)) members.add(l.other);
        }
        return created(me, b, members);
    }

    private Res inviteChat(Acct me, JsonObject b) {
        List<Acct> members = new ArrayList<>(List.of(me));
        for (JsonElement e : b.has("invites") ? b.getAsJsonArray("invites") : new JsonArray()) {
            JsonObject inv = e.getAsJsonObject();
            String email = or(s(inv, "email"), "").trim(), sms = digits(or(s(inv, "sms"), ""));
            Acct a = accounts.values().stream().filter(x -> (!email.isEmpty() && email.equalsIgnoreCase(x.email))
                    || (!sms.isEmpty() && sms.equals(digits(x.phone)))).findFirst().orElse(null);
            if (a == null && (!email.isEmpty() || !sms.isEmpty())) {
                a = newAcct("", random(), null, random());
                a.sip = "guest" + a.id;
                a.firstname = or(s(inv, "firstname"), "");
                a.lastname = or(s(inv, "lastname"), "");
                a.email = email;
                a.phone = or(s(inv, "sms"), "");
                a.type = 7;
            }
            if (a != null && !members.contains(a)) members.add(a);
            // The inviter holds each guest as an email chat contact (no username), which names the chat's row.
            if (a != null && a.username.isEmpty() && link(me, a) == null) newLink(me, a).status = "accepted";
        }
        return created(me, b, members);
    }

    private Res created(Acct me, JsonObject b, List<Acct> members) {
        if (members.size() < 2) throw new Fail(400, "A chat needs another participant");
        Chat c = newChat(members);
        others(c, me).forEach(a -> notify(me, a, "chat", "X-PT-ChatId", String.valueOf(c.id), "X_PT-ChatExtend", String.valueOf(c.id)));
        return ok(obj("result", "ok", "id", c.id, "chatid", c.id, "pendingid", or(s(b, "pendingid"), "")));
    }

    private void deleteChats(Acct me, List<Chat> list, String dev) {
        Map<Acct, List<String>> per = new LinkedHashMap<>();
        for (Chat c : list) {
            chats.remove(c.id);
            c.msgs.forEach(m -> messages.remove(m.id));
            c.members.forEach(a -> per.computeIfAbsent(a, k -> new ArrayList<>()).add(String.valueOf(c.id)));
        }
        per.forEach((a, ids) -> notify(me, a, "chats deleted", "X-PT-DeviceId", or(dev, "-"), "X-PT-DelChats", String.join(",", ids)));
    }

    private Res reduce(Acct me, JsonObject b, String dev) {
        Chat c = chatOf(me, l(b, "chatid"), 404);
        Acct gone = bySip(req(b, "remove"));
        if (gone == null || !c.members.contains(gone)) throw new Fail(404, "Not a participant");
        if (gone != me && c.owner != me) throw new Fail(400, "Only the owner removes others");
        List<Acct> told = new ArrayList<>(c.members);
        c.members.remove(gone);
        if (c.members.isEmpty()) {
            chats.remove(c.id);
        } else if (c.owner == gone) {
            c.owner = c.members.get(0);
        }
        told.forEach(a -> notify(me, a, enc(or(s(b, "fullname"), gone.sip)), "X-PT-DeviceId", or(dev, "-"),
                "X-PT-ChatId", String.valueOf(c.id), "X-PT-ChatReduce", gone.sip));
        return ok(ok());
    }

    private Res extend(Acct me, JsonObject b) {
        Chat c = chatOf(me, l(b, "id"), 404);
        Link l = linkById(me, l(b, "contactid"));
        if (!"accepted".equals(l.status) || l.blocked) throw new Fail(l.blocked ? 402 : 400, "Contact cannot join the chat");
        if (!c.members.contains(l.other)) c.members.add(l.other);
        others(c, me).forEach(a -> notify(me, a, "chat extended", "X-PT-ChatId", String.valueOf(c.id), "X_PT-ChatExtend", String.valueOf(c.id)));
        return ok(ok());
    }

    private Res sendMessage(Acct me, JsonObject b, String dev) {
        Chat c = chatOf(me, l(b, "chatid"), 411);
        checkBlocked(c, me);
        Long quote = s(b, "quote") == null ? null : l(b, "quote");
        Msg m = newMsg(c, me, req(b, "message"), null, quote, s(b, "pendingid"));
        others(c, me).forEach(a -> notify(me, a, enc(m.text), "X-PT-DeviceId", or(dev, "-"), "X-PT-AccountId", String.valueOf(me.id),
                "X-PT-ChatId", String.valueOf(c.id), "X-PT-MessageId", String.valueOf(m.id), "X-PT-Orig", me.sip));
        return ok(obj("result", "ok", "messageid", m.id, "accountid", me.id));
    }

    private Res listMessages(Acct me, JsonObject b) {
        Chat c = chatOf(me, l(b, "chatid"), 404);
        long start = s(b, "startid") == null ? 0 : l(b, "startid");
        int limit = s(b, "limit") == null ? Integer.MAX_VALUE : (int) l(b, "limit");
        List<Msg> list = c.msgs.stream().filter(m -> start <= 0 || m.id < start).collect(Collectors.toList());
        JsonObject o = ok();
        list.subList(Math.max(0, list.size() - (limit > 0 ? limit : 100)), list.size())
                .forEach(m -> o.add(String.valueOf(m.id), message(m, me)));
        return ok(o);
    }

    private Res markRead(Acct me, JsonObject b) {
        Msg m = messages.get(l(b, "id"));
        if (m == null || !m.chat.members.contains(me)) throw new Fail(404, "No such message");
        if (m.from != me && !m.readBy.containsKey(me.id)) {
            Date now = new Date();
            m.readBy.put(me.id, now);
            notify(me, m.from, "read", "X-PT-ChatId", String.valueOf(m.chat.id), "X-PT-MessageId", String.valueOf(m.id), "X-PT-DateRead", fmt(now));
        }
        return ok(ok());
    }

    private Res deleteMessage(Acct me, JsonObject b, String dev) {
        Chat c = chatOf(me, l(b, "chatid"), 404);
        Msg m = messages.get(l(b, "messageid"));
        if (m == null || m.chat != c) throw new Fail(404, "No such message");
        if (m.from != me) throw new Fail(400, "Only the sender deletes a message");
        m.deleted = true;
        others(c, me).forEach(a -> notify(me, a, "deleted", "X-PT-DeviceId", or(dev, "-"), "X-PT-ChatId", String.valueOf(c.id),
                "X-PT-DelMessage", String.valueOf(m.id)));
        return ok(ok());
    }

    private Res uploadShare(Acct me, Req r, String dev) {
        Chat c = chatOf(me, l(r.body, "chatid"), 411);
        checkBlocked(c, me);
        if (r.file == null) throw new Fail(400, "No file part");
        Share s = new Share();
        s.id = String.valueOf(nextId++);
        s.key = random();
        s.name = or(r.file.filename, or(r.fileShareId, "file"));
        s.mime = or(r.file.type, "application/octet-stream").replaceAll(";.*$", "");
        s.data = r.file.data;
        Msg m = newMsg(c, me, null, s, null, null);
        String json = GSON.toJson(share(s));
        others(c, me).forEach(a -> notify(me, a, null, "X-PT-DeviceId", or(dev, "-"), "X-PT-AccountId", String.valueOf(me.id),
                "X-PT-ChatId", String.valueOf(c.id), "X-PT-FileShare", json, "X-PT-MessageId", String.valueOf(m.id), "X-PT-Orig", me.sip));
        return ok(obj("result", "ok", "messageid", m.id, "accountid", me.id, "fileshareid", s.id, "filekey", s.key));
    }

    private Res downloadShare(Acct me, JsonObject b) {
        Chat c = chatOf(me, l(b, "chatid"), 404);
        String id = req(b, "fileshareid");
        Msg m = c.msgs.stream().filter(x -> x.share != null && !x.deleted && x.share.id.equals(id)).findFirst().orElse(null);
        if (m == null || !m.share.key.equals(s(b, "filekey"))) throw new Fail(404, "No such file share");
        return new Res(200, m.share.mime, m.share.data);
    }

    private void checkBlocked(Chat c, Acct me) {
        for (Acct a : others(c, me)) {
            Link l = link(me, a);
            if (l != null && l.blocked) throw new Fail(402, "A contact in this chat is blocked");
        }
    }

    private void setPresence(Acct a, String presence) {
        a.presence = presence.toLowerCase(Locale.ROOT);
        if (a.presence.equals("offline")) a.lastOnline = new Date();
        links.stream().filter(l -> l.other == a && "accepted".equals(l.status) && !l.blocked)
                .forEach(l -> notify(a, l.owner, a.presence, "X-PT-Presence", a.presence, "X-PT-Orig", String.valueOf(l.id)));
    }

    private void notify(Acct from, Acct to, String text, String... headers) {
        sipQueues.computeIfAbsent(to.sip, k -> new ArrayList<>()).add(obj("from", "sip:" + from.sip + "@" + host,
                "to", "sip:" + to.sip + "@" + host, "text", text == null ? JsonNull.INSTANCE : text, "headers", obj((Object[]) headers)));
    }

    private JsonObject contact(Link l) {
        Acct a = l.other;
        return images(obj("id", l.id, "accountid", a.id, "blocked", l.blocked, "blocker", l.blocker, "datecreated", fmt(l.created),
                "datemodified", fmt(l.modified), "last_online", a.lastOnline == null ? null : fmt(a.lastOnline),
                "username", a.username, "firstname", a.firstname, "lastname", a.lastname, "email", a.email, "phone", a.phone,
                "sip", a.sip, "presence", a.presence, "status", l.status, "ptm", a.ptm), a);
    }

    private JsonObject chat(Chat c, Acct v) {
        List<Acct> others = others(c, v);
        Msg m = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
        JsonObject o = obj("id", c.id, "owner", c.owner.id, "alias", c.alias, "datecreated", fmt(c.created),
                "fullnames", others.stream().map(State::fullName).collect(Collectors.joining(",")),
                "accountids", others.stream().map(a -> String.valueOf(a.id)).collect(Collectors.joining(",")),
                "sips", others.stream().map(a -> a.sip).collect(Collectors.joining(",")),
                "contactids", others.stream().map(a -> link(v, a) == null ? "0" : String.valueOf(link(v, a).id)).collect(Collectors.joining(",")));
        return m == null ? o : obj(o, "lastmessage", m.deleted ? "" : m.share != null ? GSON.toJson(share(m.share)) : m.text,
                "lastmessagedate", fmt(m.created), "lastmessageid", m.id, "lastmessagesender", m.from.id, "fileshare", m.share != null);
    }

    private JsonObject message(Msg m, Acct v) {
        Date read = m.from == v ? m.readBy.values().stream().min(Date::compareTo).orElse(null) : m.readBy.get(v.id);
        return obj("id", m.id, "accountid", m.from.id, "datecreated", fmt(m.created), "dateread", read == null ? null : fmt(read),
                "isRead", read != null, "deleted", m.deleted ? 1 : 0, "fileshare", m.share != null,
                "message", m.deleted ? "" : m.share != null ? share(m.share) : m.text, "pendingid", m.pendingId, "quote", m.quote,
                "firstname", m.from.firstname, "name", fullName(m.from));
    }

    private static JsonObject share(Share s) {
        return obj("filename", s.name, "fileshareid", s.id, "filesize", s.data.length, "key", s.key, "mimetype", s.mime);
    }

    private JsonObject images(JsonObject o, Acct a) {
        for (String size : new String[]{"128", "256", "512"}) {
            o.addProperty("img" + size, a.image == null ? "" : "http://" + host + "/img/" + a.id + "/" + size + "?v=" + a.imgVersion);
        }
        return o;
    }

    private Acct newAcct(String username, String password, String sip, String sippass) {
        Acct a = new Acct();
        a.id = nextId++;
        a.username = username;
        a.password = password;
        a.sip = sip;
        a.sippass = sippass;
        accounts.put(a.id, a);
        return a;
    }

    private Link newLink(Acct owner, Acct other) {
        Link l = new Link();
        l.id = nextId++;
        l.owner = owner;
        l.other = other;
        links.add(l);
        return l;
    }

    private Chat newChat(List<Acct> members) {
        Chat c = new Chat();
        c.id = nextId++;
        c.owner = members.get(0);
        c.members.addAll(members);
        chats.put(c.id, c);
        return c;
    }

    private Msg newMsg(Chat c, Acct from, String text, Share share, Long quote, String pendingId) {
        Msg m = new Msg();
        m.id = nextId++;
        m.chat = c;
        m.from = from;
        m.text = text;
        m.share = share;
        m.quote = quote;
        m.pendingId = pendingId;
        c.msgs.add(m);
        messages.put(m.id, m);
        return m;
    }

    private Acct byUsername(String username) {
        return accounts.values().stream().filter(a -> a.username.equalsIgnoreCase(or(username, ""))).findFirst().orElse(null);
    }

    private Acct bySip(String sip) {
        return accounts.values().stream().filter(a -> a.sip.equals(sip)).findFirst().orElse(null);
    }

    private Link link(Acct owner, Acct other) {
        return links.stream().filter(l -> l.owner == owner && l.other == other).findFirst().orElse(null);
    }

    private Link linkById(Acct owner, long id) {
        return links.stream().filter(l -> l.owner == owner && l.id == id).findFirst()
                .orElseThrow(() -> new Fail(404, "No such contact " + id));
    }

    private List<Chat> chatsOf(Acct a) {
        return chats.values().stream().filter(c -> c.members.contains(a)).collect(Collectors.toList());
    }

    private Chat chatOf(Acct a, long id, int code) {
        Chat c = chats.get(id);
        if (c == null || !c.members.contains(a)) throw new Fail(code, "No such chat " + id);
        return c;
    }

    private static List<Acct> others(Chat c, Acct me) {
        return c.members.stream().filter(a -> a != me).collect(Collectors.toList());
    }

    static Res error(int code, String message) {
        return new Res(code, JSON, GSON.toJson(obj("result", "error", "message", String.valueOf(message))).getBytes(StandardCharsets.UTF_8));
    }

    private static Res ok(JsonElement o) {
        return new Res(200, JSON, GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject ok() {
        return obj("result", "ok");
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = kv.length % 2 == 1 ? (JsonObject) kv[0] : new JsonObject();
        for (int i = kv.length % 2; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String req(JsonObject o, String key) {
        String v = s(o, key);
        if (v == null || v.isEmpty()) throw new Fail(400, "Missing " + key);
        return v;
    }

    private static long l(JsonObject o, String key) {
        try {
            return (long) Double.parseDouble(req(o, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not a number: " + key);
        }
    }

    private static String or(String v, String fallback) {
        return v == null ? fallback : v;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String fullName(Acct a) {
        return (a.firstname + " " + a.lastname).trim();
    }

    private static String random() {
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }

    private static String enc(String text) {
        return URLEncoder.encode(or(text, ""), StandardCharsets.UTF_8);
    }

    private static String mime(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 11 && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "image/webp";
        return null;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String fmt(Date d) {
        return format().format(d);
    }

    private static Date parse(String s) {
        try {
            return s == null || s.isBlank() ? null : format().parse(s);
        } catch (ParseException e) {
            throw new Fail(400, "Bad date " + s);
        }
    }
}
