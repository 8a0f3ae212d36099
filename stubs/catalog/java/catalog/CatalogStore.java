package catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The catalog stand-in's data model, free of any wire protocol: the catalog read from the data file
 * (categories, items, banners, the client update) and the server's own state (sessions, bookmarks,
 * purchases, ratings, logs), written to the state file after each change when one is named.
 */
public class CatalogStore {

	/** Why a request is refused; each protocol maps these to its own error codes. */
	public enum Refusal { NOT_FOUND, UNPAID, NOT_OWNED, NOT_ALLOWED, INVALID }

	public static class Refused extends RuntimeException {
		public final Refusal reason;

		Refused(Refusal reason, String message) {
			super(message);
			this.reason = reason;
		}
	}

	/** Sort orders the protocols ask for. */
	public enum Sort { RATING, NAME, PUBLISHED, PRICE, DOWNLOADS, PUBLISHER }

	static class Banner { String image, item; int weight = 1; }

	static class Category {
		String id, name, parent, icon;
		List<String> aliases = new ArrayList<>();
		List<Banner> banners = new ArrayList<>();
	}

	static class Price { String token, price, type, description, aoc; }

	static class Item {
		String id, keyword, name, description, publisher, email, mediaType, contentRating, icon, published, locator;
		String versionCode = "1.0", networkUsage = "", aoc = "";
		@SerializedName("package") String packageFile;
		List<String> categories = new ArrayList<>(), previews = new ArrayList<>();
		List<Price> prices = new ArrayList<>();
		double rating;
		int ratings, downloads;
		/** Package length; read off the package file, or given for a package served as zero bytes. */
		long size;
		boolean tellAFriend = true;
	}

	static class ClientUpdate { String versionCode; Item item; }

	static class Data {
		Category root;
		List<Category> categories = new ArrayList<>();
		List<Item> items = new ArrayList<>();
		ClientUpdate clientUpdate;
	}

	public static class Purchase {
		public final String transactionId, subscriber, item, purchaseToken, price, priceType, versionCode;
		public final long time;
		public final boolean cancelled;

		Purchase(String transactionId, String subscriber, String item, String purchaseToken, String price,
				String priceType, String versionCode, long time, boolean cancelled) {
			this.transactionId = transactionId;
			this.subscriber = subscriber;
			this.item = item;
			this.purchaseToken = purchaseToken;
			this.price = price;
			this.priceType = priceType;
			this.versionCode = versionCode;
			this.time = time;
			this.cancelled = cancelled;
		}

		public boolean isSubscription() {
			return priceType != null && priceType.toLowerCase(Locale.ROOT).contains("subscription");
		}
	}

	/** A logged request: a delivery notification, a tell-a-friend message or a problem report (kind). */
	public static class Event {
		public final String kind, subscriber, item, transactionId, number, message;
		public final int code;
		public final long time = System.currentTimeMillis();

		Event(String kind, String subscriber, String item, String transactionId, String number, String message, int code) {
			this.kind = kind;
			this.subscriber = subscriber;
			this.item = item;
			this.transactionId = transactionId;
			this.number = number;
			this.message = message;
			this.code = code;
		}
	}

	static class State {
		Map<String, String> sessions = new HashMap<>();
		Map<String, List<String>> bookmarks = new HashMap<>();
		Map<String, List<Purchase>> purchases = new HashMap<>();
		Map<String, Purchase> pending = new HashMap<>();
		Map<String, Map<String, Integer>> ratings = new HashMap<>();
		Map<String, Integer> downloads = new HashMap<>();
		List<Event> events = new ArrayList<>();
		long nextTransaction = 1;
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	final File dataDir;
	final Data data;
	private final File stateFile;
	private final CatalogServer billing;
	private final Map<String, Category> categories = new LinkedHashMap<>();
	private final Map<String, Item> items = new LinkedHashMap<>();
	private State state = new State();

	CatalogStore(File dataDir, File stateFile, CatalogServer billing) throws IOException {
		this.dataDir = dataDir;
		this.stateFile = stateFile;
		this.billing = billing;
		try (Reader r = Files.newBufferedReader(new File(dataDir, "catalog.json").toPath(), StandardCharsets.UTF_8)) {
			data = GSON.fromJson(r, Data.class);
		}
		for (Category c : data.categories)
			categories.put(c.id, c);
		List<Item> all = new ArrayList<>(data.items);
		if (data.clientUpdate != null)
			all.add(data.clientUpdate.item);
		for (Item it : all) {
			if (it.packageFile != null)
				it.size = packageFile(it).length();
			items.put(it.keyword, it);
		}
		if (stateFile != null && stateFile.exists()) {
			try (Reader r = Files.newBufferedReader(stateFile.toPath(), StandardCharsets.UTF_8)) {
				state = GSON.fromJson(r, State.class);
			}
		}
	}

	private void save() {
		if (stateFile == null)
			return;
		try {
			File tmp = new File(stateFile.getPath() + ".tmp");
			try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
				GSON.toJson(state, w);
			}
			Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException("Cannot write state file " + stateFile, e);
		}
	}

	// ---- catalog ----

	Category root() {
		return data.root;
	}

	/** A category by id or alias; the root answers to its own id and aliases. */
	Category category(String id) {
		if (data.root.id.equals(id) || data.root.aliases.contains(id))
			return data.root;
		Category c = categories.get(id);
		if (c == null)
			throw new Refused(Refusal.NOT_FOUND, "No category " + id);
		return c;
	}

	/** The banners of a category; none for an unknown one. */
	List<Banner> banners(String categoryId) {
		try {
			return category(categoryId).banners;
		} catch (Refused e) {
			return new ArrayList<>();
		}
	}

	/** An item by keyword or by id. */
	Item item(String idOrKeyword) {
		Item it = items.get(idOrKeyword);
		if (it == null)
			for (Item i : items.values())
				if (i.id.equals(idOrKeyword))
					it = i;
		if (it == null)
			throw new Refused(Refusal.NOT_FOUND, "No item " + idOrKeyword);
		return it;
	}

	File packageFile(Item it) {
		return it.packageFile == null ? null : new File(new File(dataDir, "packages"), it.packageFile);
	}

	List<Category> subCategories(Category c) {
		List<Category> out = new ArrayList<>();
		for (Category s : data.categories)
			if (c.id.equals(s.parent))
				out.add(s);
		return out;
	}

	/** Items listed directly in category c, in data order. */
	List<Item> items(Category c) {
		List<Item> out = new ArrayList<>();
		for (Item it : data.items)
			if (it.categories.contains(c.id))
				out.add(it);
		return out;
	}

	private boolean within(Item it, Category scope) {
		for (String id : it.categories)
			for (Category c = categories.get(id); c != null; c = categories.get(c.parent))
				if (c == scope)
					return true;
		return scope == data.root;
	}

	/** The words of a query: runs of letters and digits, lower case. */
	static List<String> words(String query) {
		List<String> out = new ArrayList<>();
		for (String w : (query == null ? "" : query).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			if (!w.isEmpty())
				out.add(w);
		return out;
	}

	/** Listed items within scope (null = all) whose name, description or publisher hold every word. */
	List<Item> search(List<String> words, Category scope) {
		List<Item> out = new ArrayList<>();
		for (Item it : data.items) {
			String text = (it.name + " " + it.description + " " + it.publisher).toLowerCase(Locale.ROOT);
			boolean all = scope == null || within(it, scope);
			for (String w : words)
				all &= text.contains(w);
			if (all)
				out.add(it);
		}
		return out;
	}

	static double price(Item it) {
		return it.prices.isEmpty() ? 0 : Double.parseDouble(it.prices.get(0).price);
	}

	static boolean isFree(Item it) {
		return price(it) == 0;
	}

	/** Drops priced items when freeOnly, then sorts by the given order (null = data order). */
	List<Item> arrange(List<Item> list, Sort sort, boolean ascending, boolean freeOnly) {
		List<Item> out = new ArrayList<>();
		for (Item it : list)
			if (!freeOnly || isFree(it))
				out.add(it);
		if (sort == null)
			return out;
		Comparator<Item> byName = Comparator.comparing(it -> it.name.toLowerCase(Locale.ROOT));
		Comparator<Item> c;
		switch (sort) {
		case RATING: c = Comparator.comparingDouble(it -> rating(it)[1]); break;
		case PUBLISHED: c = Comparator.comparing(it -> it.published); break;
		case PRICE: c = Comparator.comparingDouble(CatalogStore::price); break;
		case DOWNLOADS: c = Comparator.comparingInt(this::downloads); break;
		case PUBLISHER: c = Comparator.comparing(it -> it.publisher.toLowerCase(Locale.ROOT)); break;
		default: c = byName;
		}
		out.sort((ascending ? c : c.reversed()).thenComparing(byName));
		return out;
	}

	// ---- state ----

	synchronized void addSession(String key, String subscriber) {
		state.sessions.put(key, subscriber);
		save();
	}

	synchronized String subscriber(String key) {
		return key == null ? null : state.sessions.get(key);
	}

	/** The item's rating count and average (0..5): the data file's, with the subscribers' ratings added. */
	synchronized double[] rating(Item it) {
		double sum = it.rating * it.ratings;
		int n = it.ratings;
		for (Map<String, Integer> r : state.ratings.values())
			if (r.containsKey(it.keyword)) {
				sum += r.get(it.keyword);
				n++;
			}
		return new double[] { n, n == 0 ? 0 : Math.round(sum / n * 100) / 100.0 };
	}

	synchronized Map<String, Integer> ratings(String subscriber) {
		return new HashMap<>(state.ratings.getOrDefault(subscriber, new HashMap<String, Integer>()));
	}

	synchronized void rate(String subscriber, Item it, int rating) {
		if (rating < 0 || rating > 5)
			throw new Refused(Refusal.INVALID, "Rating must be 0..5");
		state.ratings.computeIfAbsent(subscriber, k -> new HashMap<>()).put(it.keyword, rating);
		save();
	}

	synchronized int downloads(Item it) {
		return it.downloads + state.downloads.getOrDefault(it.keyword, 0);
	}

	synchronized List<String> bookmarks(String subscriber) {
		return new ArrayList<>(state.bookmarks.getOrDefault(subscriber, new ArrayList<String>()));
	}

	synchronized void addBookmark(String subscriber, Item it) {
		List<String> b = state.bookmarks.computeIfAbsent(subscriber, k -> new ArrayList<>());
		if (!b.contains(it.keyword))
			b.add(it.keyword);
		save();
	}

	synchronized void removeBookmark(String subscriber, Item it) {
		List<String> b = state.bookmarks.get(subscriber);
		if (b != null && b.remove(it.keyword))
			save();
	}

	/** Confirmed purchases of a subscriber, oldest first. */
	synchronized List<Purchase> history(String subscriber) {
		return new ArrayList<>(state.purchases.getOrDefault(subscriber, new ArrayList<Purchase>()));
	}

	synchronized Purchase owned(String subscriber, Item it) {
		for (Purchase p : history(subscriber))
			if (p.item.equals(it.keyword))
				return p;
		return null;
	}

	private Purchase begin(String subscriber, Item it, String token, String price, String type, long time,
			boolean cancelled) {
		Purchase p = new Purchase("T" + (state.nextTransaction++), subscriber, it.keyword, token, price, type,
				it.versionCode, time, cancelled);
		state.pending.put(p.transactionId, p);
		save();
		return p;
	}

	/** A started, unconfirmed transaction of the subscriber for the item, or null. */
	synchronized Purchase pending(String subscriber, Item it) {
		for (Purchase p : state.pending.values())
			if (p.subscriber.equals(subscriber) && p.item.equals(it.keyword))
				return p;
		return null;
	}

	/** Starts a purchase with the price named by token; priced ones need the billing's consent. */
	synchronized Purchase purchase(String subscriber, Item it, String token) {
		for (Price pr : it.prices) {
			if (!pr.token.equals(token))
				continue;
			if (Double.parseDouble(pr.price) != 0 && !billing.isPaid(subscriber, it.keyword, token, pr.price))
				throw new Refused(Refusal.UNPAID, "Purchase not paid");
			return begin(subscriber, it, pr.token, pr.price, pr.type, System.currentTimeMillis(), false);
		}
		throw new Refused(Refusal.INVALID, "No price " + token + " for " + it.keyword);
	}

	/** Starts a download: of an owned or free item, or of a priced one the billing consents to. */
	synchronized Purchase download(String subscriber, Item it) {
		Purchase owned = owned(subscriber, it);
		if (owned != null)
			return begin(subscriber, it, owned.purchaseToken, owned.price, owned.priceType, owned.time, owned.cancelled);
		if (it.prices.isEmpty())
			return begin(subscriber, it, "", "0", "", System.currentTimeMillis(), false);
		Price first = it.prices.get(0);
		if (!isFree(it) && !billing.isPaid(subscriber, it.keyword, first.token, first.price))
			throw new Refused(Refusal.UNPAID, "Purchase not paid");
		return begin(subscriber, it, first.token, first.price, first.type, System.currentTimeMillis(), false);
	}

	/** Code 0 confirms the transaction into the history, -1 rolls it back. */
	synchronized void deliveryNotify(String subscriber, String transactionId, int code, String message) {
		Purchase p = state.pending.get(transactionId);
		if (p == null || !p.subscriber.equals(subscriber))
			throw new Refused(Refusal.INVALID, "No transaction " + transactionId);
		if (code != 0 && code != -1)
			throw new Refused(Refusal.INVALID, "Code must be 0 or -1");
		state.pending.remove(transactionId);
		state.events.add(new Event("delivery", subscriber, p.item, transactionId, null, message, code));
		if (code == 0) {
			List<Purchase> h = state.purchases.computeIfAbsent(subscriber, k -> new ArrayList<>());
			h.removeIf(o -> o.item.equals(p.item));
			h.add(p);
			state.downloads.merge(p.item, 1, Integer::sum);
		}
		save();
	}

	synchronized void cancelSubscription(String subscriber, Item it) {
		Purchase p = owned(subscriber, it);
		if (p == null || !p.isSubscription())
			throw new Refused(Refusal.NOT_OWNED, "No subscription to " + it.keyword);
		List<Purchase> h = state.purchases.get(subscriber);
		h.set(h.indexOf(p), new Purchase(p.transactionId, subscriber, p.item, p.purchaseToken, p.price,
				p.priceType, p.versionCode, p.time, true));
		save();
	}

	synchronized void reportProblem(String subscriber, Item it, int code) {
		state.events.add(new Event("problem", subscriber, it.keyword, null, null, null, code));
		save();
	}

	synchronized void tellAFriend(String subscriber, Item it, String number, String message) {
		if (!it.tellAFriend)
			throw new Refused(Refusal.NOT_ALLOWED, "Item " + it.keyword + " cannot be told to a friend");
		state.events.add(new Event("tellAFriend", subscriber, it.keyword, null, number, message, 0));
		save();
	}

	/** Logged events of one kind: delivery, tellAFriend or problem. */
	synchronized List<Event> events(String kind) {
		List<Event> out = new ArrayList<>();
		for (Event e : state.events)
			if (e.kind.equals(kind))
				out.add(e);
		return out;
	}
}
