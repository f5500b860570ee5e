/*
 * Keeps string values in an RMS record store, one record per key written as storeName:key:value,
 * and mirrors them in a static Hashtable. open reads every record into that table, put updates
 * both the table and the store, and the static get reads only the table. So get sees only what
 * open loaded or put wrote. close shuts the store and discards the table.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {
	private RecordStore recordStore;
	private boolean opened;
	private String storeName;
	/**
	 * Shared by all instances; each constructor replaces it with an empty table, and close sets it
	 * to null.
	 */
	private static Hashtable cache;

	public RecordStorage() {
		opened = false;
		cache = new Hashtable();
	}

	public final boolean open(final String storeName, final boolean create) {
		try {
			// A second call returns true without reloading and keeps the first store name.
			if (this.opened) {
				return true;
			}
			this.storeName = storeName;
			this.recordStore = RecordStore.openRecordStore(storeName, create);
			if (this.recordStore != null) {
				this.opened = true;
				final RecordEnumeration enumerateRecords = this.recordStore.enumerateRecords(null, null, create);
				while (enumerateRecords.hasNextElement()) {
					final int nextRecordId = enumerateRecords.nextRecordId();
					final String s = new String(this.recordStore.getRecord(nextRecordId));
					final int index = s.indexOf(":");
					final int index2 = s.indexOf(":", index + 1);
					// A record with fewer than two colons, or with an empty store name, aborts
					// loading, closes the store and open returns false.
					if (index <= 0 || index2 <= index) {
						throw new RecordStoreNotFoundException(new StringBuffer().append("Error record item:").append(s).toString());
					}
					// Only the first two colons split a record, so for a:b:c:d the key is b and
					// the value is c:d. The leading store name is not compared with storeName.
					final String key = s.substring(index + 1, index2);
					final String itemValue = s.substring(index2 + 1, s.length());
					cache.put(key, itemValue);
				}
				enumerateRecords.destroy();
			}
			return true;
		}
		catch (Exception ex) {
			// close also sets the shared table to null, so get returns null until a new instance
			// is created.
			this.close();
			return false;
		}
	}

	public final void close() {
		if (this.opened) {
			try {
				this.recordStore.closeRecordStore();
				this.recordStore = null;
				this.opened = false;
				if (cache != null) {
					cache.clear();
				}
				cache = null;
				System.gc();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * An existing key rewrites its record in place; a new key, or a cached key that this store
	 * holds no record of, adds a record. Once the cache has been updated, a failure while writing
	 * leaves the cache and the store out of step.
	 */
	public final void put(final String key, final String value) throws RecordStoreException {
		if (cache.containsKey(key)) {
			cache.put(key, value);
			final RecordEnumeration enumerateRecords = this.recordStore.enumerateRecords(null, null, false);
			while (enumerateRecords.hasNextElement()) {
				final int nextRecordId = enumerateRecords.nextRecordId();
				final String item = new String(this.recordStore.getRecord(nextRecordId));
				final int index = item.indexOf(":");
				final int index2 = item.indexOf(":", index + 1);
				if (index <= 0 || index2 <= index) {
					throw new RecordStoreNotFoundException(new StringBuffer().append("Error record item:").append(item).toString());
				}
				final String itemKey = item.substring(index + 1, index2);
				if (key.equals(itemKey)) {
					// The record is rewritten with the current storeName, even if the stored
					// record carried a different name.
					final byte[] bytes = new StringBuffer().append(this.storeName).append(":").append(key).append(":").append(value).toString().getBytes();
					this.recordStore.setRecord(nextRecordId, bytes, 0, bytes.length);
					return;
				}
			}
		}
		final String record = new StringBuffer().append(this.storeName).append(":").append(key).append(":").append(value).toString();
		this.recordStore.addRecord(record.getBytes(), 0, record.getBytes().length);
		cache.put(key, value);
	}

	/**
	 * Returns null for an absent key. When the table is null after close, the resulting exception
	 * is caught and printed, and null is returned.
	 */
	public static String get(final String key) {
		try {
			return (String)cache.get(key);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
