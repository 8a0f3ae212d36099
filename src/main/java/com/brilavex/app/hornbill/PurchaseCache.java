/*
 * Tracks purchases in two lists of PurchaseRecord, one for purchases still in progress and one for
 * purchases awaiting removal, and saves both in one stored record. getInstance builds the single
 * object and loads the stored record into it. cache, remove, markForRemoval and
 * downloadFailedComplete each save after changing a list, while markForDeletion moves a record
 * between the lists without saving and wakes threads waiting on purchasesToRemove. Records compare
 * equal by content id, which is what the duplicate checks in cache and markForRemoval rely on.
 */
package com.brilavex.app.hornbill;

import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.PurchaseOption;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.utils.FileUtils;
import com.brilavex.common.utils.Persistent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PurchaseCache implements Persistent {

	/**
	 * Pairs a content item with its chosen purchase option. Equality looks only at the content id,
	 * so records for the same item with different prices count as equal in contains and
	 * removeElement.
	 */
	public static class PurchaseRecord {

		public Content content;
		public PurchaseOption price;

		/**
		 * Saved by encodeVector and restored by decodeVector; nothing in this class changes it
		 * otherwise.
		 */
		public int cancelAttempts = 0;

		/**
		 * Left empty for decodeVector, which fills the fields afterwards.
		 */
		public PurchaseRecord() {
		}

		public PurchaseRecord(Content content, PurchaseOption price) {
			this.content = content;
			this.price = price;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			PurchaseRecord that = (PurchaseRecord) o;
			if (content != null ? content.getId() != that.content.getId()
					: that.content != null)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			int result = content != null ? content.hashCode() : 0;
			result = 31 * result + (price != null ? price.hashCode() : 0);
			return result;
		}
	}

	public static final String RMS_RECORD_NAME = "ODPPurchaseCache";
	public static final int DATA_VERSION = 4;
	private static PurchaseCache instance;

	public Vector purchasesInProgress;
	/**
	 * Also serves as the lock for markForDeletion, which wakes threads waiting on this list.
	 */
	public volatile Vector purchasesToRemove;

	private PurchaseCache() {
		purchasesInProgress = new Vector();
		purchasesToRemove = new Vector();
	}

	/**
	 * The first call also loads the stored record into the new object, so later calls see the
	 * saved purchases.
	 */
	public static synchronized PurchaseCache getInstance() {

		if (instance == null) {
			instance = new PurchaseCache();
			FileUtils.loadRmsObject(RMS_RECORD_NAME, instance);
		}
		return instance;
	}

	@Override
	public int getDataVersion() {

		return DATA_VERSION;
	}

	public void cache(Content content, PurchaseOption price) {
		PurchaseRecord record = new PurchaseRecord(content, price);
		cache(record);
	}

	/**
	 * Removing an equal record first means the newest record for a content id replaces any older
	 * one and moves to the end. Caching item 7 at price A and then at price B leaves one record,
	 * holding B, in last place.
	 */
	public void cache(PurchaseRecord record) {

		if (purchasesInProgress.contains(record)) {
			purchasesInProgress.removeElement(record);
		}
		purchasesInProgress.addElement(record);
		persist();
	}

	@Override
	public void decode(DataInputStream dis) throws IOException {
		// Only the in-progress list is cleared, so stored removals are appended to whatever
		// purchasesToRemove already holds.
		purchasesInProgress.removeAllElements();
		decodeVector(dis, purchasesInProgress);
		decodeVector(dis, purchasesToRemove);
	}

	/**
	 * Reads each record as content, then a flag for whether a price follows, the optional price,
	 * and cancelAttempts, which is the order encodeVector writes.
	 */
	private void decodeVector(DataInputStream dis, Vector vector) throws IOException {
		int size = dis.readInt();
		for (int i = 0; i < size; ++i) {
			PurchaseRecord record = new PurchaseRecord();
			record.content = new Content();
			record.content.decode(dis);
			boolean hasPrice = dis.readBoolean();
			if (hasPrice) {
				record.price = new PurchaseOption();
				record.price.decode(dis);
			}
			record.cancelAttempts = dis.readInt();
			vector.addElement(record);
		}
	}

	@Override
	public void encode(DataOutputStream dos) throws IOException {
		encodeVector(dos, purchasesInProgress);
		encodeVector(dos, purchasesToRemove);
	}


	/**
	 * The content of each record must be non-null, and a null price is written as a false flag
	 * alone.
	 */
	private void encodeVector(DataOutputStream dos, Vector vector) throws IOException {
		dos.writeInt(vector.size());
		for (int i = 0; i < vector.size(); ++i) {
			PurchaseRecord record = (PurchaseRecord) vector.elementAt(i);
			record.content.encode(dos);
			if (record.price == null) {
				dos.writeBoolean(false);
			} else {
				dos.writeBoolean(true);
				record.price.encode(dos);
			}
			dos.writeInt(record.cancelAttempts);
		}
	}

	/**
	 * Unlike markForRemoval, this neither checks for duplicates nor saves.
	 */
	public void markForDeletion(PurchaseRecord record) {
		// remove from purchases in progress and add to removals list
		purchasesInProgress.removeElement(record);
		synchronized (purchasesToRemove) {
			purchasesToRemove.addElement(record);
			purchasesToRemove.notifyAll();
		}
	}

	/**
	 * The duplicate check uses the content-id equality of PurchaseRecord.
	 */
	public void markForRemoval(PurchaseRecord record){
		if(!purchasesToRemove.contains(record)) {
			Logger.info("Adding for removal later");
			purchasesToRemove.addElement(record);
			persist();
		}
	}

	private void persist() {
		FileUtils.setRmsObject(PurchaseCache.RMS_RECORD_NAME, this);
	}

	/**
	 * Matches with Content.equals rather than by id, and saves even when nothing matched.
	 */
	public void remove(Content content) {
		for (int i = 0; i < purchasesInProgress.size(); ++i) {
			PurchaseRecord record = (PurchaseRecord) purchasesInProgress.elementAt(i);
			if (content.equals(record.content)) {
				purchasesInProgress.removeElement(record);
			}
		}
		persist();
	}

	/**
	 * Returns the oldest in-progress record without removing it, or null when the list is empty.
	 */
	public PurchaseRecord getNextIncompletePurchase() {

		PurchaseRecord record = null;
		// get the next pending purchase, if any
		if (!purchasesInProgress.isEmpty()) {
			record = (PurchaseRecord) purchasesInProgress.elementAt(0);
		}
		return record;
	}

	/**
	 * Removes the record with the same content id from the removal list and saves.
	 */
	public void downloadFailedComplete(PurchaseRecord record) {
		purchasesToRemove.removeElement(record);
		persist();
	}
}
