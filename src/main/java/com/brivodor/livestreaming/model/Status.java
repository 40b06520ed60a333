/*
 * Holds a privacy status string, fixed at construction and shared by YouTube requests and
 * responses.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@SuppressWarnings("WeakerAccess")
@Keep
public class Status {
	public String privacyStatus;

	public Status(String privacyStatus) {
		this.privacyStatus = privacyStatus;
	}
}
