/*
 * Shows a server-side attachment list in a RecyclerView, where each entry is a string packed as
 * "id|mime|size|name". Binding splits the entry, fills the name and human-readable size, and loads
 * a thumbnail from the server. Tapping a row builds a popup with online preview for text or Word
 * types, streaming for audio or video, and a download entry offered for every type. The
 * constructor gives the RecyclerView a fixed height for all rows up front.
 */
package com.torbeto.business;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AttachmentsViewAdapter extends RecyclerView.Adapter<AttachmentsViewAdapter.AttachmentsViewHolder> {

    private Context mContext;
    private List<String> mAttachmentsInfo;
    private final LayoutInflater mLayoutInflater;

    public class AttachmentsViewHolder extends RecyclerView.ViewHolder {
        public View mRootView;

        public TextView mNameView;
        public ImageView mThumbnail;
        public TextView mSizeView;

        /**
         * Set in onBindViewHolder and read only when the row is tapped, so a click always acts on
         * the row currently bound.
         */
        public String id;
        public String mime;

        public AttachmentsViewAdapter mAdapter;

        public AttachmentsViewHolder(View rootView, AttachmentsViewAdapter adapter) {
            super(rootView);
            mRootView = rootView;
            mAdapter = adapter;

            mNameView = (TextView)rootView.findViewById(R.id.list_attachment_view_text_filename);
            mThumbnail = (ImageView)rootView.findViewById(R.id.list_attachment_view_image_thumbnail);
            mSizeView = (TextView)rootView.findViewById(R.id.list_attachment_view_text_size);

            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<CommonHelper.PopupMenuItem> items = new ArrayList<>();
                    String mimeF = mime;
                    final String idF = id;
                    final String nameF = mNameView.getText().toString();

                    // Prefix test for text types but substring test for Word, so a type such as
                    // application/msword also gets the preview entry.
                    if (mimeF.startsWith("text/") || mimeF.contains("word")) {
                        items.add(new CommonHelper.PopupMenuItem("在线浏览 (省流量)", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonHelper.openWebViewActivity(v.getContext(), APICaller.getAbsoluteURL("/binary/" + idF + "?is_preview=1"));
                            }
                        }));
                    }

                    if (mimeF.startsWith("audio/") || mimeF.contains("video")) {
                        items.add(new CommonHelper.PopupMenuItem("在线播放", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The signed request returns JSON with an errtype field; "ok"
                                // carries the stream address in ret.url, and any other value
                                // carries a message that is shown as a toast.
                                APICaller.getWithSign(v.getContext(), "/binary/hlsurl/" + idF, new FutureCallback<JSONObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JSONObject jsonObject) {
                                        try {
                                            if (e == null && jsonObject != null) {
                                                if (!jsonObject.getString("errtype").equals("ok")) {
                                                    Toast.makeText(v.getContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                                } else {
                                                    String url = jsonObject.getJSONObject("ret").getString("url");
                                                    CommonHelper.showVideoPlay(mContext, url);
                                                }
                                            }
                                            else {
                                                Toast.makeText(v.getContext(), "播放失败，请稍后再试。", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        catch (Throwable t) {
                                            MiStatInterface.recordException(t);
                                            Toast.makeText(v.getContext(), "播放失败，请稍后再试。", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }));
                    }

                    // Puts the bound row's human-readable size text into the label, so users see
                    // the download size before they start.
                    items.add(new CommonHelper.PopupMenuItem("下载 (" + mSizeView.getText() + ")", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownloadManager downloadManager = (DownloadManager)v.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            String url = APICaller.getAbsoluteURL("/binary/download/" + idF);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            // Saves into the public Downloads directory under the attachment's own name.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nameF);
                            // The media scanner indexes the file once it arrives, and the
                            // notification stays visible after completion.
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setTitle("下载文件");
                            request.setDescription(nameF);

                            downloadManager.enqueue(request);
                            Toast.makeText(v.getContext(), "下载开始: " + nameF, Toast.LENGTH_LONG).show();
                        }
                    }));

                    CommonHelper.OpenPopupMenu(v, items, mNameView.getText(), mThumbnail.getDrawable());
                }
            });
        }
    }

    public AttachmentsViewAdapter(RecyclerView view, Context c, List<String> attachmentsInfo) {
        mContext = c;
        mAttachmentsInfo = attachmentsInfo;
        mLayoutInflater = LayoutInflater.from(c);
        view.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        // Uses 56dp per entry, so 3 attachments give 168dp, converted to pixels for the screen's
        // density, and the list is sized to fit every row with no scrolling.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56 * attachmentsInfo.size(), mContext.getResources().getDisplayMetrics());
        // LinearLayout.LayoutParams assumes the RecyclerView sits inside a LinearLayout.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public AttachmentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        return new AttachmentsViewHolder(mLayoutInflater.inflate(R.layout.list_attachment_view, parent, false),this);
    }

    @Override
    public void onBindViewHolder(AttachmentsViewHolder holder, int position) {
        // The pipe is escaped because split takes a regex. For "42|text/plain|2048|notes.txt",
        // fields[0] is the id 42, [1] the mime type, [2] the byte count 2048 and [3] the display
        // name.
        String[] fields = mAttachmentsInfo.get(position).split("\\|");
        holder.mime = fields[1];
        holder.id = fields[0];
        holder.mNameView.setText(fields[3]);
        // Integer.parseInt throws on a non-numeric size, and an entry with fewer than four fields
        // throws on indexing.
        holder.mSizeView.setText(CommonHelper.toHumanSize(Integer.parseInt(fields[2])));
        // The thumbnail address is built from the same id that the preview, stream and download
        // addresses use.
        APICaller.getImageToView("/binary/" + fields[0] + "/thumbnail", holder.mThumbnail, false);
    }

    @Override
    public int getItemCount() {
        return mAttachmentsInfo.size();
    }
}
