// Stand-in for the OAuth2/OpenID Connect sign-in service (identity provider) that OAuthAutoLoginFilter,
// OAuthCallbackServlet, OAuthTokenRefresher and LogoutServlet talk to. No registry serves such a service; this
// plain local one lets those parts run. It is a separate program (not started by the web application):
//   java -cp <war classes and libs> oauthprovider.SignInServiceStandIn <port> <client-id> <client-secret> \
//        <user>:<password>[:<role>,<role>...[:<group>,<group>...]] ...
// and is used only when application.properties/user.properties set oauth.enabled=true with
// oauth.authorize.url=http://{host}:<port>/authorize, oauth.token.url=http://{host}:<port>/token,
// oauth.userinfo.url=http://{host}:<port>/userinfo, oauth.logout.url=http://{host}:<port>/logout.
// Endpoints: /authorize (a login form; authorization code with PKCE S256), /token (authorization_code and
// refresh_token grants, client id and secret checked), /userinfo (bearer token), /logout (ends the sign-in and
// returns to post_logout_redirect_uri). Tokens are unsigned JWTs (alg "none") carrying sub, preferred_username,
// sid, roles and groups. It sets the agent cookies OAUTHAGENT-LOGIN and OAUTHAGENT-AT (browsers send cookies
// to every port of a host, so the web application sees them) and clears them at logout.
package oauthprovider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SignInServiceStandIn {

	private static final int TOKEN_SECONDS = 300;

	private static class Account {
		String password;
		List<String> roles = Arrays.asList();
		List<String> groups = Arrays.asList();
	}

	private static class Grant {
		String user, clientId, redirectUri, challenge, sid;
	}

	private final String clientId;
	private final String clientSecret;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
	/** access and refresh tokens that are still good, with their grant */
	private final Map<String, Grant> tokens = new ConcurrentHashMap<String, Grant>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();
	private final SecureRandom random = new SecureRandom();
	private String issuer;

	public SignInServiceStandIn(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: SignInServiceStandIn <port> <client-id> <client-secret> <user>:<password>[:roles[:groups]] ...");
			System.exit(2);
		}
		SignInServiceStandIn s = new SignInServiceStandIn(args[1], args[2]);
		for (int i = 3; i < args.length; i++) {
			String[] p = args[i].split(":", -1);
			s.addAccount(p[0], p[1], p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : "");
		}
		s.start(Integer.parseInt(args[0]));
		System.out.println("Sign-in service stand-in listening on " + s.issuer);
	}

	public void addAccount(String user, String password, String roles, String groups) {
		Account a = new Account();
		a.password = password;
		a.roles = split(roles);
		a.groups = split(groups);
		accounts.put(user, a);
	}

	private static List<String> split(String s) {
		return s == null || s.length() == 0 ? Arrays.<String>asList() : Arrays.asList(s.split(","));
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		issuer = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/authorize", this::authorize);
		server.createContext("/token", this::token);
		server.createContext("/userinfo", this::userinfo);
		server.createContext("/logout", this::logout);
		server.start();
		return server;
	}

	private String newSecret() {
		byte[] b = new byte[24];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			q.putAll(params(body(ex)));
		}
		if (!clientId.equals(q.get("client_id")) || q.get("redirect_uri") == null || !"code".equals(q.get("response_type"))) {
			send(ex, 400, "text/plain", "invalid_request");
			return;
		}
		Account account = accounts.get(q.get("username"));
		if (!"POST".equals(ex.getRequestMethod()) || account == null || !account.password.equals(q.get("password"))) {
			StringBuilder form = new StringBuilder("<html><body><h3>Sign in</h3>");
			if ("POST".equals(ex.getRequestMethod())) {
				form.append("<p>Wrong user name or password</p>");
			}
			form.append("<form method='post'>");
			for (String k : new String[] { "client_id", "redirect_uri", "response_type", "scope", "state", "code_challenge",
					"code_challenge_method" }) {
				if (q.get(k) != null) {
					form.append("<input type='hidden' name='").append(k).append("' value='").append(html(q.get(k))).append("'>");
				}
			}
			form.append("User <input name='username'> Password <input type='password' name='password'> <input type='submit'></form></body></html>");
			send(ex, 200, "text/html; charset=UTF-8", form.toString());
			return;
		}
		Grant g = new Grant();
		g.user = q.get("username");
		g.clientId = clientId;
		g.redirectUri = q.get("redirect_uri");
		g.challenge = q.get("code_challenge");
		g.sid = newSecret();
		String code = newSecret();
		codes.put(code, g);
		ex.getResponseHeaders().add("Set-Cookie", "OAUTHAGENT-LOGIN=" + g.sid + "; Path=/; HttpOnly");
		ex.getResponseHeaders().add("Set-Cookie", "OAUTHAGENT-AT=" + jwt(g, true) + "; Path=/; HttpOnly");
		String location = g.redirectUri + (g.redirectUri.indexOf('?') < 0 ? "?" : "&") + "code=" + enc(code)
				+ (q.get("state") != null ? "&state=" + enc(q.get("state")) : "");
		ex.getResponseHeaders().add("Location", location);
		send(ex, 302, "text/plain", "");
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> p = params(body(ex));
		if (!clientId.equals(p.get("client_id")) || !clientSecret.equals(p.get("client_secret"))) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_client\"}");
			return;
		}
		Grant g;
		if ("authorization_code".equals(p.get("grant_type"))) {
			g = codes.remove(p.get("code") == null ? "" : p.get("code"));
			// The verifier is always hashed as S256, whatever code_challenge_method the authorize
			// request gave, so a plain challenge, which RFC 7636 also allows, never matches. When
			// the request had no code_challenge at all, no verifier is asked for.
			if (g == null || !g.redirectUri.equals(p.get("redirect_uri")) || (g.challenge != null && !g.challenge.equals(s256(p.get("code_verifier"))))) {
				send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
		} else if ("refresh_token".equals(p.get("grant_type"))) {
			g = refreshTokens.remove(p.get("refresh_token") == null ? "" : p.get("refresh_token"));
			if (g == null) {
				send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
		} else {
			send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
			return;
		}
		String access = jwt(g, true);
		String refresh = newSecret();
		tokens.put(access, g);
		refreshTokens.put(refresh, g);
		JSONObject json = new JSONObject();
		json.put("access_token", access);
		json.put("id_token", jwt(g, false));
		json.put("refresh_token", refresh);
		json.put("token_type", "Bearer");
		json.put("expires_in", TOKEN_SECONDS);
		// The scope is a fixed list and ignores the scope requested at /authorize, whereas RFC
		// 6749 has the response report the scope actually granted.
		json.put("scope", "openid profile permissions role groups offline_access");
		send(ex, 200, "application/json", json.toJSONString());
	}

	private void userinfo(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// An access token is accepted for as long as it stays in tokens, which only logout
		// empties. That holds even after the exp it carries and the expires_in sent with it have
		// run out, whereas an OpenID Connect provider refuses an expired token, so a client here
		// never gets a 401 for an aged one.
		Grant g = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
		if (g == null) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
			return;
		}
		send(ex, 200, "application/json", claims(g, false).toJSONString());
	}

	private void logout(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String sid = null;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";\\s*")) {
				if (c.startsWith("OAUTHAGENT-LOGIN=")) {
					sid = c.substring("OAUTHAGENT-LOGIN=".length());
				}
			}
		}
		String hint = q.get("id_token_hint");
		for (Map<String, Grant> m : Arrays.asList(tokens, refreshTokens)) {
			for (Map.Entry<String, Grant> e : m.entrySet()) {
				if (e.getValue().sid.equals(sid) || (hint != null && hint.contains(".") && e.getValue().sid.equals(sidOf(hint)))) {
					m.remove(e.getKey());
				}
			}
		}
		ex.getResponseHeaders().add("Set-Cookie", "OAUTHAGENT-LOGIN=; Path=/; Max-Age=0");
		ex.getResponseHeaders().add("Set-Cookie", "OAUTHAGENT-AT=; Path=/; Max-Age=0");
		String back = q.get("post_logout_redirect_uri");
		if (back != null) {
			ex.getResponseHeaders().add("Location", back);
			send(ex, 302, "text/plain", "");
		} else {
			send(ex, 200, "text/plain", "Signed out");
		}
	}

	private static String sidOf(String jwt) {
		try {
			String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
			Object o = new org.json.simple.parser.JSONParser().parse(payload);
			return o instanceof JSONObject ? (String) ((JSONObject) o).get("sid") : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The claims never carry a nonce, because the authorize form does not pass one on and Grant
	 * does not store it. OpenID Connect, by contrast, has the ID token repeat the nonce of the
	 * authentication request when one was sent.
	 */
	private JSONObject claims(Grant g, boolean access) {
		Account a = accounts.get(g.user);
		long now = System.currentTimeMillis() / 1000;
		JSONObject c = new JSONObject();
		c.put("iss", issuer);
		c.put("sub", g.user);
		c.put("aud", g.clientId);
		c.put("preferred_username", g.user);
		c.put("sid", g.sid);
		c.put("iat", now);
		c.put("exp", now + TOKEN_SECONDS);
		JSONArray roles = new JSONArray();
		roles.addAll(a.roles);
		c.put("roles", roles);
		JSONArray groups = new JSONArray();
		groups.addAll(a.groups);
		c.put("groups", groups);
		if (access) {
			c.put("jti", newSecret());
		}
		return c;
	}

	private String jwt(Grant g, boolean access) {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(claims(g, access).toJSONString().getBytes(StandardCharsets.UTF_8)) + ".";
	}

	private static String s256(String verifier) {
		if (verifier == null) {
			return null;
		}
		try {
			return Base64.getUrlEncoder().withoutPadding()
					.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null) {
			return m;
		}
		for (String part : s.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		}
		ex.close();
	}
}
