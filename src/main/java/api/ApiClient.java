/*
 * Folds each XML-RPC exchange into an ApiResult: call sends the request, reads the reply struct,
 * and turns a protocol failure into a failed result instead of an exception. login is the only
 * place the token changes, so isSignedIn reflects the last successful login on this instance. The
 * static helpers build pages of the forum's web site from the client's url, dropping the XML-RPC
 * path.
 */
package api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import model.Forum;

/**
 * The XML-RPC client of one forum server. Every call carries the session token that login
 * returned ("" for a guest); every answer is a struct with "result" and "result_text".
 */
public class ApiClient {
    /**
     * success starts false and stays false when the call itself fails; data is null only in that
     * case.
     */
    public static class ApiResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public static class SubscribeResult {
        public boolean success;
        public String message;
    }

    public final String url;
    public String token = "";
    private final XmlRpcClient client = new XmlRpcClient();

    public ApiClient(String url) throws MalformedURLException {
        this.url = url;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        // Both are in milliseconds: up to 10 seconds to connect and 30 to wait for the reply.
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
    }

    public boolean isSignedIn() {
        return token.length() > 0;
    }

    @SuppressWarnings("unchecked")
    public ApiResult<HashMap<String, Object>> call(String method, Object... params) {
        Object[] args = new Object[params.length + 1];
        args[0] = token;
        for (int i = 0; i < params.length; i++) {
            // Nulls are sent as empty strings; e.g. call("get_user_topic", null, "5") sends
            // [token, "", "5"].
            args[i + 1] = params[i] == null ? "" : params[i];
        }
        ApiResult<HashMap<String, Object>> result = new ApiResult<HashMap<String, Object>>();
        try {
            result.data = (HashMap<String, Object>) client.execute(method, args);
            // Only an explicit false counts as failure, so a reply without "result" is treated as
            // success.
            result.success = !Boolean.FALSE.equals(result.data.get("result"));
            result.message = (String) result.data.get("result_text");
        } catch (XmlRpcException ex) {
            // success stays false and data null here, so callers must test success before reading
            // data.
            result.message = ex.getMessage();
        }
        return result;
    }

    public ApiResult<HashMap<String, Object>> login(String userName, String password) {
        ApiResult<HashMap<String, Object>> result = call("login", userName, password);
        if (result.success) {
            token = (String) result.data.get("token");
        }
        return result;
    }

    /**
     * The forum's web site: the server address without the XML-RPC path.
     */
    public static String getSiteUrl(Forum forum) {
        try {
            URL u = new URL(forum.client.url);
            // The port is -1 when the url gives none, and this constructor then writes no port, so
            // only the scheme, the host and any explicit port remain.
            return new URL(u.getProtocol(), u.getHost(), u.getPort(), "").toString();
        } catch (MalformedURLException ex) {
            return forum.client.url;
        }
    }

    public static String getTopicShareUrl(Forum forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        return getSiteUrl(forum) + (isAnnouncement ? "/announcement/" : "/topic/") + topicId + "?f=" + forumId;
    }

    public static String getConversationUrl(Forum forum, String conversationId) {
        return getSiteUrl(forum) + "/conversation/" + conversationId;
    }
}
