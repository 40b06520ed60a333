/*
 * Holds a broadcast's projection value, used in the YouTube create request and its response.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@SuppressWarnings("WeakerAccess")
@Keep
public class ContentDetails {
	public String projection;

	public ContentDetails(String projection) {
		this.projection = projection;
	}
}
