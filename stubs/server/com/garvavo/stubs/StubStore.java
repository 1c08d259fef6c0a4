// Small stand-in for the clinical messaging REST and authentication servers, used by the tests and
// the start example: the in-memory data it works on, loaded from the JSON seed (stubs/seed.json).
package com.garvavo.stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in's data: plain public fields, named as in the seed (the seed's keys are these names
 * in upper camel case, e.g. {@code userName} is "UserName"). All times are UTC. Tests may read it
 * after a run; the server locks on this object while it handles a request.
 */
public class StubStore {
    public String supportPhoneNumber;
    public List<User> users = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<Slot> slots = new ArrayList<>();
    public List<OnCallEntry> onCallEntries = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Chat> chats = new ArrayList<>();
    public List<Registration> registrations = new ArrayList<>();
    public List<SupportMessage> supportMessages = new ArrayList<>();
    public List<CallRequest> callRequests = new ArrayList<>();
    public List<NotificationSetting> notificationSettings = new ArrayList<>();
    public List<Session> sessions = new ArrayList<>();
    public List<AuthorizationCode> authorizationCodes = new ArrayList<>();
    /** Next ID for anything created at run time; seed IDs stay below it. */
    public long nextId = 100000;

    public static class TimeZone { public String description; public int offset; } // offset in hours

    public static class User {
        public long ID;
        public String userName, password, firstName, lastName, email;
        public List<String> phoneNumbers = new ArrayList<>();
        public List<Long> accountIDs = new ArrayList<>();
        public long preferredAccountID;
        public TimeZone timeZone;
        public int timeoutPeriodMins = 30;
        public boolean mayDisableTimeout, blockCallerID, passwordChangeRequired;
        public boolean isAuthorized = true;

        public String formattedName() { return firstName + " " + lastName; }
        public String formattedNameLNF() { return lastName + ", " + firstName; }
        public int offsetHours() { return timeZone == null ? 0 : timeZone.offset; }
    }

    public static class Account { public long ID; public String name, publicKey; public TimeZone timeZone; }

    /** An on-call slot of an account; its on-call person is who a redirect or escalation reaches. */
    public static class Slot {
        public long ID, accountID, onCallUserID;
        public String name, header, description;
        public boolean isEscalationSlot;
        public int entryTypeID = 1;
    }

    public static class OnCallEntry { public long ID, userID, accountID, slotID; public LocalDateTime start, end; }

    /**
     * A message: sent by a user (senderID, it is then in that user's sent messages) or taken from
     * an outside caller (senderID 0), with one delivery per recipient. Events here belong to the
     * whole message (e.g. the sender's comments); each delivery has its own.
     */
    public static class Message {
        public long ID, senderID, accountID, forwardedFromMessageID;
        public String senderName, senderContact, patientName, text, senderDeviceID;
        public int priority = 2; // 2 Normal, 3 Priority, 4 Stat
        public boolean doChase;
        public LocalDateTime firstSent, lastSent;
        public List<Delivery> deliveries = new ArrayList<>();
        public List<Event> events = new ArrayList<>();
    }

    public static class Delivery {
        public long ID, userID;
        public int state; // 0 Chased (unread), 1 Listed (read), 2 Completed
        public boolean archived;
        public LocalDateTime received;
        public List<Long> previousUserIDs = new ArrayList<>(); // who held it before a redirect: may still read it
        public List<Event> events = new ArrayList<>();
        public transient Message message; // set on load and on creation
    }

    public static class Event {
        public long ID, enteredByID;
        public int type; // 0 system event, 1 office event, 2 comment
        public String detail, enteredBy;
        public LocalDateTime time;
    }

    public static class Chat {
        public long ID;
        public boolean isGroupChat;
        public List<Long> participantIDs = new ArrayList<>();
        public List<ChatMessage> messages = new ArrayList<>();
    }

    public static class ChatMessage {
        public long ID, senderID;
        public String text;
        public LocalDateTime sent;
        public List<Long> openedBy = new ArrayList<>();
    }

    public static class Registration {
        public String deviceID, phoneNumber, token, appVersionInfo;
        public long userID;
        public int platformID;
        public LocalDateTime time;
    }

    public static class SupportMessage {
        public long ID, userID, messageDeliveryID;
        public String fromAddress, bodyText;
        public LocalDateTime time;
    }

    public static class CallRequest {
        public long ID, userID, messageDeliveryID;
        public String userNumber, senderContact;
        public boolean recordCall;
        public LocalDateTime time;
    }

    public static class NotificationSetting {
        public long userID;
        public String name;
        public boolean enabled;
        public Integer interval;
    }

    public static class Session { public long userID; public String accessToken, refreshToken; public LocalDateTime issued; }

    /** A single sign-on authorization code, until the app trades it for tokens. */
    public static class AuthorizationCode { public String code, clientID, redirectUri; public long userID; }

    // ---------------------------------------------------------------- loading

    /** Seed times are ISO local date-times in UTC or relative to now: "now", "now-3h", "now+1d", "now-90m". */
    static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([smhd]))?");

    public static StubStore load(Path seed) throws IOException {
        final LocalDateTime now = nowUtc();
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
                    @Override public void write(JsonWriter out, LocalDateTime value) throws IOException {
                        if (value == null) out.nullValue(); else out.value(value.toString());
                    }
                    @Override public LocalDateTime read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
                        String s = in.nextString();
                        Matcher m = RELATIVE.matcher(s);
                        if (!m.matches()) return LocalDateTime.parse(s);
                        if (m.group(1) == null) return now;
                        long n = Long.parseLong(m.group(1));
                        switch (m.group(2)) {
                            case "s": return now.plusSeconds(n);
                            case "m": return now.plusMinutes(n);
                            case "h": return now.plusHours(n);
                            default: return now.plusDays(n);
                        }
                    }
                })
                .create();
        StubStore store;
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            store = gson.fromJson(reader, StubStore.class);
        }
        for (Message m : store.messages) for (Delivery d : m.deliveries) d.message = m;
        return store;
    }

    static LocalDateTime nowUtc() { return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS); }

    long newId() { return nextId++; }

    // ---------------------------------------------------------------- look-ups

    public User user(long id) {
        for (User u : users) if (u.ID == id) return u;
        return null;
    }

    public User userByName(String userName) {
        for (User u : users) if (u.userName.equalsIgnoreCase(userName)) return u;
        return null;
    }

    public Account account(long id) {
        for (Account a : accounts) if (a.ID == id) return a;
        return null;
    }

    public Slot slot(long id) {
        for (Slot s : slots) if (s.ID == id) return s;
        return null;
    }

    /** Every delivery of every message, in seed/creation order. */
    public List<Delivery> deliveries() {
        List<Delivery> all = new ArrayList<>();
        for (Message m : messages) all.addAll(m.deliveries);
        return all;
    }

    public List<Delivery> deliveriesOf(long userId) {
        List<Delivery> list = new ArrayList<>();
        for (Delivery d : deliveries()) if (d.userID == userId) list.add(d);
        return list;
    }

    public Delivery delivery(long id) {
        for (Delivery d : deliveries()) if (d.ID == id) return d;
        return null;
    }

    public Message message(long id) {
        for (Message m : messages) if (m.ID == id) return m;
        return null;
    }

    /** Messages that this user sent (the user's sent messages), in seed/creation order. */
    public List<Message> sentBy(long userId) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.senderID == userId) list.add(m);
        return list;
    }

    /** The users who are recipients in this account (the users that hold it). */
    public List<User> recipientsOf(long accountId) {
        List<User> list = new ArrayList<>();
        for (User u : users) if (u.accountIDs.contains(accountId)) list.add(u);
        return list;
    }

    public Chat chatOfMessage(long chatMessageId) {
        for (Chat c : chats) for (ChatMessage cm : c.messages) if (cm.ID == chatMessageId) return c;
        return null;
    }

    public Session sessionByAccess(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Session s : sessions) if (token.equals(s.accessToken)) return s;
        return null;
    }

    public NotificationSetting notificationSetting(long userId, String name) {
        for (NotificationSetting n : notificationSettings) if (n.userID == userId && n.name.equals(name)) return n;
        return null;
    }

    /** Makes every issued access token invalid while the refresh tokens stay good (to test a refresh). */
    public synchronized void expireAccessTokens() {
        for (Session s : sessions) s.accessToken = "expired-" + s.accessToken;
    }
}
