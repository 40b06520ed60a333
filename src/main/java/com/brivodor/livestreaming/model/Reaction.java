/*
 * Holds a reaction's id, name and type as plain public fields.
 */
package com.brivodor.livestreaming.model;

import android.support.annotation.Keep;

@Keep
public class Reaction {
	public String id;
	public String name;
	public String type;
}
