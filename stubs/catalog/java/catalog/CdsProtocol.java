package catalog;

import catalog.CatalogStore.Category;
import catalog.CatalogStore.Item;
import catalog.CatalogStore.Price;
import catalog.CatalogStore.Purchase;
import catalog.CatalogStore.Refusal;
import catalog.CatalogStore.Refused;
import catalog.CatalogStore.Sort;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The CDS binary protocol of the catalog stand-in, as CDSProxyListenerClient speaks it: a request is
 * the short 1, the int request id and tagged parameters (big-endian); the answer is the short 1 and
 * one tagged result, or the short 3, an error code and a message. All answers come from the
 * CatalogStore. Categories are numbered 0 (the root), then 1.. in data order; items go by their ids.
 * A purchase answers the package's bytes; a cloud item's package is a VCM whose manifest points at
 * its encrypted parts, which the server serves under /cloud/.
 */
class CdsProtocol {
	/** HornbillConfig.CDSProxyPartnerId and ODPClientFactory.generateSharedSecret(), the start of the login hash input. */
	static final String PARTNER_SECRET = "hornbill" + "SHARED_SECRET_PLACEHOLDER";
	static final String INVALID_CREDENTIALS = "CDS_EX_INVALID_CREDENTIALS", INVALID_AUTH_KEY = "CDS_EX_INVALID_AUTH_KEY",
			NO_PURCHASE_RECORD = "CDS_EX_PURCHASE_RECORD_NOT_FOUND", GENERAL = "CDS_EX_GENERAL_EXCEPTION";
	/** The error codes of CatalogStore.Refusal NOT_FOUND, UNPAID, NOT_OWNED, NOT_ALLOWED, INVALID. */
	static final String[] REFUSAL_CODES = { "CDS_EX_CONTENT_NOT_AVAILABLE", "CDS_EX_NOT_AUTHORIZED_BY_BILLING_SYSTEM",
			NO_PURCHASE_RECORD, GENERAL, GENERAL };
	/** The sort fields of "field asc|desc", in the order of CatalogStore.Sort. */
	static final List<String> SORTS = Arrays.asList("rating", "title", "stockdate", "vmprice_value",
			"emf.popularity_hits", "devname");
	static final Pattern CATEGORY_PATH = Pattern.compile("categorypath:(\\d+)");
	static final long MONTH = 30L * 24 * 3600 * 1000;

	static class Fault extends RuntimeException {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final CatalogStore store;
	private final SecureRandom random = new SecureRandom();

	CdsProtocol(CatalogStore store) {
		this.store = store;
	}

	/** Answers one request body; base is the server's own URL (http://localhost:port). */
	byte[] handle(byte[] body, String base) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
				if (in.readShort() != 1)
					throw new Fault(GENERAL, "Unknown request format");
				int op = in.readInt();
				List<Object> p = new ArrayList<>();
				while (in.available() > 0)
					p.add(read(in, in.readShort()));
				out.writeShort(1);
				new Answer(out, base).call(op, p.toArray());
			} catch (IOException | RuntimeException e) {
				bytes.reset();
				out.writeShort(3);
				out.writeUTF(e instanceof Fault ? ((Fault) e).code
						: e instanceof Refused ? REFUSAL_CODES[((Refused) e).reason.ordinal()] : GENERAL);
				out.writeUTF(String.valueOf(e.getMessage()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/** A tagged parameter; String[] and Object[] come as Object[]. */
	private static Object read(DataInputStream in, int tag) throws IOException {
		switch (tag) {
		case -1: return null;
		case 10: return in.readUTF();
		case 13: return in.readByte();
		case 14: return in.readBoolean();
		case 15: return in.readLong();
		case 18: return in.readInt();
		case 22: return in.readShort();
		case 12: {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}
		case 17: {
			int[] a = new int[in.readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = in.readInt();
			return a;
		}
		case 21:
		case 36: {
			Object[] a = new Object[in.readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = read(in, in.readShort());
			return a;
		}
		default:
			throw new Fault(GENERAL, "Unknown parameter type " + tag);
		}
	}

	/** One answer being written: the result after the status. */
	private class Answer {
		final DataOutputStream out;
		final String base;
		String sub;

		Answer(DataOutputStream out, String base) {
			this.out = out;
			this.base = base;
		}

		void call(int op, Object[] p) throws IOException {
			if (op == 22) {
				login(p);
				return;
			}
			if (op == 43 || op == 45)
				throw new Fault(NO_PURCHASE_RECORD, "No licence");
			sub = store.subscriber((String) p[op == 2 || op == 23 ? 1 : 0]);
			if (sub == null)
				throw new Fault(INVALID_AUTH_KEY, "Auth key missing or expired");
			switch (op) {
			case 7:
				categories(store.subCategories(store.root()));
				return;
			case 23: {
				Category c = category((Integer) p[0]);
				List<Object> all = new ArrayList<>(store.subCategories(c));
				all.addAll(arrange(store.items(c), (String) p[4], false));
				categoryData(page(all, (Integer) p[2], (Integer) p[3]), (Integer) p[2], all.size());
				return;
			}
			case 2: {
				String q = (String) p[0];
				List<Item> found = new ArrayList<>();
				if (q.startsWith("keyword_exact:")) {
					try {
						found.add(store.item(q.substring(14)));
					} catch (Refused e) {
						// no hit
					}
				} else {
					Matcher m = CATEGORY_PATH.matcher(q);
					found = arrange(store.search(CatalogStore.words(q.split(" (AND|NOT) ")[0]),
							m.find() ? category(Integer.parseInt(m.group(1))) : null), (String) p[4], q.contains("cmprice_value:0"));
				}
				categoryData(page(found, (Integer) p[2], (Integer) p[3]), (Integer) p[2], found.size());
				return;
			}
			case 21:
				out.writeShort(5);
				content(item(p[1]), true);
				return;
			case 5: {
				int[] ids = (int[]) p[1];
				Object[] versions = (Object[]) p[2];
				List<Item> updates = new ArrayList<>();
				for (int i = 0; i < ids.length; i++)
					if (versions[i] != null && !item(ids[i]).versionCode.equals(versions[i]))
						updates.add(item(ids[i]));
				items(updates);
				return;
			}
			case 6:
				history((Integer) p[1], (Integer) p[2]);
				return;
			case 44: {
				Purchase owned = store.owned(sub, store.item((String) p[1]));
				if (owned == null)
					throw new Refused(Refusal.NOT_OWNED, "No purchase of " + p[1]);
				out.writeShort(20);
				history(owned);
				return;
			}
			case 13: {
				List<Item> all = arrange(bookmarks(), (String) p[3], false);
				categoryData(page(all, (Integer) p[1], (Integer) p[2]), (Integer) p[1], all.size());
				return;
			}
			case 16:
				store.addBookmark(sub, item(p[1]));
				break;
			case 17:
				store.removeBookmark(sub, item(p[1]));
				break;
			case 30:
			case 42: {
				Item it = item(p[1]);
				int pid = (Integer) p[2];
				Purchase t = store.owned(sub, it) != null || it.prices.isEmpty() ? store.download(sub, it)
						: store.purchase(sub, it, pid >= 0 && pid < it.prices.size() ? it.prices.get(pid).token : "");
				if (op == 42) {
					store.deliveryNotify(sub, t.transactionId, 0, "");
					out.writeShort(14);
					out.writeBoolean(true);
					return;
				}
				File f = store.packageFile(it);
				bytes(f == null ? new byte[(int) it.size]
						: f.getName().endsWith(".vcm") ? vcm(f, base.substring(7)) : Files.readAllBytes(f.toPath()));
				return;
			}
			case 19:
			case 29: {
				Purchase t = store.pending(sub, item(p[1]));
				if (t == null)
					throw new Refused(Refusal.NOT_OWNED, "No purchase of " + p[1] + " to confirm");
				store.deliveryNotify(sub, t.transactionId, op == 19 ? 0 : -1, "");
				break;
			}
			case 26:
				store.rate(sub, item(p[1]), (Short) p[2] / 20);
				break;
			case 27:
			case 28:
				store.reportProblem(sub, item(p[1]), op - 26);
				break;
			case 14:
				store.tellAFriend(sub, item(p[3]), (String) p[1], p[2] == null ? "" : (String) p[2]);
				break;
			case 1:
				store.cancelSubscription(sub, item(p[1]));
				break;
			case 4: { // the item's previews at the given indices
				Item it = item(p[1]);
				out.writeShort(26);
				out.writeInt(((int[]) p[2]).length);
				for (int i : (int[]) p[2]) {
					str("image/png", null); // mime type, target
					byte[] b = Files.readAllBytes(new File(new File(store.dataDir, "images"), it.previews.get(i)).toPath());
					out.writeInt(b.length);
					out.write(b);
				}
				return;
			}
			case 18: {
				int[] ids = (int[]) p[1];
				out.writeShort(25);
				out.writeInt(ids.length);
				for (int id : ids) {
					File f = new File(new File(store.dataDir, "images"), item(id).icon);
					bytes(f.isFile() ? Files.readAllBytes(f.toPath()) : null);
				}
				return;
			}
			default:
				throw new Fault(GENERAL, "Unsupported request " + op);
			}
			out.writeShort(-1); // the commands that return nothing
		}

		/**
		 * Checks hash = SHA-1(partner + secret + msisdn + millis / 10^6 + deviceId), allowing the
		 * neighbouring time slots, and answers the auth key with the roots, history and bookmarks.
		 */
		void login(Object[] p) throws IOException {
			String msisdn = String.valueOf(p[0]), device = String.valueOf(p[2]);
			Object[] more = (Object[]) p[4];
			long slot = System.currentTimeMillis() / 1000000L;
			boolean ok = false;
			try {
				for (long s = slot - 1; s <= slot + 1; s++)
					ok |= MessageDigest.isEqual((byte[]) more[0], MessageDigest.getInstance("SHA-1")
							.digest((PARTNER_SECRET + msisdn + s + device).getBytes(StandardCharsets.UTF_8)));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			if (!ok)
				throw new Fault(INVALID_CREDENTIALS, "Authentication failed");
			byte[] key = new byte[16];
			random.nextBytes(key);
			String authKey = new BigInteger(1, key).toString(16);
			store.addSession(authKey, msisdn);
			sub = msisdn;
			out.writeShort(29);
			str(null, null, authKey); // error code, error message, auth key
			out.writeInt(0); // device id
			bools(false, true, false); // anonymous, provisioned, test role
			str((String) p[3], null); // locale, symmetric key
			out.writeShort(36);
			out.writeInt(3);
			if (Boolean.TRUE.equals(more[5]))
				categories(store.subCategories(store.root()));
			else
				out.writeShort(-1);
			if (Boolean.TRUE.equals(more[6]))
				history((Integer) more[1], (Integer) more[2]);
			else
				out.writeShort(-1);
			List<Item> marks = bookmarks();
			categoryData(page(marks, (Integer) more[3], (Integer) more[4]), (Integer) more[3], marks.size());
		}

		List<Item> bookmarks() {
			List<Item> out = new ArrayList<>();
			for (String keyword : store.bookmarks(sub))
				out.add(store.item(keyword));
			return out;
		}

		// ---- records, in the order CDSProxyListenerClient.readObject reads them ----

		/** Tagged strings. */
		void str(String... strings) throws IOException {
			for (String s : strings) {
				if (s == null) {
					out.writeShort(-1);
				} else {
					out.writeShort(10);
					out.writeUTF(s);
				}
			}
		}

		void bools(boolean... values) throws IOException {
			for (boolean b : values)
				out.writeBoolean(b);
		}

		void bytes(byte[] b) throws IOException {
			if (b == null) {
				out.writeShort(-1);
			} else {
				out.writeShort(12);
				out.writeInt(b.length);
				out.write(b);
			}
		}

		/** Category[] (tag 4) of untagged Category records. */
		void categories(List<Category> list) throws IOException {
			out.writeShort(4);
			out.writeInt(list.size());
			for (Category c : list) {
				out.writeInt(store.search(Collections.<String>emptyList(), c).size()); // content count
				str(c.name); // description
				out.writeInt(id(c));
				out.writeBoolean(store.subCategories(c).isEmpty()); // leaf
				str(c.name, c.icon == null ? null : base + "/images/" + c.icon, null, c.id); // name, icon URL, banner URL, keyword
				bytes(null); // icon
				bytes(null); // banner
			}
		}

		/** PartialContentResponse[] (tag 28). */
		void items(List<Item> list) throws IOException {
			out.writeShort(28);
			out.writeInt(list.size());
			for (Item it : list)
				content(it, false);
		}

		/** CategoryData (tag 2): the sub-categories and the items of one page, its start and the total. */
		void categoryData(List<?> page, int start, int total) throws IOException {
			List<Category> cats = new ArrayList<>();
			List<Item> items = new ArrayList<>();
			for (Object o : page)
				if (o instanceof Category)
					cats.add((Category) o);
				else
					items.add((Item) o);
			out.writeShort(2);
			categories(cats);
			items(items);
			out.writeInt(start);
			out.writeInt(total);
		}

		/** A ContentResponse (full) or PartialContentResponse record. */
		void content(Item it, boolean full) throws IOException {
			Purchase owned = store.owned(sub, it);
			double[] rating = store.rating(it);
			long count = (long) rating[0], sum = Math.round(rating[1] * 20 * count); // votes are 20..100
			int id = Integer.parseInt(it.id);
			out.writeInt(id); // class id
			out.writeLong(LocalDate.parse(it.published).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
			out.writeInt(store.downloads(it));
			out.writeInt(id);
			// active, bundle, purchase required, unsubscribe available, valid on device
			bools(true, false, owned == null, owned != null && owned.isSubscription() && !owned.cancelled, true);
			str(it.publisher);
			if (full)
				str(it.description); // long description
			str(it.mediaType, it.name);
			if (full) {
				out.writeLong(count);
				out.writeLong(sum);
				str(it.description); // short description
			}
			str(String.valueOf(it.size / 1024.0), "Application", it.versionCode); // size in kilobytes, type, version
			out.writeInt(it.prices.size());
			for (int i = 0; i < it.prices.size(); i++)
				pricing(it.prices.get(i), i);
			out.writeInt(it.previews.size());
			if (!full) {
				out.writeLong(count);
				out.writeLong(sum);
			}
			str(it.keyword);
			out.writeInt(3); // extensions; the locator of a cloud item ends in .fs.<cloud size>
			str("ItemAgeRating", it.contentRating, "RIM-COD-Module-Name", it.locator, "ItemAOCText", it.aoc);
		}

		/** An untagged PricingResponse; its pricing id is the price's index, which purchases send back. */
		void pricing(Price pr, int index) throws IOException {
			boolean free = Double.parseDouble(pr.price) == 0;
			bools(free, false); // free, trial
			// label (the terms ValidPricingOptions knows), price, terms, pricing id
			str(free ? "Free" : pr.type.toLowerCase(Locale.ROOT).contains("subscription") ? "Subscription" : "First Download",
					free ? "Free" : "$" + pr.price, pr.description == null ? pr.type : pr.description, String.valueOf(index));
		}

		/** HistoryResponse (tag 24): start, total, HistoryData[]. */
		void history(int start, int num) throws IOException {
			List<Purchase> all = store.history(sub);
			List<Purchase> page = page(all, start, num);
			out.writeShort(24);
			out.writeInt(start);
			out.writeInt(all.size());
			out.writeShort(19);
			out.writeInt(page.size());
			for (Purchase p : page)
				history(p);
		}

		/** An untagged HistoryData record. */
		void history(Purchase p) throws IOException {
			Item it = store.item(p.item);
			int id = Integer.parseInt(it.id);
			out.writeInt(id);
			out.writeInt(id); // class id
			str(Instant.ofEpochMilli(p.time).toString()); // purchase date
			// bundle, downloaded, on device, update available, subscription expired, usage consumed,
			// limited time expired, valid on device
			bools(false, true, true, !p.versionCode.equals(it.versionCode),
					p.cancelled && System.currentTimeMillis() > p.time + MONTH, false, false, true);
			str(it.name, p.transactionId); // name, ticket
			int i = 0;
			while (i < it.prices.size() && !it.prices.get(i).token.equals(p.purchaseToken))
				i++;
			Price pr = i < it.prices.size() ? it.prices.get(i) : new Price();
			if (pr.token == null) { // a download of an item without prices
				pr.price = p.price;
				pr.type = p.priceType;
				i = 0;
			}
			pricing(pr, i);
			str(it.locator, it.publisher, it.keyword);
		}
	}

	/** A cloud item's VCM package (a zip with vcsi.manifest), its manifest's {host} set to this server's host:port. */
	private static byte[] vcm(File f, String host) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(f)); ZipOutputStream out = new ZipOutputStream(b)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				byte[] data = CatalogServer.readAll(in);
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(!e.getName().equals("vcsi.manifest") ? data
						: new String(data, StandardCharsets.UTF_8).replace("{host}", host).getBytes(StandardCharsets.UTF_8));
			}
		}
		return b.toByteArray();
	}

	// ---- params ----

	private Category category(int id) {
		if (id == 0)
			return store.root();
		if (id < 1 || id > store.data.categories.size())
			throw new Refused(Refusal.NOT_FOUND, "No category " + id);
		return store.data.categories.get(id - 1);
	}

	private int id(Category c) {
		return c == store.root() ? 0 : store.data.categories.indexOf(c) + 1;
	}

	private Item item(Object id) {
		return store.item(String.valueOf(id));
	}

	/** Sorts by "field asc|desc" (empty or null = data order), dropping priced items when freeOnly. */
	private List<Item> arrange(List<Item> items, String sort, boolean freeOnly) {
		String[] s = sort == null ? new String[0] : sort.trim().split("\\s+");
		if (s.length == 0 || s[0].isEmpty())
			return store.arrange(items, null, true, freeOnly);
		int i = SORTS.indexOf(s[0]);
		if (i < 0)
			throw new Fault(GENERAL, "Unknown sort " + sort);
		return store.arrange(items, Sort.values()[i], !(s.length > 1 && s[1].equalsIgnoreCase("desc")), freeOnly);
	}

	/** One page: start, num (<= 0 means all). */
	private static <T> List<T> page(List<T> all, int start, int num) {
		int from = Math.min(Math.max(0, start), all.size());
		int to = num <= 0 ? all.size() : (int) Math.min(all.size(), (long) from + num);
		return new ArrayList<>(all.subList(from, to));
	}
}
