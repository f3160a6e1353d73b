/*
 * Binds a list of JSON card items into a RecyclerView. Each item holds a "type" and a "data"
 * object: type "c" shows an author, comment text, like and comment counts, attachments and up to
 * six image thumbnails, while type "t" shows a creator, title, deadline, intro and subject.
 * AddItems appends items and clearAll empties the list, each with range notifications. While
 * attached to a RecyclerView, each adapter sits in a shared static list, so the static UpdateItem
 * can ask every attached adapter to rebind the items a caller's condition matches. The view holder
 * keeps the bound type and data so its click listeners can open detail, comment, share, like or
 * task actions through CommonHelper.
 */
package com.torbeto.business;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardListViewHolder> {
    final private Context mContext;
    /**
     * Each entry is a card object with a "type" string and a "data" object; onBindViewHolder,
     * updateItem and the holder's listeners all read these two keys.
     */
    private ArrayList<JSONObject> items;
    private final LayoutInflater mLayoutInflater;

    /**
     * The inflater is created once from the context and reused for every row; the list starts
     * empty, so getItemCount is 0 until AddItems is called.
     */
    public CardListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.items = new ArrayList<>();
    }
    @Override
    public CardListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params resolve.
        return new CardListViewHolder(mLayoutInflater.inflate(R.layout.list_card_item, parent, false),this);
    }

    @Override
    public void onBindViewHolder(CardListViewHolder holder, int position) {
        // Any JSON error, such as a missing key or a wrong value type, ends the bind at that
        // point; the catch swallows it, so the row keeps the reset state plus whatever was set
        // before the failure.
        try {
            JSONObject item = this.items.get(position);
            //clearup
            holder.mImageViewLeftTop.setVisibility(View.GONE);
            holder.mImageContainer0.setVisibility(View.GONE);
            holder.mImageContainer1.setVisibility(View.GONE);
            // Image slots are reset to INVISIBLE rather than GONE, so they keep their space in
            // their rows; the branches below set GONE only on slots that must not take space.
            holder.mImageViews[0].setVisibility(View.INVISIBLE);
            holder.mImageViews[1].setVisibility(View.INVISIBLE);
            holder.mImageViews[2].setVisibility(View.INVISIBLE);
            holder.mImageViews[3].setVisibility(View.INVISIBLE);
            holder.mImageViews[4].setVisibility(View.INVISIBLE);
            holder.mImageViews[5].setVisibility(View.INVISIBLE);
            holder.mTextViewTitle.setText("");
            holder.mTextViewTip.setText("");
            holder.mTextViewContent.setText("");
            holder.mTextViewContent.setVisibility(View.GONE);
            holder.mTextViewTipLeft.setText("");
            holder.mTextViewCountLike.setText("0");
            holder.mTextViewFootTip.setVisibility(View.GONE);
            holder.mOperationContainer.setVisibility(View.GONE);
            holder.mTextViewTitle.setTextColor(Color.BLACK);
            holder.mTextViewH2.setText("");
            holder.mTextViewTipLeft.setVisibility(View.GONE);
            holder.mAttachmentView.setVisibility(View.GONE);
            holder.mImageViewOne.setVisibility(View.GONE);
            holder.mTextViewH2.setVisibility(View.GONE);

            // Type and data are stored on the holder because its click listeners are created once
            // and must read the item that is bound now, not the one it was created for.
            holder.type = item.getString("type");
            holder.data = this.items.get(position).getJSONObject("data");
            JSONObject data = holder.data;
            if (item.getString("type").equals("c")) {
                final String author_image_id = data.getString("author_image");
                holder.mTextViewTitle.setText(data.getString("author"));
                holder.mTextViewTip.setText("");
                if (!data.getString("comment").equals("")) {
                    // An empty comment leaves the content view GONE; otherwise an ellipsis is
                    // appended when is_fulltext is false, to mark truncated text.
                    holder.mTextViewContent.setText(data.getString("comment") + (data.getBoolean("is_fulltext") ?"" :"……"));
                    holder.mTextViewContent.setVisibility(View.VISIBLE);
                }
                holder.mImageViewLeftTop.setVisibility(View.VISIBLE);
                holder.mTextViewFootTip.setVisibility(View.VISIBLE);
                holder.mTextViewFootTip.setText(CommonHelper.getHumanTime(data.getString("commit_time")));
                holder.mOperationContainer.setVisibility(View.VISIBLE);
                holder.mTextViewCountLike.setText(data.getString("count_like"));
                holder.mTextViewCountComment.setText(data.getString("count_comment"));
                // A zero comment count is replaced by a fixed prompt text instead of showing "0".
                if (data.getString("count_comment").equals("0"))
                    holder.mTextViewCountComment.setText("抢沙发");
                //h2
                holder.mTextViewH2.setText(data.getString("title"));
                holder.mTextViewH2.setVisibility(View.VISIBLE);

                // Expert authors get a red title; the reset to black above stops a recycled row
                // from keeping red for a non-expert.
                if (data.getBoolean("author_is_expert")) holder.mTextViewTitle.setTextColor(Color.RED);
                // A JSON null comes back from getString as the text "null", so that value is
                // treated as having no signature and the view stays GONE.
                if (!data.getString("author_signature").equals("null") && data.getString("author_signature") != null) {
                    holder.mTextViewTipLeft.setText(data.getString("author_signature"));
                    holder.mTextViewTipLeft.setVisibility(View.VISIBLE);
                }
                if (data.getBoolean("i_liked")) {
                    holder.mImageViewLike.setImageResource(R.drawable.like_hover);
                } else{
                    holder.mImageViewLike.setImageResource(R.drawable.like_normal);
                }
                // attachments
                int countAttachments = data.getJSONArray("attachments").length();
                if (countAttachments > 0) {
                    List<String> list = new ArrayList<>();

                    JSONArray array = data.getJSONArray("attachments");
                    for (int i = 0; i < countAttachments; i++) {
                        list.add(array.getString(i));
                    }
                    holder.mAttachmentView.setVisibility(View.VISIBLE);
                    holder.mAttachmentView.setAdapter(new AttachmentsViewAdapter(holder.mAttachmentView, mContext, list));
                }
                APICaller.getImageToView("/binary/" + author_image_id, holder.mImageViewLeftTop,false);

                // Image layout by count: 1 uses the single large view; 2 uses slots 0 and 1 with
                // slot 2 GONE; 3 uses slots 0 to 2; 4 uses slots 0, 1, 3 and 4 with 2 and 5 GONE;
                // 5 uses slots 0 to 4; 6 or more use slots 0 to 5.
                JSONArray images = data.getJSONArray("images");
                int imgLength = images.length();
                if (imgLength == 1) {
                    holder.mImageViewOne.setVisibility(View.VISIBLE);
                    APICaller.getImageToView("/binary/" + images.getString(0) + "/thumbnail", holder.mImageViewOne,true);
                }

                // Two or more images start with the first container and slots 0 and 1, which hold
                // images 0 and 1.
                if (imgLength > 1) {
                    holder.mImageViews[1].setVisibility(View.VISIBLE);
                    holder.mImageViews[0].setVisibility(View.VISIBLE);
                    holder.mImageContainer0.setVisibility(View.VISIBLE);
                    APICaller.getImageToView("/binary/" + images.getString(0) + "/thumbnail", holder.mImageViews[0],true);
                    APICaller.getImageToView("/binary/" + images.getString(1) + "/thumbnail", holder.mImageViews[1],true);
                    // With exactly two images, slot 2 is set GONE so it takes no space, unlike the
                    // INVISIBLE reset.
                    if (imgLength == 2)
                        holder.mImageViews[2].setVisibility(View.GONE);
                }

                // Four images are excluded here because that case moves images 2 and 3 to the
                // second container.
                if (imgLength > 2 && imgLength!=4) {
                    holder.mImageViews[2].setVisibility(View.VISIBLE);
                    APICaller.getImageToView("/binary/" + images.getString(2) + "/thumbnail", holder.mImageViews[2],true);
                }

                // four images are laid out as a 2x2 grid in slots 0, 1, 3 and 4
                if (imgLength ==4) {
                    holder.mImageViews[3].setVisibility(View.VISIBLE);
                    // In the four-image case the image index runs one behind the slot: image 2
                    // goes to slot 3 and image 3 goes to slot 4.
                    APICaller.getImageToView("/binary/" + images.getString(2) + "/thumbnail", holder.mImageViews[3],true);
                    holder.mImageViews[4].setVisibility(View.VISIBLE);
                    APICaller.getImageToView("/binary/" + images.getString(3) + "/thumbnail", holder.mImageViews[4],true);
                    holder.mImageContainer1.setVisibility(View.VISIBLE);
                    holder.mImageViews[2].setVisibility(View.GONE);
                    holder.mImageViews[5].setVisibility(View.GONE);
                }
                // From five images on, index and slot match: images 3 and 4 fill slots 3 and 4 in
                // the second container. With exactly five, slot 5 stays INVISIBLE.
                if(imgLength > 4){
                    holder.mImageViews[3].setVisibility(View.VISIBLE);
                    APICaller.getImageToView("/binary/" + images.getString(3) + "/thumbnail", holder.mImageViews[3],true);
                    holder.mImageContainer1.setVisibility(View.VISIBLE);
                    holder.mImageViews[4].setVisibility(View.VISIBLE);
                    APICaller.getImageToView("/binary/" + images.getString(4) + "/thumbnail", holder.mImageViews[4],true);
                }
                // Only indexes 0 to 5 are ever loaded, so a seventh image or later is not shown.
                if(imgLength > 5){
                    holder.mImageViews[5].setVisibility(View.VISIBLE);
                    APICaller.getImageToView("/binary/" + images.getString(5) + "/thumbnail", holder.mImageViews[5],true);
                }

            } else if (item.getString("type").equals("t")) {
                final String author_image_id;
                author_image_id = data.getString("author_image");
                holder.mImageViewLeftTop.setVisibility(View.VISIBLE);
                APICaller.getImageToView("/binary/" + author_image_id, holder.mImageViewLeftTop,false);

                holder.mTextViewTitle.setText(data.getString("creator"));
                //h2
                holder.mTextViewH2.setText(data.getString("title") + " (" + data.getString("count_commits")+ " 人完成" + ")");
                holder.mTextViewH2.setVisibility(View.VISIBLE);

                // The deadline is formatted through getHumanTime and followed by a fixed suffix
                // text.
                holder.mTextViewTip.setText(CommonHelper.getHumanTime(data.getString("deadline")) + " 截止");
                holder.mTextViewContent.setText( data.getString("intro"));
                holder.mTextViewContent.setVisibility(View.VISIBLE);
                holder.mTextViewFootTip.setVisibility(View.VISIBLE);
                holder.mTextViewFootTip.setText(data.getString("subject"));

            }
        } catch (Throwable e) {
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void clearAll() {
        // The count is taken before clearing, so the removal notice covers every old row; clearing
        // 8 items notifies positions 0 to 7.
        int count = this.items.size();
        this.items.clear();
        notifyItemRangeRemoved(0,count);
    }

    public void AddItems(List<JSONObject> objects) {
        // The start is the old size, so inserted rows are numbered after the existing ones; adding
        // 5 to 10 items notifies positions 10 to 14.
        int start = this.items.size();
        this.items.addAll(objects);
        notifyItemRangeInserted(start, objects.size());
    }

    /**
     * Callers decide from an item's type and data whether that item should be redrawn.
     */
    public interface UpdateCondition {
        boolean isThis(String type,JSONObject data);
    }

    /**
     * Only a change notice is sent; the rebind reads the item from the list again, so the row
     * shows only changes made to the stored item.
     */
    public void updateItem(UpdateCondition condition) {
        if (this.items == null) return;
        for (int i = 0; i < this.items.size(); ++i) {
            try {
                // The try sits inside the loop, so an item without a "type" or "data" key is
                // skipped and the remaining items are still checked.
                if (condition.isThis(this.items.get(i).getString("type"), this.items.get(i).getJSONObject("data")))
                    notifyItemChanged(i);
            }
            catch (Throwable e) {
            }
        }
    }

    // adapters currently attached to a RecyclerView, notified by UpdateItem
    private static ArrayList<CardListAdapter> adapters = new ArrayList<>();
    /**
     * Registration in the static list is what lets UpdateItem reach this adapter; the lock guards
     * the list because it is shared by all instances.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        synchronized (adapters) {
            adapters.add(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Removal on detach keeps UpdateItem from notifying adapters that no longer drive a
        // RecyclerView.
        super.onDetachedFromRecyclerView(recyclerView);
        synchronized (adapters) {
            adapters.remove(this);
        }
    }
    /**
     * Runs each attached adapter's updateItem on the calling thread while holding the lock; an
     * error in one adapter is caught so the rest still run.
     */
    public static void UpdateItem(UpdateCondition condition) {
        if (adapters!= null) {
            synchronized (adapters) {
                for (int i = 0; i < adapters.size(); ++i)
                    try {
                        adapters.get(i).updateItem(condition);
                    } catch (Throwable e) {
                    }
            }
        }
    }

    /**
     * Holds the row's views, looked up once, plus the type and data of the item bound last; all
     * listeners read those fields when a click happens.
     */
    public static class CardListViewHolder extends RecyclerView.ViewHolder{
        CardListAdapter mAdapter;
        TextView mTextViewTitle;
        TextView mTextViewContent;
        ImageView mImageViewLeftTop;
        ImageView mImageViewOne;
        ImageView[] mImageViews;
        LinearLayout mImageContainer0;
        LinearLayout mImageContainer1;
        TextView mTextViewTip;
        TextView mTextViewFootTip;
        LinearLayout mOperationContainer;
        TextView mTextViewCountLike;
        TextView mTextViewCountComment;
        ImageView mImageViewLike;
        LinearLayout mCommentContainer;
        LinearLayout mShareContainer;
        LinearLayout mLikeContainer;
        TextView mTextViewTipLeft;
        TextView mTextViewH2;
        RecyclerView mAttachmentView;
        public String id;
        public String type;
        public JSONObject data;

        CardListViewHolder(View itemView, CardListAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
            mTextViewTitle = itemView.findViewById(R.id.list_card_item_title);
            mTextViewContent = itemView.findViewById(R.id.list_card_item_content);
            mImageViewLeftTop = itemView.findViewById(R.id.list_card_item_img_left_top);
            mImageViewOne = itemView.findViewById(R.id.list_card_item_img_one);
            // Slot indexes 0 to 5 match the layout ids img0 to img5, which is the numbering the
            // image layout logic in onBindViewHolder relies on.
            mImageViews = new ImageView[6];
            mImageViews[0] = itemView.findViewById(R.id.list_card_item_img0);
            mImageViews[1] = itemView.findViewById(R.id.list_card_item_img1);
            mImageViews[2] = itemView.findViewById(R.id.list_card_item_img2);
            mImageViews[3] = itemView.findViewById(R.id.list_card_item_img3);
            mImageViews[4] = itemView.findViewById(R.id.list_card_item_img4);
            mImageViews[5] = itemView.findViewById(R.id.list_card_item_img5);
            mImageContainer0 = itemView.findViewById(R.id.list_card_item_imgs_container0);
            mImageContainer1 = itemView.findViewById(R.id.list_card_item_imgs_container1);
            mTextViewTip = itemView.findViewById(R.id.list_card_item_tip);
            mTextViewFootTip = itemView.findViewById(R.id.list_card_item_foottip);
            mOperationContainer = itemView.findViewById(R.id.list_card_item_operation_container);
            mTextViewCountLike = itemView.findViewById(R.id.textview_commit_content_user_count_like);
            mTextViewCountComment = itemView.findViewById(R.id.textview_commit_content_comment_count);
            mImageViewLike = itemView.findViewById(R.id.image_commit_content_like);
            mCommentContainer = itemView.findViewById(R.id.liner_commit_content_comment_container);
            mShareContainer = itemView.findViewById(R.id.liner_commit_content_share_container);
            mLikeContainer = itemView.findViewById(R.id.liner_commit_content_like_container);
            mTextViewTipLeft = itemView.findViewById(R.id.list_card_item_tip_left);
            mTextViewH2 = itemView.findViewById(R.id.list_card_item_h2);
            mAttachmentView = itemView.findViewById(R.id.list_card_item_attachmentView);
            // A row click opens commit detail by commit_id for "c" and task detail by id for "t";
            // any other type does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CardListAdapter", "onClick: " + getItemId());
                    try {
                        if (type.equals("c")) {
                            CommonHelper.showCommitDetail(view.getContext(), data.getString("commit_id"), false);
                        } else if (type.equals("t")) {
                            CommonHelper.showTaskDetail(view.getContext(), data.getString("id"));
                        }
                    } catch (Throwable e) {
                    }
                }
            });

            // Only commit cards react; the operation container holding this button is shown only
            // for them.
            mCommentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CardListAdapter", "onClick: " + getItemId());
                    try {
                        if (type.equals("c")) {
                            CommonHelper.showCommentsActivity(view.getContext(), data.getString("commit_id"),"commit");
                        }
                    } catch (Throwable e) {
                    }
                }
            });
            mShareContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CardListAdapter", "onClick: " + getItemId());
                    try {
                        if (type.equals("c")) {
                            JSONArray images = data.getJSONArray("images");
                            int imgLength = images.length();
                            // imgUrl stays null when there are no images; otherwise the first
                            // image's full path, without "/thumbnail", is made absolute for the
                            // share.
                            String imgUrl = null;
                            if (imgLength > 0) {
                                imgUrl = APICaller.getAbsoluteURL("/binary/" + images.getString(0));
                            }
                            CommonHelper.shareCommit(view.getContext(), data.getString("commit_id"), data.getString("title"), data.getString("comment"), imgUrl);
                        }
                    } catch (Throwable e) {
                    }
                }
            });
            mLikeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CardListAdapter", "onClick: " + getItemId());
                    try {
                        if (type.equals("c")) {
                            // The request asks for the opposite of the current i_liked state; the
                            // callback is empty, so the icon here changes only when the stored
                            // data changes and the row is rebound.
                            CommonHelper.like(view.getContext(), data.getString("commit_id"), "commit", !data.getBoolean("i_liked"), new FutureCallback<Integer>() {
                                @Override
                                public void onCompleted(Exception e, Integer integer) {
                                }
                            });
                        }
                    } catch (Throwable e) {
                    }
                }
            });

            // For commit cards the second heading opens the related task by task_id; on task cards
            // this click does nothing.
            mTextViewH2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CardListAdapter", "onClick: " + getItemId());
                    try {
                        if (type.equals("c")) {
                            CommonHelper.showTaskDetail(view.getContext(), data.getString("task_id"));
                        }
                    } catch (Throwable e) {
                    }
                }
            });

        }

    }
}
