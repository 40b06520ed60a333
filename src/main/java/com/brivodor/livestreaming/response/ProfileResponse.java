/*
 * Holds a profile's name and picture as plain strings.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public class ProfileResponse {
	public String name;
	public String picture;
}
