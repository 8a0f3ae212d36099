package com.brilavex.app.hornbill;

import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Persistent;
import com.brilavex.common.utils.Utils;
import com.brilavex.utils.hornbill.IDFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Contains the entire set of user ratings.
 */
public class Ratings implements Persistent {

	/**
	 * Shared single instance; the constructor is private, so every caller works on the same table
	 * through getInstance().
	 */
	private static Ratings instance = new Ratings();

	private static final int VERSION = 2;

	public static final String RMS_RECORD_NAME = "Ratings";

	/**
	 * Keyed by id.toString(), so two ids with the same string form share one rating and a later
	 * put replaces the earlier one.
	 */
	private Hashtable ratingData = new Hashtable();

	/**
	 * Use to pack together information about a vote.
	 */
	public class RatingData implements Persistent {

		public Persistent id;

		public int lastVote;

		public RatingData() {

		}

		public RatingData(Persistent id, int lastVote) {
			this.id = id;
			this.lastVote = lastVote;
		}

		/**
		 * Writes the id first and then the vote; decode reads them back in the same order.
		 */
		public void encode(DataOutputStream dos) throws IOException {
			Logger.info("Encoding" + id);
			IDFactory.encode(id, dos);
			dos.writeInt(lastVote);
		}

		/**
		 * Reads the rating and adds it to the enclosing set of ratings.
		 */
		public void decode(DataInputStream dis) throws IOException {
			id = IDFactory.decodeID(dis);
			lastVote = dis.readInt();
			// An id that decodes to null still has its vote read, so the stream stays aligned for
			// the next record, but it is not added.
			if (id != null) {
				Logger.info("adding rating" + id);
				// decode stores itself in the enclosing Ratings table; this is how Ratings.decode
				// fills the table without keeping the returned object.
				ratingData.put(id.toString(), this);
			}
		}

		/**
		 * @see com.brilavex.common.utils.Persistent#getDataVersion()
		 */
		public int getDataVersion() {
			return 0;
		}
	}

	private Ratings() {

	}

	public static Ratings getInstance() {
		return instance;
	}

	/**
	 * Records the rating for the specified id and saves the ratings to RMS.
	 */
	public synchronized void recordRating(Persistent id, int rating) {
		// A null id is ignored and nothing is saved.
		if (id != null) {
			RatingData data = new RatingData(id, rating);
			getInstance().ratingData.put(id.toString(), data);

			// Each change rewrites the whole record, so the stored copy matches memory after every
			// call.
			FileUtils.setRmsObject(RMS_RECORD_NAME, this);
		}
	}

	/**
	 * Remove the rating for the specified id.
	 */
	public synchronized void removeRating(Persistent id) {
		// id must not be null, since toString() on null throws.
		ratingData.remove(id.toString());
		FileUtils.setRmsObject(RMS_RECORD_NAME, this);
	}

	public synchronized void reset() {
		ratingData.clear();
		FileUtils.setRmsObject(RMS_RECORD_NAME, this);
	}

	/**
	 * Returns the last rating a user gave for a specific element.
	 */
	public synchronized RatingData getRating(Persistent id) {
		return (RatingData) getInstance().ratingData.get(id.toString());
	}

	/**
	 * @see com.brilavex.common.utils.Persistent#encode(java.io.DataOutputStream)
	 */
	public void encode(DataOutputStream dos) throws IOException {
		// Layout is version, count, then that many rating records; decode reads the same sequence.
		Utils.writeVersion(this, dos);
		int size = ratingData.size();
		dos.writeInt(size);

		Enumeration enumeration = ratingData.keys();
		RatingData value;
		for (int i = 0; i < size; i++) {
			Object key = enumeration.nextElement();
			value = (RatingData) ratingData.get(key.toString());
			value.encode(dos);

		}

	}

	/**
	 * @see com.brilavex.common.utils.Persistent#decode(java.io.DataInputStream)
	 */
	public void decode(DataInputStream dis) throws IOException {
		// Entries already in memory are kept; decoded ratings are added or replace those with the
		// same key.
		Utils.verifyVersion(this, dis);
		int size = dis.readInt();
		Logger.info("Decoded size is" + size);
		RatingData data;
		for (int i = 0; i < size; i++) {
			data = new RatingData();
			data.decode(dis);
		}
	}

	/**
	 * @see com.brilavex.common.utils.Persistent#getDataVersion()
	 */
	public int getDataVersion() {
		return VERSION;
	}

	public void persistRating() {
		FileUtils.setRmsObject(RMS_RECORD_NAME, this);
	}

	/**
	 * Returns the number of ratings.
	 */
	public int getSize() {
		return ratingData.size();
	}
}
