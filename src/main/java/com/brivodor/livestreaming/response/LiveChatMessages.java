/*
 * One page of chat comments, with nextPageToken marking where the following page starts.
 */
package com.brivodor.livestreaming.response;

import android.support.annotation.Keep;

import com.brivodor.livestreaming.model.Comment;

import java.util.List;

@SuppressWarnings("unused")
@Keep
public class LiveChatMessages {
	public String nextPageToken;
	public List<Comment> items;
}
