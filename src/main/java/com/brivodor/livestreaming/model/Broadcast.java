/*
 * Holds a broadcast's id, title and state as public fields kept from shrinking.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@SuppressWarnings("WeakerAccess")
@Keep
public class Broadcast {
	public String id;
	public String title;
	public String state;
}
