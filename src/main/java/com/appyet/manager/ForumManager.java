/*
 * Keeps one Forum per module id, created on first request along with its ApiClient, and turns the
 * server's structs into model lists. Every public method goes through getForum, which also records
 * that forum as current for login and isLoggedIn, so login needs a getForum call first. Paged
 * lists go through topicPage and data. The by-user, subscribe, conversation and statistics calls
 * instead return the server's success and message in a result. Only getForum is synchronized; the
 * loaders write their results straight into the shared Forum objects.
 */
package com.appyet.manager;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import api.ApiClient.ApiResult;
import model.ConversationItem;
import model.ConversationPage;
import model.Forum;
import model.StatisticsData;
import model.SubForum;
import model.TopicItem;

/**
 * The forum of each module on top of its ApiClient. Topic lists are fetched by page (start and
 * end index); a failed list call throws with the server's message.
 */
public class ForumManager {
    private final ModuleManager moduleManager;
    /**
     * Filled lazily by getForum and never emptied, so each module keeps one Forum and one client
     * for the life of the process.
     */
    private final Map<Long, Forum> forums = new HashMap<Long, Forum>();
    /**
     * The forum last asked for: the one that login and isLoggedIn act on.
     */
    private Forum current;

    public ForumManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * Synchronized so that two threads asking for a new module share one Forum; every call, even a
     * plain read, moves current.
     */
    public synchronized Forum getForum(long moduleId) {
        Forum forum = forums.get(moduleId);
        if (forum == null) {
            forum = new Forum();
            forum.moduleId = moduleId;
            try {
                forum.client = new ApiClient(moduleManager.getModule(moduleId).url);
            } catch (MalformedURLException ex) {
                // A malformed module url surfaces as an unchecked exception from any method.
                throw new IllegalStateException(ex);
            }
            forums.put(moduleId, forum);
        }
        current = forum;
        return forum;
    }

    /**
     * Loads the server's config with the forum tree.
     */
    public void loadConfig(long moduleId) throws Exception {
        Forum forum = getForum(moduleId);
        HashMap<String, Object> config = data(forum.client.call("get_config"));
        // The tree is stored before config, so a non-null config means the tree is loaded. If
        // parsing throws, config stays null and the next LoadForumsTask tries again.
        forum.forums = subForums(config.get("forums"));
        forum.config = config;
    }

    public boolean isLoggedIn() {
        // Returns false before any getForum call.
        return current != null && current.isSignedIn();
    }

    public ApiResult<HashMap<String, Object>> login(String userName, String password) {
        // Signs in the client of current, so the caller must call getForum for the right module
        // first; the token then lives in that client.
        return current.client.login(userName, password);
    }

    /**
     * The signed-in user's account (user_id, username); an empty one for a guest.
     */
    public void loadAccount(long moduleId) throws Exception {
        Forum forum = getForum(moduleId);
        // A guest gets an empty map rather than null, so LoadForumsTask does not reload it and
        // account lookups return null.
        forum.account = forum.isSignedIn() ? data(forum.client.call("get_user_info")) : new HashMap<String, Object>();
    }

    /**
     * Mode "TOP" lists the stickies, "ANN" the announcements, "" the other topics.
     */
    public List<TopicItem> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Sends forumId, then mode, then the start and end index.
        return topicPage(moduleId, "get_topic", page, pageSize, forumId, mode);
    }

    public List<TopicItem> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topicPage(moduleId, "get_subscribed_topic", page, pageSize);
    }

    public void syncSubscribedForums(long moduleId) throws Exception {
        Forum forum = getForum(moduleId);
        // Replaces the list with the one the server returns under "forums"; a failed call throws
        // and leaves the old list in place.
        forum.subscribedForums = subForums(data(forum.client.call("get_subscribed_forum")).get("forums"));
    }

    public List<SubForum> getSubscribedForums(long moduleId) {
        // Returns null until syncSubscribedForums runs, and again after clearSubscribed.
        return getForum(moduleId).subscribedForums;
    }

    public void clearSubscribed(long moduleId) {
        getForum(moduleId).subscribedForums = null;
    }

    public List<TopicItem> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        return topicPage(moduleId, "get_participated_topic", page, pageSize, userName, userId);
    }

    public List<TopicItem> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topicPage(moduleId, "get_unread_topic", page, pageSize);
    }

    public List<TopicItem> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return topicPage(moduleId, "get_latest_topic", page, pageSize);
    }

    public List<TopicItem> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topicPage(moduleId, "search_topic", page, pageSize, query);
    }

    public ApiResult<List<TopicItem>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        // Not paged: the whole answer comes back, and a failure is reported in the result instead
        // of thrown.
        return topicResult(getForum(moduleId).client.call("get_user_topic", userName, userId));
    }

    public ApiResult<List<TopicItem>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return topicResult(getForum(moduleId).client.call("get_user_reply_post", userName, userId));
    }

    public ApiClient.SubscribeResult subscribeTopic(long moduleId, String topicId) {
        // Only success and message are kept; the reply's other fields are dropped.
        return subscribeResult(getForum(moduleId).client.call("subscribe_topic", topicId));
    }

    public ApiClient.SubscribeResult unsubscribeTopic(long moduleId, String topicId) {
        return subscribeResult(getForum(moduleId).client.call("unsubscribe_topic", topicId));
    }

    @SuppressWarnings("unchecked")
    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        ApiResult<HashMap<String, Object>> r = getForum(moduleId).client.call("get_box",
                page * pageSize, page * pageSize + pageSize - 1);
        ApiResult<ConversationPage> result = result(r);
        if (r.success) {
            result.data = new ConversationPage();
            // Each entry of "list" becomes a ConversationItem; data stays null on failure.
            for (Object o : (Object[]) r.data.get("list")) {
                HashMap<String, Object> m = (HashMap<String, Object>) o;
                ConversationItem item = new ConversationItem();
                item.id = (String) m.get("conv_id");
                item.authorId = (String) m.get("msg_from_id");
                item.title = (String) m.get("conv_subject");
                item.time = (Date) m.get("last_conversation_time");
                item.participants = (HashMap<String, Object>) m.get("participants");
                result.data.conversations.add(item);
            }
        }
        return result;
    }

    public ApiResult<StatisticsData> getStatistics(long moduleId) {
        ApiResult<HashMap<String, Object>> r = getForum(moduleId).client.call("get_board_stat");
        ApiResult<StatisticsData> result = result(r);
        if (r.success) {
            result.data = new StatisticsData();
            // Each count is read as the Integer that the library maps an XML-RPC int to.
            result.data.totalThreads = (Integer) r.data.get("total_threads");
            result.data.totalPosts = (Integer) r.data.get("total_posts");
            result.data.totalMembers = (Integer) r.data.get("total_members");
            result.data.activeMembers = (Integer) r.data.get("active_members");
            result.data.totalOnline = (Integer) r.data.get("total_online");
            result.data.guestOnline = (Integer) r.data.get("guest_online");
        }
        return result;
    }

    public SubForum getSubForum(long moduleId, String forumId) {
        // Linear scan of the loaded tree; returns null when no forum has that id.
        for (SubForum subForum : getForum(moduleId).forums) {
            if (subForum.id.equals(forumId)) {
                return subForum;
            }
        }
        return null;
    }

    public ApiResult<HashMap<String, Object>> newTopic(long moduleId, String forumId, String subject, String text) {
        // Passed straight through: callers read success and result_text from the raw result.
        return getForum(moduleId).client.call("new_topic", forumId, subject, text);
    }

    public ApiResult<HashMap<String, Object>> newConversation(long moduleId, String recipient, String subject, String text) {
        return getForum(moduleId).client.call("new_conversation", recipient, subject, text);
    }

    private List<TopicItem> topicPage(long moduleId, String method, int page, int pageSize, Object... args) throws Exception {
        // copyOf pads with two nulls that the next two lines replace, so extra arguments come
        // first and the range last. E.g. getParticipatedTopics(m, 1, 20, name, id) sends [name,
        // id, 20, 39] after the token; the end index is inclusive.
        Object[] params = Arrays.copyOf(args, args.length + 2);
        params[args.length] = page * pageSize;
        params[args.length + 1] = page * pageSize + pageSize - 1;
        return topicList(data(getForum(moduleId).client.call(method, params)));
    }

    /**
     * Turns a failed call into an exception carrying the server's result_text or the XML-RPC error
     * message, so paged loads can simply throw.
     */
    private HashMap<String, Object> data(ApiResult<HashMap<String, Object>> r) throws Exception {
        if (!r.success) {
            throw new Exception(r.message);
        }
        return r.data;
    }

    /**
     * Copies only success and message; data is left null for the caller to fill when success is
     * true.
     */
    private static <T> ApiResult<T> result(ApiResult<HashMap<String, Object>> r) {
        ApiResult<T> result = new ApiResult<T>();
        result.success = r.success;
        result.message = r.message;
        return result;
    }

    private static ApiResult<List<TopicItem>> topicResult(ApiResult<HashMap<String, Object>> r) {
        ApiResult<List<TopicItem>> result = result(r);
        if (r.success) {
            result.data = topicList(r.data);
        }
        return result;
    }

    private static ApiClient.SubscribeResult subscribeResult(ApiResult<HashMap<String, Object>> r) {
        ApiClient.SubscribeResult result = new ApiClient.SubscribeResult();
        result.success = r.success;
        result.message = r.message;
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<TopicItem> topicList(HashMap<String, Object> data) {
        List<TopicItem> topics = new ArrayList<TopicItem>();
        // Missing strings, dates and counts stay null; missing flags read as false, since only an
        // explicit true sets them.
        for (Object o : (Object[]) data.get("topics")) {
            HashMap<String, Object> m = (HashMap<String, Object>) o;
            TopicItem t = new TopicItem();
            t.topicId = (String) m.get("topic_id");
            t.forumId = (String) m.get("forum_id");
            t.title = (String) m.get("topic_title");
            t.authorName = (String) m.get("topic_author_name");
            t.lastReplyAuthorName = (String) m.get("last_reply_author_name");
            t.shortContent = (String) m.get("short_content");
            t.iconUrl = (String) m.get("icon_url");
            // The library hands XML-RPC dateTime values back as java.util.Date.
            t.postTime = (Date) m.get("post_time");
            t.lastReplyTime = (Date) m.get("last_reply_time");
            t.replyCount = (Integer) m.get("reply_number");
            t.viewCount = (Integer) m.get("view_number");
            t.likeCount = (Integer) m.get("like_count");
            t.isClosed = Boolean.TRUE.equals(m.get("is_closed"));
            t.isSubscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            t.canSubscribe = Boolean.TRUE.equals(m.get("can_subscribe"));
            t.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            topics.add(t);
        }
        return topics;
    }

    @SuppressWarnings("unchecked")
    private static List<SubForum> subForums(Object array) {
        List<SubForum> list = new ArrayList<SubForum>();
        // Each struct keeps parent_id, which getChildren matches, and sub_only, which makes
        // ForumBrowseFragment open another level instead of topics.
        for (Object o : (Object[]) array) {
            HashMap<String, Object> m = (HashMap<String, Object>) o;
            SubForum f = new SubForum();
            f.id = (String) m.get("forum_id");
            f.parentId = (String) m.get("parent_id");
            f.name = (String) m.get("forum_name");
            f.description = (String) m.get("description");
            f.logoUrl = (String) m.get("logo_url");
            f.subOnly = Boolean.TRUE.equals(m.get("sub_only"));
            f.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            list.add(f);
        }
        return list;
    }
}
