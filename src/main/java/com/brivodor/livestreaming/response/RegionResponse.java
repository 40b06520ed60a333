/*
 * Holds one region string, read from the JSON key region.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public class RegionResponse {
	public String region;
}
