/*
 * Keeps live stream comments in a list that grows only at the end through addComment, which tells
 * the RecyclerView just about the new row. getItemViewType picks one of two view types from
 * isFacebookMessage, and onCreateViewHolder maps that type to the matching row layout.
 * onBindViewHolder fills a row with name and message and loads the profile image through Picasso
 * with a CircleTransform.
 */
package com.brivodor.klik.live;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.R;
import com.brivodor.klik.ui.CircleTransform;
import com.brivodor.livestreaming.model.Comment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows live stream comments in arrival order, one row each. Facebook and YouTube comments use
 * their own row layouts, whose heights are facebook_comment_row_height and
 * youtube_comment_row_height.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    /**
     * Returned by getItemViewType and mapped back to a layout in onCreateViewHolder; any type
     * other than TYPE_FACEBOOK gets the YouTube layout.
     */
    private static final int TYPE_FACEBOOK = 0;
    private static final int TYPE_YOUTUBE = 1;

    private final List<Comment> mComments = new ArrayList<>();

    public void addComment(Comment comment) {
        mComments.add(comment);
        // After the add the new comment sits at size - 1, so only that row is inserted and bound
        // instead of the whole list.
        notifyItemInserted(mComments.size() - 1);
    }

    public void clear() {
        mComments.clear();
        // Every row is gone, so no single-range notification fits.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mComments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any comment not marked as a Facebook message is shown with the YouTube row.
        return mComments.get(position).isFacebookMessage() ? TYPE_FACEBOOK : TYPE_YOUTUBE;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        final Comment comment = mComments.get(position);
        holder.mName.setText(comment.getName());
        holder.mMessage.setText(comment.getMessage());
        // Picasso loads asynchronously and replaces any earlier request into the same ImageView,
        // which matters when a row is recycled for another comment.
        Picasso.with(holder.itemView.getContext())
                .load(comment.getProfileImageUrl())
                .transform(new CircleTransform())
                .into(holder.mProfilePicture);
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int layout = viewType == TYPE_FACEBOOK
                ? R.layout.comment_row_facebook : R.layout.comment_row_youtube;
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new CommentViewHolder(itemView);
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mProfilePicture;
        private final TextView mName;
        private final TextView mMessage;

        private CommentViewHolder(View itemView) {
            super(itemView);
            // Both row layouts must contain these three ids, since the same holder serves either
            // view type.
            mProfilePicture = itemView.findViewById(R.id.comment_profile_picture);
            mName = itemView.findViewById(R.id.comment_name);
            mMessage = itemView.findViewById(R.id.comment_message);
        }
    }
}
