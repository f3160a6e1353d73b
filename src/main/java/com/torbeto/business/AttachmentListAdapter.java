/*
 * Backs an AdapterView with a caller-supplied list of attachment records, one row each, showing
 * the name, a human-readable size and an icon taken from a bitmap or a resource id. Tapping a row
 * opens a popup titled with the name and icon, with entries to open or delete the attachment. Open
 * hands the row's path to the callback given at construction. Delete asks for confirmation, then
 * removes the entry from the list and redraws every row.
 */
package com.torbeto.business;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.R;
import com.torbeto.ui.WorksPublicFragment;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

public class AttachmentListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the caller's list itself rather than a copy, so a deletion here also changes the list
     * the caller sees.
     */
    private List<WorksPublicFragment.AddedAttachmentInfo> list;
    private LayoutInflater layoutInflater;
    /**
     * Invoked with a null exception and the attachment path, which is how a FutureCallback reports
     * success.
     */
    private FutureCallback<String> seeFileCallback;

    public AttachmentListAdapter(Context context, List<WorksPublicFragment.AddedAttachmentInfo> _list, FutureCallback<String> _seeFileCallback) {
        this.context = context;
        this.list = _list;
        this.layoutInflater = LayoutInflater.from(this.context);
        seeFileCallback = _seeFileCallback;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they shift whenever an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused, and every field below is reassigned on each bind.
        if(convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.list_attachment, null);
        }
        final WorksPublicFragment.AddedAttachmentInfo row = list.get(position);
        ((TextView) convertView.findViewById(R.id.attachment_title)).setText(row.name);
        ((TextView) convertView.findViewById(R.id.attachment_info)).setText(CommonHelper.toHumanSize(row.size));
        // A decoded bitmap takes priority, and a resource id of 0 means no fallback icon.
        if (row.img_bitmap != null) {
            ((ImageView) convertView.findViewById(R.id.attachment_img)).setImageBitmap(row.img_bitmap);
        }
        else {
            if (row.img_resource_id != 0) {
                ((ImageView) convertView.findViewById(R.id.attachment_img)).setImageResource(row.img_resource_id);
            }
        }

        // Read after the icon is set, so the popup header shows the same image as the row.
        final Drawable draw = ((ImageView) convertView.findViewById(R.id.attachment_img)).getDrawable();

        final String path = list.get(position).path;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CommonHelper.PopupMenuItem> items = new ArrayList<>();
                items.add(new CommonHelper.PopupMenuItem("打开", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        seeFileCallback.onCompleted(null, path);
                    }
                }));
                items.add(new CommonHelper.PopupMenuItem("删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonHelper.showAskDialog(v.getContext(), "确实要删除该附件吗？", new CommonHelper.onAskCallback() {
                            @Override
                            public void onYes() {
                                // Uses the position captured when this row was bound, and
                                // notifyDataSetChanged rebinds every row so the remaining entries
                                // get their new positions.
                                list.remove(position);
                                notifyDataSetChanged();
                            }
                            @Override
                            public void onNo() {

                            }
                        });
                    }
                }));
                CommonHelper.OpenPopupMenu(v, items, row.name, draw);
            }
        });
        return convertView;
    }
}
