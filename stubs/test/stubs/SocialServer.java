package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stands for Twitter's and Facebook's servers: one loopback HTTP server (the JDK's
 * com.sun.net.httpserver) for one user. For Twitter it hands out OAuth request and access tokens
 * (the authorisation page approves at once and sends the browser back to the callback), answers
 * account settings and users/show, and keeps the statuses updated, in the JSON that twitter4j
 * reads. For Facebook it answers the graph's "me" (id and name), keeps what is posted to
 * "me/feed" and answers its id, and expires a session (auth.expireSession). Tokens and ids are
 * made here and kept; the API answers only kept access tokens.
 */
public class SocialServer
{
	/** The user's name on both services. */
	public static volatile String userName;
	/** The statuses tweeted, in order. */
	public static final List<String> tweets = Collections.synchronizedList(new ArrayList<String>());
	/** The posts on the user's wall, each as its fields by name. */
	public static final List<Map<String, String>> wallPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static final Random random = new Random();
	private static final long userId = 1 + random.nextInt(Integer.MAX_VALUE);
	private static final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private static HttpServer server;

	/** Starts the server once on a free loopback port, forgets what it kept, and answers its base URL. */
	public static String start(String user)
	{
		if (server == null)
		{
			try
			{
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			server.createContext("/", SocialServer::handle);
			server.start();
		}
		userName = user;
		tweets.clear();
		wallPosts.clear();
		callbacks.clear();
		verifiers.clear();
		accessTokens.clear();
		return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/";
	}

	/** A Facebook access token for the user, as the login dialog would get it. */
	public static String facebookToken()
	{
		String token = newToken();
		accessTokens.add(token);
		return token;
	}

	private static String newToken()
	{
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> p = parameters(exchange);
		String path = exchange.getRequestURI().getPath();
		// A request with no token has an unknown one.
		String token = p.containsKey("access_token") ? p.get("access_token") : p.getOrDefault("oauth_token", "");
		String user = "{\"id\":" + userId + ",\"name\":" + JSONObject.quote(userName) + "}";
		String answer;
		if (path.equals("/oauth/request_token"))
		{
			String requestToken = newToken();
			callbacks.put(requestToken, p.get("oauth_callback"));
			answer = "oauth_token=" + requestToken + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true";
		}
		else if (path.equals("/oauth/authorize") && callbacks.containsKey(token))
		{
			String verifier = newToken();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		}
		else if (path.equals("/oauth/access_token") && p.get("oauth_verifier") != null && p.get("oauth_verifier").equals(verifiers.remove(token)))
		{
			// twitter4j takes the user id from the token's start.
			String accessToken = userId + "-" + newToken();
			accessTokens.add(accessToken);
			answer = "oauth_token=" + accessToken + "&oauth_token_secret=" + newToken() + "&user_id=" + userId;
		}
		else if (!accessTokens.contains(token))
		{
			send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		else if (path.equals("/1.1/account/settings.json"))
			answer = "{\"screen_name\":\"user" + userId + "\",\"language\":\"en\",\"allow_dms_from\":\"following\",\"sleep_time\":{\"enabled\":false,\"start_time\":null,\"end_time\":null}}";
		else if (path.equals("/1.1/users/show.json") && Long.toString(userId).equals(p.get("user_id")))
			answer = user;
		else if (path.equals("/1.1/statuses/update.json"))
		{
			tweets.add(p.get("status"));
			answer = "{\"id\":" + tweets.size() + ",\"text\":" + JSONObject.quote(p.get("status")) + ",\"user\":" + user + "}";
		}
		else if (path.equals("/me"))
			answer = user;
		else if (path.equals("/me/feed"))
		{
			wallPosts.add(p);
			answer = "{\"id\":\"" + userId + "_" + wallPosts.size() + "\"}";
		}
		else if (path.equals("/restserver.php") && "auth.expireSession".equals(p.get("method")))
		{
			accessTokens.remove(token);
			answer = "true";
		}
		else
		{
			send(exchange, 404, "{}");
			return;
		}
		send(exchange, 200, answer);
	}

	private static void send(HttpExchange exchange, int status, String answer) throws IOException
	{
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** The query's, the body's (form or multipart) and the OAuth header's parameters. */
	private static Map<String, String> parameters(HttpExchange exchange) throws IOException
	{
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			put(Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body), p, false);
		else
			put(Pattern.compile("([^&=]+)=([^&]*)").matcher(body), p, true);
		put(Pattern.compile("([^&=]+)=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery())), p, true);
		put(Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))), p, true);
		return p;
	}

	private static void put(Matcher matcher, Map<String, String> p, boolean encoded)
	{
		while (matcher.find())
			p.put(matcher.group(1), encoded ? URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8) : matcher.group(2));
	}
}
