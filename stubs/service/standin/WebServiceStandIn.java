/*
 * Stand-in for the Cydenex JSON web service and its image host, which can't be had here.
 * It answers every call the client code makes, from the data in stubs/standin-data.json and from
 * what it is sent: plain http on 127.0.0.1:80 and https on 127.0.0.1:443 (certificate for
 * prod.example in stubs/standin.p12). Sign-in is a plain check of the accounts it holds, and
 * billing is not rebuilt: AuthorisePayment answers unpaid unless paymentAuthoriser is set, which
 * only test code does.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WebServiceStandIn {

	private static final long DAY = 24L * 3600 * 1000;
	/** Decides AuthorisePayment; null answers unpaid. Only tests set it. */
	public static volatile Predicate<JSONObject> paymentAuthoriser;

	private final long start = System.currentTimeMillis();
	private final JSONObject data;
	private final List<JSONObject> magazines = new ArrayList<JSONObject>();
	private final Map<Integer, List<JSONObject>> issues = new HashMap<Integer, List<JSONObject>>();
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private int nextId = 5000;
	private HttpServer http;
	private HttpsServer https;

	public WebServiceStandIn(String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		JSONArray mags = data.getJSONArray("magazines");
		for (int i = 0; i < mags.length(); i++) {
			JSONObject m = mags.getJSONObject(i);
			magazines.add(m);
			int id = m.getInt("MagID");
			double period = 365.0 / m.getInt("Frequency");
			long current = start - (long) (m.getDouble("phaseDays") * DAY);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int k = -2; k <= 1; k++) {
				long onSale = current + (long) (k * period * DAY);
				JSONObject iss = new JSONObject();
				iss.put("IssueID", id * 100 + k + 3);
				iss.put("IssueIdentity", "Issue " + (id * 10 + k + 3));
				iss.put("MagID", id);
				iss.put("IssueOnsale", date(onSale));
				iss.put("ImageAvailable", !m.optBoolean("noImages"));
				iss.put("IsInStock", k != 0 || !m.optBoolean("currentOutOfStock"));
				iss.put("EstimatedDispatchDate", date(Math.max(onSale, start) + 2 * DAY));
				list.add(iss);
			}
			issues.put(id, list);
		}
		JSONArray accs = data.getJSONArray("accounts");
		for (int i = 0; i < accs.length(); i++) {
			JSONObject a = accs.getJSONObject(i);
			a.put("cusID", nextId++);
			a.getJSONObject("primaryAddress").put("addID", nextId++);
			if (!a.has("secondaryAddresses")) a.put("secondaryAddresses", new JSONArray());
			if (!a.has("cards")) a.put("cards", new JSONArray());
			accounts.put(a.getString("username"), a);
		}
	}

	private static String date(long millis) {
		return "/Date(" + millis + ")/";
	}

	/** Starts http on 127.0.0.1:80 and https on 127.0.0.1:443. */
	public WebServiceStandIn start(String keyStore) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		http.start();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			int slash = path.lastIndexOf('/');
			if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/Scripts/WebServices/OutwardFacingServices.as")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
				Object d;
				synchronized (this) {
					d = call(path.substring(slash + 1), in);
				}
				if (d == null) {
					send(ex, 404, "text/plain", "Unknown service".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json; charset=utf-8",
							new JSONObject().put("d", d).toString().getBytes(StandardCharsets.UTF_8));
				}
			} else {
				// the image's path as sent, its escapes decoded
				String image = URLDecoder.decode(path, "UTF-8");
				byte[] jpeg = image(image);
				if (jpeg == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "image/jpeg", jpeg);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private byte[] image(String path) throws IOException, JSONException {
		int id;
		boolean available = false;
		if (path.startsWith("/Images/Mags/Cover/Issues/")) {
			id = Integer.parseInt(path.replaceAll("^.*/(\\d+)\\.jpg$", "$1"));
			List<JSONObject> list = issues.get(id / 100);
			for (int i = 0; list != null && i < list.size(); i++)
				if (list.get(i).getInt("IssueID") == id) available = list.get(i).getBoolean("ImageAvailable");
		} else {
			JSONObject m = null;
			for (JSONObject x : magazines) if (x.getString("CoverImage").equals(path)) m = x;
			if (m == null) return null;
			id = m.getInt("MagID");
			available = true;
		}
		if (!available) return null;
		boolean zoom = path.contains("/Zoom/");
		BufferedImage img = new BufferedImage(zoom ? 300 : 60, zoom ? 400 : 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((id * 37 % 100) / 100f, 0.6f, 0.85f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private long since(JSONObject in) throws Exception {
		String s = in.getString("LastModifiedSince");
		return new SimpleDateFormat(s.length() > 10 ? "yyyy/MM/dd HH:mm:ss" : "yyyy/MM/dd").parse(s).getTime();
	}

	private long changed(JSONObject m, String key) throws JSONException {
		return start - (long) (m.getDouble(key) * 60 * 1000);
	}

	private List<JSONObject> active(long since) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject m : magazines)
			if (!m.has("withdrawnMinutesAgo") && changed(m, "changedMinutesAgo") >= since) out.add(m);
		return out;
	}

	private static JSONObject magazine(JSONObject m) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : new String[] { "MagID", "Title", "BriefDescription", "Frequency", "CoverImage", "CategoryIDs" })
			out.put(k, m.get(k));
		return out;
	}

	private static JSONArray array(List<JSONObject> list) {
		JSONArray a = new JSONArray();
		for (JSONObject o : list) a.put(o);
		return a;
	}

	private JSONObject magazineById(int id) throws JSONException {
		for (JSONObject m : magazines)
			if (m.getInt("MagID") == id && !m.has("withdrawnMinutesAgo")) return m;
		return null;
	}

	/** The issues from the current one (the last on sale) on, oldest first. */
	private List<JSONObject> issuesFromCurrent(int magId) throws Exception {
		List<JSONObject> list = issues.get(magId);
		if (list == null || magazineById(magId) == null) return new ArrayList<JSONObject>();
		int current = 0;
		for (int i = 0; i < list.size(); i++)
			if (Long.parseLong(list.get(i).getString("IssueOnsale").replaceAll("\\D", "")) <= System.currentTimeMillis()) current = i;
		return list.subList(current, list.size());
	}

	private JSONArray prices(int magId) throws JSONException {
		JSONObject m = magazineById(magId);
		JSONArray out = new JSONArray();
		if (m == null) return out;
		JSONArray p = m.getJSONArray("prices");
		for (int i = 0; i < p.length(); i++)
			out.put(new JSONObject().put("Issues", p.getJSONArray(i).getInt(0)).put("Price", p.getJSONArray(i).getDouble(1)));
		return out;
	}

	private JSONObject account(JSONObject in) throws JSONException {
		JSONObject a = accounts.get(in.optString("username"));
		return a != null && a.getString("password").equals(in.optString("password")) ? a : null;
	}

	private static JSONObject publicAccount(JSONObject a) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : new String[] { "cusID", "username", "nameTitle", "nameFirst", "nameSur", "currency", "primaryAddress", "secondaryAddresses" })
			out.put(k, a.get(k));
		return out;
	}

	private JSONObject address(JSONObject in, int id) throws JSONException {
		JSONObject out = new JSONObject().put("addID", id);
		for (String k : new String[] { "description", "nameTitle", "nameFirst", "nameSur", "address1", "address2", "address3", "address4", "postcode", "country" })
			out.put(k, text(in, k));
		return out;
	}

	private JSONObject card(JSONObject in, int id) throws JSONException {
		String number = text(in, "cardNumber");
		return new JSONObject().put("cardId", id).put("cardPANLast4", number.length() > 4 ? number.substring(number.length() - 4) : number)
				.put("cardHolder", text(in, "cardHolder")).put("expiryDate", text(in, "expiryDate"))
				.put("AVSAdd1", text(in, "AVSAdd1")).put("AVSPC", text(in, "AVSPC"))
				.put("startDate", text(in, "startDate")).put("issueNo", text(in, "issueNo"));
	}

	private static String text(JSONObject in, String key) throws JSONException {
		return in.isNull(key) ? "" : in.getString(key);
	}

	private static JSONObject findById(JSONArray list, String key, int id) throws JSONException {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getInt(key) == id) return list.getJSONObject(i);
		return null;
	}

	private JSONObject findAddress(JSONObject account, int id) throws JSONException {
		JSONObject primary = account.getJSONObject("primaryAddress");
		return primary.getInt("addID") == id ? primary : findById(account.getJSONArray("secondaryAddresses"), "addID", id);
	}

	private static void copy(JSONObject from, JSONObject to) throws JSONException {
		for (Iterator<String> keys = from.keys(); keys.hasNext();) {
			String k = keys.next();
			to.put(k, from.get(k));
		}
	}

	private Object call(String name, JSONObject in) throws Exception {
		switch (name) {
		case "GetServerTime":
			return date(System.currentTimeMillis());
		case "CountActiveMagazines":
			return active(since(in)).size();
		case "GetActiveMagazines":
		case "GetActiveMagazinesRange": {
			List<JSONObject> list = active(since(in));
			if (name.endsWith("Range")) {
				int from = Math.min(in.getInt("startIndex"), list.size());
				list = list.subList(from, Math.min(list.size(), from + in.getInt("count")));
			}
			JSONArray out = new JSONArray();
			for (JSONObject m : list) out.put(magazine(m));
			return out;
		}
		case "GetInactiveMagazines": {
			JSONArray out = new JSONArray();
			for (JSONObject m : magazines)
				if (m.has("withdrawnMinutesAgo") && changed(m, "withdrawnMinutesAgo") >= since(in)) out.put(m.getInt("MagID"));
			return out;
		}
		case "GetMagsInCat": {
			JSONArray out = new JSONArray();
			for (JSONObject m : active(0)) {
				JSONArray cats = m.getJSONArray("CategoryIDs");
				for (int i = 0; i < cats.length(); i++)
					if (cats.getInt(i) == in.getInt("Cat_id")) out.put(magazine(m));
			}
			return out;
		}
		case "GetCategories":
			return data.getJSONArray("categories");
		case "GetIssues":
			return array(issuesFromCurrent(in.getInt("Mag_id")));
		case "GetIssues_1": {
			List<JSONObject> list = issuesFromCurrent(in.getInt("Mag_id"));
			return array(list.subList(0, Math.min(2, list.size())));
		}
		case "GetPrices":
			return prices(in.getInt("Mag_id"));
		case "GetPrices_1":
			return new JSONObject().put("Subscription", prices(in.getInt("Mag_id")));
		case "PasswordReminder":
			return accounts.containsKey(in.optString("Username"));
		case "AccountLookup": {
			JSONObject a = account(in);
			return a != null ? publicAccount(a) : new JSONObject().put("cusID", -1).put("username", in.optString("username"));
		}
		case "CreateAccount": {
			if (accounts.containsKey(in.optString("username")))
				return new JSONObject().put("cusID", -1).put("username", in.optString("username"));
			JSONObject a = new JSONObject().put("cusID", nextId++).put("username", in.getString("username"))
					.put("password", in.getString("password")).put("nameTitle", in.optString("nameTitle"))
					.put("nameFirst", in.optString("nameFirst")).put("nameSur", in.optString("nameSur"))
					.put("currency", in.optString("currency", "GBP")).put("secondaryAddresses", new JSONArray())
					.put("cards", new JSONArray());
			a.put("primaryAddress", address(in.put("description", "Default"), nextId++));
			accounts.put(a.getString("username"), a);
			return publicAccount(a);
		}
		default:
			return authenticated(name, in);
		}
	}

	private Object authenticated(String name, JSONObject in) throws Exception {
		JSONObject a = account(in);
		switch (name) {
		case "CreateAddress": {
			if (a == null) return address(in, -1);
			JSONObject address = address(in, nextId++);
			a.getJSONArray("secondaryAddresses").put(address);
			return address;
		}
		case "EditAddress": {
			JSONObject old = a == null ? null : findAddress(a, in.getInt("addID"));
			if (old == null) return address(in, -1);
			JSONObject address = address(in, in.getInt("addID"));
			copy(address, old);
			return address;
		}
		case "CreditCardLookup":
			if (a == null) return new JSONArray();
			return a.getJSONArray("cards");
		case "CreateCreditCard": {
			if (a == null) return -1;
			JSONObject card = card(in, nextId++);
			a.getJSONArray("cards").put(card);
			return card.getInt("cardId");
		}
		case "EditCreditCard": {
			JSONObject old = a == null ? null : findById(a.getJSONArray("cards"), "cardId", in.getInt("cardId"));
			if (old == null) return -1;
			JSONObject card = card(in, in.getInt("cardId"));
			copy(card, old);
			return card.getInt("cardId");
		}
		case "PurchaseItems":
			return purchase(a, in);
		case "AuthorisePayment": {
			Predicate<JSONObject> authoriser = paymentAuthoriser;
			boolean paid = a != null && authoriser != null && authoriser.test(in);
			return new JSONObject().put("isAuthorised", paid)
					.put("Remark", paid ? "Authorised" : "Payment not taken: this stand-in has no billing service");
		}
		default:
			return null;
		}
	}

	private JSONObject purchase(JSONObject a, JSONObject in) throws Exception {
		JSONArray invalid = new JSONArray();
		JSONArray items = in.getJSONArray("Items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			int magId = item.getInt("MagID");
			int issueId = item.getInt("IssueID");
			String reason = null;
			if (a == null) reason = "Account not recognised";
			else if (findAddress(a, in.getInt("addID")) == null) reason = "Delivery address not recognised";
			else if (magazineById(magId) == null) reason = "Magazine not available";
			else {
				boolean issueOk = issueId == 0;
				for (JSONObject iss : issuesFromCurrent(magId))
					if (iss.getInt("IssueID") == issueId) issueOk = iss.getBoolean("IsInStock");
				JSONObject price = item.getJSONObject("DC_Price");
				boolean priceOk = false;
				JSONArray prices = prices(magId);
				for (int p = 0; p < prices.length(); p++)
					priceOk |= prices.getJSONObject(p).getInt("Issues") == price.getInt("Issues")
							&& Math.abs(prices.getJSONObject(p).getDouble("Price") - price.getDouble("Price")) < 0.005;
				if (!issueOk) reason = "Issue not available";
				else if (!priceOk) reason = "Price not recognised";
			}
			if (reason != null)
				invalid.put(new JSONObject().put("MagID", magId).put("IssuesID", issueId).put("Reason", reason));
		}
		return new JSONObject().put("isOrderValid", invalid.length() == 0).put("TransactionId", in.optString("TransactionId"))
				.put("InvalidOrderedItems", invalid);
	}

	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "stubs";
		new WebServiceStandIn(dir + "/standin-data.json").start(dir + "/standin.p12");
		System.out.println("Web service stand-in listening on 127.0.0.1:80 and :443");
	}
}
