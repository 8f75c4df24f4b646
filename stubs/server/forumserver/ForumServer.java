/*
 * Stand-in (stubs/) for the forum server the app talks to: a small XML-RPC server that keeps
 * users, forums, topics, subscriptions, unread state and conversations in memory, seeded from
 * stubs/server/forum-data.tsv. Every call takes the session token that login returns ("" for a
 * guest) and answers a struct with "result" and, on failure, "result_text".
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=forumserver.ForumServer -Dexec.classpathScope=test
 */
package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class ForumServer implements XmlRpcHandler {
    public static class Topic {
        public String id, forumId, mode, authorId, title, content;
        public boolean closed;
        public int views, likes;
        public Date postTime, lastReplyTime;
        public final List<String> repliers = new ArrayList<>();
        public final Set<String> readers = new HashSet<>(), subscribers = new HashSet<>();

        Date activity() {
            return lastReplyTime != null ? lastReplyTime : postTime;
        }
    }

    /** id -> {name, password} */
    public final Map<String, String[]> users = new LinkedHashMap<>();
    /** {id, parentId, name, description, subOnly} */
    public final List<String[]> forums = new ArrayList<>();
    public final List<Topic> topics = new ArrayList<>();
    /** user id -> subscribed forum ids */
    public final Map<String, Set<String>> forumSubscriptions = new HashMap<>();
    /** {id, fromId, toId, subject, text} with their times */
    public final List<Object[]> conversations = new ArrayList<>();
    /** token -> user id */
    public final Map<String, String> sessions = new HashMap<>();
    public WebServer webServer;

    public static void main(String[] args) throws Exception {
        ForumServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085, "stubs/server/forum-data.tsv");
        System.out.println("Forum server on http://127.0.0.1:" + server.webServer.getPort() + "/RPC2");
    }

    /**
     * Seeds a server from the data file and serves it on 127.0.0.1 (port 0: a free one).
     */
    public static ForumServer start(int port, String dataFile) throws IOException {
        final ForumServer server = new ForumServer();
        server.load(dataFile);
        server.webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        server.webServer.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
            @Override
            public XmlRpcHandler getHandler(String name) {
                return server;
            }
        });
        server.webServer.start();
        return server;
    }

    private static Date hoursAgo(String hours) {
        return new Date(System.currentTimeMillis() - (long) (Double.parseDouble(hours) * 3600000));
    }

    public void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            switch (f[0]) {
                case "user":
                    users.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "forum":
                    forums.add(new String[]{f[1], f[2], f[3], f[4], f[5]});
                    break;
                case "topic":
                    Topic t = new Topic();
                    t.id = f[1];
                    t.forumId = f[2];
                    t.mode = f[3].equals("-") ? "" : f[3];
                    t.closed = f[4].equals("1");
                    t.authorId = f[5];
                    t.views = Integer.parseInt(f[6]);
                    t.likes = Integer.parseInt(f[7]);
                    t.postTime = hoursAgo(f[8]);
                    t.title = f[9];
                    t.content = f[10];
                    topics.add(t);
                    break;
                case "reply":
                    Topic replied = topic(f[2]);
                    replied.repliers.add(f[1]);
                    replied.lastReplyTime = hoursAgo(f[3]);
                    break;
                case "read":
                    topic(f[2]).readers.add(f[1]);
                    break;
                case "sub":
                    topic(f[2]).subscribers.add(f[1]);
                    break;
                case "subforum":
                    forumSubscriptions.computeIfAbsent(f[1], k -> new HashSet<>()).add(f[2]);
                    break;
                case "conv":
                    conversations.add(new Object[]{f[1], f[2], f[3], f[5], f[6], hoursAgo(f[4])});
                    break;
                default:
                    throw new IOException("Unknown line: " + line);
            }
        }
    }

    public Topic topic(String id) {
        for (Topic t : topics) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private String[] forum(String id) {
        for (String[] f : forums) {
            if (f[0].equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** The user id for a user id or, when that is empty, a user name; null when unknown. */
    private String userId(Object name, Object id) {
        for (Map.Entry<String, String[]> u : users.entrySet()) {
            if (u.getKey().equals(id) || ("".equals(id) && u.getValue()[0].equals(name))) {
                return u.getKey();
            }
        }
        return null;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new HashMap<>();
        m.put("result", true);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new HashMap<>();
        m.put("result", false);
        m.put("result_text", message);
        return m;
    }

    private Map<String, Object> forumStruct(String[] f, String user) {
        Map<String, Object> m = new HashMap<>();
        m.put("forum_id", f[0]);
        m.put("parent_id", f[1]);
        m.put("forum_name", f[2]);
        m.put("description", f[3]);
        m.put("sub_only", f[4].equals("1"));
        m.put("new_post", user != null && topics.stream().anyMatch(t -> t.forumId.equals(f[0]) && !t.readers.contains(user)));
        return m;
    }

    private Map<String, Object> topicStruct(Topic t, String user) {
        Map<String, Object> m = new HashMap<>();
        m.put("topic_id", t.id);
        m.put("forum_id", t.forumId);
        m.put("topic_title", t.title);
        m.put("topic_author_name", users.get(t.authorId)[0]);
        m.put("short_content", t.content.length() > 100 ? t.content.substring(0, 100) : t.content);
        m.put("post_time", t.postTime);
        if (!t.repliers.isEmpty()) {
            m.put("last_reply_author_name", users.get(t.repliers.get(t.repliers.size() - 1))[0]);
            m.put("last_reply_time", t.lastReplyTime);
        }
        m.put("reply_number", t.repliers.size());
        m.put("view_number", t.views);
        m.put("like_count", t.likes);
        m.put("is_closed", t.closed);
        m.put("is_subscribed", user != null && t.subscribers.contains(user));
        m.put("can_subscribe", user != null);
        m.put("new_post", user != null && !t.readers.contains(user));
        return m;
    }

    /** The matching topics, latest activity first, from index start to end (both included). */
    private Map<String, Object> topicList(Predicate<Topic> filter, String user, Object start, Object end) {
        List<Object> list = new ArrayList<>();
        topics.stream().filter(filter).sorted(Comparator.comparing(Topic::activity).reversed())
                .skip(start == null ? 0 : (Integer) start)
                .limit(end == null ? Long.MAX_VALUE : (Integer) end - (Integer) start + 1)
                .forEach(t -> list.add(topicStruct(t, user)));
        Map<String, Object> m = ok();
        m.put("topics", list);
        return m;
    }

    @Override
    public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        String user = sessions.get(p[0]);
        String method = request.getMethodName();
        switch (method) {
            case "get_config": {
                Map<String, Object> m = ok();
                m.put("guest_search", true);
                m.put("can_unread", true);
                List<Object> list = new ArrayList<>();
                forums.forEach(f -> list.add(forumStruct(f, user)));
                m.put("forums", list);
                return m;
            }
            case "login": {
                String id = userId(p[1], "");
                if (id == null || !users.get(id)[1].equals(p[2])) {
                    return fail("Wrong user name or password.");
                }
                Map<String, Object> m = ok();
                String token = UUID.randomUUID().toString();
                sessions.put(token, id);
                m.put("token", token);
                return m;
            }
            case "get_topic":
                return topicList(t -> t.forumId.equals(p[1]) && t.mode.equals(p[2]), user, p[3], p[4]);
            case "get_latest_topic":
                return topicList(t -> true, user, p[1], p[2]);
            case "search_topic": {
                String query = ((String) p[1]).toLowerCase();
                return topicList(t -> t.title.toLowerCase().contains(query) || t.content.toLowerCase().contains(query), user, p[2], p[3]);
            }
            case "get_participated_topic":
            case "get_user_topic":
            case "get_user_reply_post": {
                String id = userId(p[1], p[2]);
                if (id == null) {
                    return fail("Unknown user.");
                }
                Predicate<Topic> started = t -> t.authorId.equals(id);
                Predicate<Topic> replied = t -> t.repliers.contains(id);
                if (method.equals("get_participated_topic")) {
                    return topicList(started.or(replied), user, p[3], p[4]);
                }
                return topicList(method.equals("get_user_topic") ? started : replied, user, null, null);
            }
            case "get_board_stat": {
                Map<String, Object> m = ok();
                Set<String> active = new HashSet<>();
                int posts = 0;
                for (Topic t : topics) {
                    active.add(t.authorId);
                    active.addAll(t.repliers);
                    posts += 1 + t.repliers.size();
                }
                m.put("total_threads", topics.size());
                m.put("total_posts", posts);
                m.put("total_members", users.size());
                m.put("active_members", active.size());
                m.put("total_online", new HashSet<>(sessions.values()).size());
                return m;
            }
        }
        // what follows needs a signed-in user
        if (user == null) {
            return fail("Please sign in first.");
        }
        switch (method) {
            case "get_user_info": {
                Map<String, Object> m = ok();
                m.put("user_id", user);
                m.put("username", users.get(user)[0]);
                return m;
            }
            case "get_subscribed_topic":
                return topicList(t -> t.subscribers.contains(user), user, p[1], p[2]);
            case "get_unread_topic":
                return topicList(t -> !t.readers.contains(user), user, p[1], p[2]);
            case "get_subscribed_forum": {
                Map<String, Object> m = ok();
                List<Object> list = new ArrayList<>();
                Set<String> ids = forumSubscriptions.getOrDefault(user, new HashSet<>());
                forums.stream().filter(f -> ids.contains(f[0])).forEach(f -> list.add(forumStruct(f, user)));
                m.put("forums", list);
                return m;
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                Topic t = topic((String) p[1]);
                if (t == null) {
                    return fail("No such topic.");
                }
                if (method.equals("subscribe_topic")) {
                    t.subscribers.add(user);
                } else {
                    t.subscribers.remove(user);
                }
                return ok();
            }
            case "new_topic": {
                String[] f = forum((String) p[1]);
                if (f == null || f[4].equals("1")) {
                    return fail("Topics cannot be posted to this forum.");
                }
                if (((String) p[2]).trim().isEmpty()) {
                    return fail("The subject is empty.");
                }
                Topic t = new Topic();
                t.id = String.valueOf(topics.stream().mapToInt(x -> Integer.parseInt(x.id)).max().orElse(0) + 1);
                t.forumId = f[0];
                t.mode = "";
                t.authorId = user;
                t.title = (String) p[2];
                t.content = (String) p[3];
                t.postTime = new Date();
                t.readers.add(user);
                topics.add(t);
                Map<String, Object> m = ok();
                m.put("topic_id", t.id);
                return m;
            }
            case "new_conversation": {
                String to = userId(p[1], "");
                if (to == null) {
                    return fail("Unknown recipient.");
                }
                conversations.add(new Object[]{String.valueOf(conversations.size() + 1), user, to, p[2], p[3], new Date()});
                return ok();
            }
            case "get_box": {
                List<Object> list = new ArrayList<>();
                conversations.stream().filter(c -> user.equals(c[1]) || user.equals(c[2]))
                        .sorted(Comparator.comparing((Object[] c) -> (Date) c[5]).reversed())
                        .skip((Integer) p[1]).limit((Integer) p[2] - (Integer) p[1] + 1).forEach(c -> {
                            Map<String, Object> m = new HashMap<>();
                            m.put("conv_id", c[0]);
                            m.put("msg_from_id", c[1]);
                            m.put("conv_subject", c[3]);
                            m.put("short_content", c[4]);
                            m.put("last_conversation_time", c[5]);
                            Map<String, Object> participants = new HashMap<>();
                            for (int i = 1; i <= 2; i++) {
                                Map<String, Object> u = new HashMap<>();
                                u.put("username", users.get((String) c[i])[0].getBytes(StandardCharsets.UTF_8));
                                u.put("icon_url", "");
                                participants.put((String) c[i], u);
                            }
                            m.put("participants", participants);
                            list.add(m);
                        });
                Map<String, Object> m = ok();
                m.put("list", list);
                return m;
            }
        }
        throw new XmlRpcException("Unknown method: " + method);
    }
}
