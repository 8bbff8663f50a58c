/*
 * Wraps the driver's Uuids to make time-based or random UUIDs and to read the Unix milliseconds
 * stored in a time-based one.
 */
package com.talrazo.cassandra.util;

import com.datastax.oss.driver.api.core.uuid.Uuids;

import java.util.UUID;

public class UUIDGenereation {

	public static UUID getTimeUUID() {
		return Uuids.timeBased();
	}
	
	public static UUID getUUID() {
		return Uuids.random();
	}
	
	public static Long getTimeStamp(UUID uuid) {
		return Uuids.unixTimestamp(uuid);
	}	
}
