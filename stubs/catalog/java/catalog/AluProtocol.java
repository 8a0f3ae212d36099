package catalog;

import catalog.CatalogStore.Category;
import catalog.CatalogStore.Item;
import catalog.CatalogStore.Price;
import catalog.CatalogStore.Purchase;
import catalog.CatalogStore.Refused;
import catalog.CatalogStore.Sort;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ALU JSON-RPC 2.0 protocol of the catalog stand-in, as ALUODPClient speaks it: one request body in,
 * one answer out, all answers built from the CatalogStore.
 */
class AluProtocol {
	/** ALUODPClient.SHARED_SECRET_PART_1, the start of the login hash input. */
	static final String SHARED_SECRET = "SHARED_SECRET_PLACEHOLDER";
	static final int ROOT = 1, CATEGORY = 2, CONTENT_ITEM = 10, CONTENT_KEYWORD = 11;
	static final int PURCHASE_ERROR = 501, AUTH_ERROR = 515, CONTENT_MISSING = 507, AUTH_KEY_EXPIRED = 508,
			NOT_OWNED = 512, TELL_A_FRIEND_NOT_ALLOWED = 540, INVALID_SEARCH = 2017;
	static final long MONTH = 30L * 24 * 3600 * 1000;

	static class Fault extends RuntimeException {
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final CatalogStore store;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();

	AluProtocol(CatalogStore store) {
		this.store = store;
	}

	/** Answers one request; base is the server's own URL (http://localhost:port) for the URLs handed out. */
	String handle(String body, String authKey, String base) {
		JsonObject answer = new JsonObject();
		answer.addProperty("jsonrpc", "2.0");
		JsonElement id = JsonNull.INSTANCE;
		try {
			JsonObject request = JsonParser.parseString(body).getAsJsonObject();
			if (request.has("id"))
				id = request.get("id");
			JsonObject params = request.has("params") && request.get("params").isJsonObject()
					? request.getAsJsonObject("params") : new JsonObject();
			answer.add("result", call(str(request, "method"), params, authKey, base));
		} catch (Fault f) {
			answer.add("error", error(f.code, f.getMessage()));
		} catch (Refused r) {
			answer.add("error", error(REFUSAL_CODES[r.reason.ordinal()], r.getMessage()));
		} catch (RuntimeException e) {
			answer.add("error", error(-32602, "Invalid request: " + e));
		}
		answer.add("id", id);
		return gson.toJson(answer);
	}

	/** The error codes of CatalogStore.Refusal NOT_FOUND, UNPAID, NOT_OWNED, NOT_ALLOWED, INVALID. */
	static final int[] REFUSAL_CODES = { CONTENT_MISSING, PURCHASE_ERROR, NOT_OWNED, TELL_A_FRIEND_NOT_ALLOWED, -32602 };

	private static JsonObject error(int code, String message) {
		return obj("code", code, "message", message);
	}

	private JsonObject call(String method, JsonObject p, String authKey, String base) {
		if ("startSession".equals(method))
			return startSession(p);
		if ("loginAndCheckLicense".equals(method)) {
			try {
				item(p);
			} catch (Refused r) { // the error name the licence service reads for "no content matches keyword"
				throw new Fault(CONTENT_MISSING, "PROXY_EX_SUBSCRIPTIONS: " + r.getMessage());
			}
			throw new Fault(NOT_OWNED, "No licence");
		}
		String sub = store.subscriber(authKey);
		if (sub == null)
			throw new Fault(AUTH_KEY_EXPIRED, "Auth key missing or expired");
		JsonObject r = new JsonObject(); // the answer of the commands that return nothing
		switch (method) {
		case "checkLicense":
		case "purchaseLicense":
			throw new Fault(NOT_OWNED, "No licence");
		case "initSession": {
			JsonObject rp = p.getAsJsonObject("rootParams");
			JsonArray roots = page(categoryMenu(store.root(), rp, base), rp);
			JsonArray bookmarks = page(bookmarks(sub, base), p.getAsJsonObject("bookmarksParams"));
			return obj("roots", roots, "rootListSize", roots.size(), "purchaseHistory",
					page(history(sub, base), p.getAsJsonObject("historyParams")), "bookmarks", bookmarks,
					"bookmarkListSize", bookmarks.size());
		}
		case "getRoot":
		case "getCategory": {
			Category c = store.category(idValue(p));
			List<JsonObject> menu = categoryMenu(c, p.getAsJsonObject("params"), base);
			return obj("currentNode", node(c, base), "menu", page(menu, p.getAsJsonObject("params")), "menuSize", menu.size());
		}
		case "getBannerAds": {
			JsonArray items = new JsonArray();
			for (CatalogStore.Banner b : store.banners(idValue(p)))
				items.add(obj("url", base + "/images/" + b.image, "id", id(CONTENT_KEYWORD, b.item), "weight", b.weight));
			return obj("items", items);
		}
		case "getItem": {
			Item it = item(p);
			return obj("nodeInfo", node(it, base), "fileSize", it.size, "developersEmail", it.email,
					"previews", previews(it, base), "prices", prices(it), "productInventoryInfo", inventory(sub, it));
		}
		case "search": {
			List<String> words = CatalogStore.words(p.has("keyword") ? str(p, "keyword") : null);
			if (words.isEmpty())
				throw new Fault(INVALID_SEARCH, "Invalid search");
			Category scope = p.has("id") ? store.category(idValue(p)) : null;
			JsonObject d = p.getAsJsonObject("params");
			List<JsonObject> menu = new ArrayList<>();
			for (Item it : arrange(store.search(words, scope), d))
				menu.add(node(it, base));
			return obj("currentNode", obj("id", id(CATEGORY, "search"), "name", str(p, "keyword")),
					"menu", page(menu, d), "menuSize", menu.size());
		}
		case "getBookmarks": {
			JsonArray menu = page(bookmarks(sub, base), p.getAsJsonObject("params"));
			return obj("menu", menu, "menuSize", menu.size());
		}
		case "addBookmark":
			store.addBookmark(sub, item(p));
			return r;
		case "removeBookmark":
			store.removeBookmark(sub, item(p));
			return r;
		case "getPurchaseHistory": {
			JsonArray list = page(history(sub, base), p.getAsJsonObject("params"));
			return obj("productList", list, "listSize", list.size());
		}
		case "purchaseContent":
		case "downloadContent": {
			Item it = item(p);
			Purchase t = method.equals("purchaseContent") ? store.purchase(sub, it, str(p, "purchaseToken"))
					: store.download(sub, it);
			return obj("transactionId", t.transactionId, "url", base + "/packages/" + it.keyword + ".apk");
		}
		case "deliveryNotify":
			store.deliveryNotify(sub, str(p, "transactionId"), p.get("code").getAsInt(),
					p.has("message") ? str(p, "message") : "");
			return r;
		case "rateContent":
			store.rate(sub, item(p), p.get("rating").getAsInt());
			return r;
		case "reportProblem":
			store.reportProblem(sub, item(p), p.has("code") ? p.get("code").getAsInt() : 0);
			return r;
		case "tellAFriend":
			store.tellAFriend(sub, item(p), str(p, "targetMobileNumber"), p.has("message") ? str(p, "message") : "");
			return r;
		case "cancelSubscription":
			store.cancelSubscription(sub, item(p));
			return r;
		case "getClientUpdate": {
			CatalogStore.ClientUpdate u = store.data.clientUpdate;
			if (u == null)
				throw new Fault(CONTENT_MISSING, "No client update");
			return obj("nodeInfo", node(u.item, base), "fileSize", u.item.size, "versionCode", u.versionCode,
					"previews", previews(u.item, base), "prices", prices(u.item));
		}
		default:
			throw new Fault(-32601, "Method not found: " + method);
		}
	}

	// ---- login ----

	/**
	 * Checks hash = base64(SHA-1(secret + msisdn + millis / 10^6 + deviceId)), allowing the neighbouring
	 * time slots, and issues a random 32-byte token, AES/ECB/PKCS5-encrypted with a random key; the
	 * client decrypts it and sends base64(token) as x-auth-key from then on.
	 */
	private JsonObject startSession(JsonObject p) {
		String msisdn = optValue(p, "subscriberId"), device = optValue(p, "deviceId");
		String hash = str(p, "hash");
		long slot = System.currentTimeMillis() / 1000000L;
		try {
			boolean ok = false;
			for (long s = slot - 1; s <= slot + 1; s++) {
				byte[] in = (SHARED_SECRET + msisdn + s + device).getBytes(StandardCharsets.UTF_8);
				ok |= hash.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(in)));
			}
			if (!ok)
				throw new Fault(AUTH_ERROR, "Authentication failed");
			byte[] token = new byte[32], key = new byte[16];
			random.nextBytes(token);
			random.nextBytes(key);
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			store.addSession(Base64.getEncoder().encodeToString(token), msisdn);
			return obj("authenticationToken", Base64.getEncoder().encodeToString(aes.doFinal(token)),
					"symmetricKey", Base64.getEncoder().encodeToString(key));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- params ----

	private static String str(JsonObject o, String name) {
		if (o == null || !o.has(name) || o.get(name).isJsonNull())
			throw new Fault(-32602, "Missing " + name);
		return o.get(name).getAsString();
	}

	/** The value of an {value} object, or "null" when absent, as the client's string concatenation gives. */
	private static String optValue(JsonObject p, String name) {
		JsonObject o = p.has(name) && p.get(name).isJsonObject() ? p.getAsJsonObject(name) : null;
		return o != null && o.has("value") && !o.get("value").isJsonNull() ? o.get("value").getAsString() : "null";
	}

	private static String idValue(JsonObject p) {
		return str(p.getAsJsonObject("id"), "value");
	}

	private Item item(JsonObject p) {
		return store.item(idValue(p));
	}

	private List<Item> arrange(List<Item> items, JsonObject d) {
		Sort sort = null;
		boolean ascending = true;
		JsonArray sp = d != null && d.has("sortingParameters") && d.get("sortingParameters").isJsonArray()
				? d.getAsJsonArray("sortingParameters") : null;
		if (sp != null && sp.size() > 0) {
			JsonObject s = sp.get(0).getAsJsonObject();
			sort = sort(str(s, "type"));
			ascending = s.has("isAscendingOrder") && s.get("isAscendingOrder").getAsBoolean();
		}
		boolean freeOnly = d != null && d.has("priceFilterOption") && d.get("priceFilterOption").getAsInt() == 1;
		return store.arrange(items, sort, ascending, freeOnly);
	}

	/** The sortingParameters types, in the order of CatalogStore.Sort. */
	static final List<String> SORTS = Arrays.asList("User Rating", "Alphabetical Order", "Publish Time",
			"Suggested Price", "Number of downloads", "Content Provider");

	private static Sort sort(String type) {
		int i = SORTS.indexOf(type.trim());
		if (i < 0)
			throw new Fault(-32602, "Unknown sort " + type);
		return Sort.values()[i];
	}

	/** One page: startIndex, maxResults (<= 0 means all). */
	private static JsonArray page(List<JsonObject> all, JsonObject d) {
		int start = d != null && d.has("startIndex") ? Math.max(0, d.get("startIndex").getAsInt()) : 0;
		int max = d != null && d.has("maxResults") ? d.get("maxResults").getAsInt() : 0;
		int end = max <= 0 ? all.size() : (int) Math.min(all.size(), (long) start + max);
		JsonArray out = new JsonArray();
		for (int i = start; i < end; i++)
			out.add(all.get(i));
		return out;
	}

	// ---- answers ----

	/** A JSON object of name/value pairs: strings, numbers, booleans or JSON elements. */
	static JsonObject obj(Object... nameValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < nameValues.length; i += 2) {
			Object v = nameValues[i + 1];
			o.add((String) nameValues[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number
					? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
					: new JsonPrimitive(String.valueOf(v)));
		}
		return o;
	}

	private static JsonObject id(int type, String value) {
		return obj("type", type, "value", value);
	}

	/** Sub-categories in data order, then the category's items, filtered and sorted as asked. */
	private List<JsonObject> categoryMenu(Category c, JsonObject d, String base) {
		List<JsonObject> menu = new ArrayList<>();
		for (Category s : store.subCategories(c))
			menu.add(node(s, base));
		for (Item it : arrange(store.items(c), d))
			menu.add(node(it, base));
		return menu;
	}

	private JsonObject node(Category c, String base) {
		JsonObject n = obj("id", id(c == store.root() ? ROOT : CATEGORY, c.id), "name", c.name);
		if (c.icon != null)
			n.addProperty("iconUrl", base + "/images/" + c.icon);
		return n;
	}

	private JsonObject node(Item it, String base) {
		double[] rating = store.rating(it);
		return obj("id", id(CONTENT_ITEM, it.id), "itemId", id(CONTENT_KEYWORD, it.keyword), "name", it.name,
				"description", it.description, "partnerName", it.publisher, "mediaType", it.mediaType,
				"ratingInfo", obj("numRatings", (int) rating[0], "averageRating", rating[1]),
				"suggestedPrice", it.prices.isEmpty() ? "0" : it.prices.get(0).price, "contentRating", it.contentRating,
				"iconUrl", base + "/images/" + it.icon, "developersEmail", it.email, "Network Usage", it.networkUsage,
				"Is Widget", false, "AOC Override Message", it.aoc, "LBS Contract", false, "LBS Message", "");
	}

	private static JsonArray previews(Item it, String base) {
		JsonArray a = new JsonArray();
		for (String file : it.previews)
			a.add(obj("fileUrl", base + "/images/" + file));
		return a;
	}

	private static JsonArray prices(Item it) {
		JsonArray a = new JsonArray();
		for (Price pr : it.prices)
			a.add(obj("price", pr.price, "purchaseToken", pr.token, "priceType", pr.type, "description",
					pr.description == null ? pr.type : pr.description, "AOC Override Message", pr.aoc == null ? "" : pr.aoc));
		return a;
	}

	/** The subscriber's standing with an item, as productInventoryInfo and purchase history entries carry it. */
	private JsonObject inventory(String sub, Item it) {
		Purchase p = store.owned(sub, it);
		Integer rating = store.ratings(sub).get(it.keyword);
		JsonObject o = obj("purchaseTime", p == null ? "" : Instant.ofEpochMilli(p.time).toString(), "isPurchased", p != null,
				"terms", p == null ? "" : p.priceType,
				"expirationTime", p == null || !p.isSubscription() ? "" : Instant.ofEpochMilli(p.time + MONTH).toString(),
				"usersRating", rating == null ? 0 : rating, "purchasedVersionCode", p == null ? "" : p.versionCode,
				"contentIdentifier", it.locator, "isDownloadable", p != null, "isSubscriptionCancelled", p != null && p.cancelled,
				"isDiscoverable", true);
		if (p != null && !p.versionCode.equals(it.versionCode))
			o.add("upgradeVersionId", id(CONTENT_KEYWORD, it.keyword));
		return o;
	}

	private List<JsonObject> history(String sub, String base) {
		List<JsonObject> out = new ArrayList<>();
		for (Purchase p : store.history(sub)) {
			Item it = store.item(p.item);
			JsonObject o = inventory(sub, it);
			o.add("nodeInfo", node(it, base));
			out.add(o);
		}
		return out;
	}

	private List<JsonObject> bookmarks(String sub, String base) {
		List<JsonObject> out = new ArrayList<>();
		for (String keyword : store.bookmarks(sub))
			out.add(node(store.item(keyword), base));
		return out;
	}
}
