/*
 * Describes how a stream is delivered: format and ingestion type are set by the constructor, while
 * resolution and ingestionInfo start null.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@SuppressWarnings("WeakerAccess")
@Keep
public class Cdn {
	public String format;
	public String ingestionType;
	public String resolution;
	public IngestionInfo ingestionInfo;

	public Cdn(String format, String ingestionType) {
		this.format = format;
		this.ingestionType = ingestionType;
	}
}
