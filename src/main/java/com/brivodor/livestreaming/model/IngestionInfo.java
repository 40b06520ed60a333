/*
 * Holds where a stream is pushed: a stream name plus a primary and a backup ingestion address. All
 * three come from the constructor, and Cdn carries it.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@SuppressWarnings("WeakerAccess")
@Keep
public class IngestionInfo {
	public String streamName;
	public String ingestionAddress;
	public String backupIngestionAddress;

	public IngestionInfo(String streamName, String ingestionAddress, String backupIngestionAddress) {
		this.streamName = streamName;
		this.ingestionAddress = ingestionAddress;
		this.backupIngestionAddress = backupIngestionAddress;
	}
}
