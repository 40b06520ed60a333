/*
 * Receives audience engagement during a broadcast; PeriscopeManager calls onChatMessage, off the
 * main thread, once for each chat frame its socket receives.
 */
package com.brivodor.livestreaming;

import android.support.annotation.NonNull;

import com.brivodor.livestreaming.model.Comment;
import com.brivodor.livestreaming.model.Message;
import com.brivodor.livestreaming.model.Reaction;

public interface EngagementCallback {
  void onChatMessage(@NonNull Message message);
  void onReaction(@NonNull Reaction reaction, int reactionCount);
  void onComment(@NonNull Comment comment, long timestamp);
}
