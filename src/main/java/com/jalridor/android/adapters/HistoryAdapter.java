/*
 * Shows the upload and message history from HistoryDbHandler in a RecyclerView. refreshList reads
 * every row and swaps the list in on the UI thread. Each bind resets the recycled holder, then
 * shows the upload status, a date bar where the day changes from the previous row, and content
 * chosen by the row's type. Local images and videos get thumbnails through CacheUtil, keyed by
 * media path. Failed outgoing text and location rows get a long-press retry menu that stamps the
 * row with the current time and hands its message back to UploadActivity.
 */
package com.jalridor.android.adapters;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalridor.android.R;
import com.jalridor.android.UploadActivity;
import com.jalridor.android.database.HistoryDbHandler;
import com.jalridor.android.utils.CacheUtil;
import com.jalridor.android.utils.DateUtil;
import com.jalridor.android.utils.FileUtil;
import com.jalridor.android.utils.LocalMediaHandler;
import com.jalridor.android.utils.VideoUtils;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * Null until the first refreshList posts its list; getItemCount reports 0 until then. Binding
     * reads this list by position, and also reads the previous position for the date bar.
     */
    private ArrayList<HistoryItem> data = null;
    HistoryDbHandler mHistoryDbHandler = null;
    UploadActivity mContext = null;
    /**
     * These defaults are replaced in the constructor by initThumbSize: the width becomes half the
     * screen width and the height comes from a dimension resource.
     */
    int imageViewWidth = 640;
    int imageViewHeight = 320;

    private CacheUtil mCacheUtil;
    /**
     * mContext must be assigned before initThumbSize runs, since that method reads the window
     * manager and resources through it. The adapter holds no rows until refreshList is called.
     */
    public HistoryAdapter(UploadActivity context) {

        mContext = context;
        initThumbSize();
        mHistoryDbHandler = HistoryDbHandler.getDatabaseHandler(context);
        mCacheUtil = new CacheUtil(context);
    }

    /**
     * Reloads every row from the database. A null result becomes an empty list, so getItemCount
     * and binding never see null. The new list is swapped in and the redraw made through
     * runOnUiThread, so callers off the UI thread can use this.
     */
    public void refreshList() {

        // The database read runs on the calling thread. Only the assignment and notify go to the
        // UI thread, so data is replaced on the same thread that binds rows.
        final ArrayList<HistoryItem> rows = mHistoryDbHandler.getAllHistory();

        // force the adapter to update the ui
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                data = rows;
                if (data == null) {
                    data = new ArrayList<>(0);
                }
                HistoryAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_history_item, parent, false);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {

        // position indexes straight into data; populateData also reads position - 1 when it
        // decides whether to show the date bar.
        populateData(holder, data.get(position), position);
    }

    /**
     * Holders are recycled, so every optional view is reset first. Each branch below then turns on
     * only what its status or type needs.
     */
    private void populateData(HistoryViewHolder holder, final HistoryItem item, int position) {

        // temporarily hide all views
        holder.textViewVideoLength.setVisibility(View.GONE);
        holder.progressBarUpload.setVisibility(View.GONE);
        holder.textViewStatus.setVisibility(View.GONE);
        holder.imageViewPlay.setVisibility(View.GONE);
        holder.frameLayoutThumbWrapper.setVisibility(View.GONE);
        holder.textViewMessage.setVisibility(View.GONE);
        holder.textViewVideoLength.setVisibility(View.GONE);
        holder.textViewDateBar.setVisibility(View.GONE);
        holder.imageViewThumb.setVisibility(View.VISIBLE);
        holder.imageViewThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // marks the row this view now shows, for a thumbnail that finishes loading later
        holder.imageViewThumb.setTag(item.mediaPath);
        // drop a listener left over from a recycled view
        holder.parent.setOnLongClickListener(null);

        // UPLOAD_PENDING matches none of these branches, so a pending row shows neither progress
        // nor status text.
        if (item.uploadStatus == HistoryItem.UPLOAD_IN_PROGRESS) {
            holder.progressBarUpload.setVisibility(View.VISIBLE);
        } else if (item.uploadStatus == HistoryItem.UPLOAD_FAILED) {
            holder.textViewStatus.setVisibility(View.VISIBLE);
            holder.textViewStatus.setText(DateUtil.getTime(item.uploadDate) + "\nUpload failed");
        } else if (item.uploadStatus == HistoryItem.UPLOAD_SUCCESS) {
            holder.textViewStatus.setText(DateUtil.getTime(item.uploadDate) + "\nDelivered");
            holder.textViewStatus.setVisibility(View.VISIBLE);
        }

        // show/hide date bar
        if (position == 0) {
            holder.textViewDateBar.setVisibility(View.VISIBLE);
            holder.textViewDateBar.setText(DateUtil.getDate(item.uploadDate));
        } else {

            String previousDate = data.get(position - 1).uploadDate;
            String currentDate = data.get(position).uploadDate;
            if (!DateUtil.isSameDay(previousDate, currentDate)) {
                holder.textViewDateBar.setVisibility(View.VISIBLE);
                holder.textViewDateBar.setText(DateUtil.getDate(item.uploadDate));
            }
        }


        // Right is the default. The two text types reset it to NO_GRAVITY, so only the location
        // row keeps right alignment.
        holder.textViewMessage.setGravity(Gravity.RIGHT);

        // TYPE_UNKNOWN matches no branch, so such a row shows only its status and date bar.
        if (item.type == HistoryItem.TYPE_TEXT_INCOMING) {

            holder.textViewMessage.setGravity(Gravity.NO_GRAVITY);
            holder.textViewMessage.setText(item.message);
            holder.textViewMessage.setTextColor(mContext.getResources().getColor(R.color
                    .text_msg));
            holder.textViewMessage.setVisibility(View.VISIBLE);

        } else if (item.type == HistoryItem.TYPE_TEXT_OUTGOING) {

            holder.textViewMessage.setGravity(Gravity.NO_GRAVITY);
            holder.textViewMessage.setText(item.message);
            holder.textViewMessage.setTextColor(mContext.getResources().getColor(R.color
                    .text_msg));
            holder.textViewMessage.setVisibility(View.VISIBLE);
            holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only failed rows open the retry menu.
                    // Returning false leaves the long press unconsumed.
                    if (item.uploadStatus == HistoryItem.UPLOAD_FAILED) { // for failed text messages
                        showPopupMenu(v, item);
                    }
                    return false;
                }
            });

        }else if (item.type == HistoryItem.TYPE_LOCATION) {

            holder.textViewMessage.setText(item.message);
            holder.textViewMessage.setTextColor(mContext.getResources().getColor(R.color
                    .location_msg));
            holder.textViewMessage.setVisibility(View.VISIBLE);
            holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (item.uploadStatus == HistoryItem.UPLOAD_FAILED) { // for failed items
                        showPopupMenu(v, item);
                    }

                    return false;
                }
            });

        } else if (item.type == HistoryItem.TYPE_IMAGE_REMOTE) {

            // A remote image shows only a coloured label; no thumbnail is loaded and no click
            // handler is set.
            holder.textViewMessage.setTextColor(mContext
                    .getResources().getColor(R.color.pic_msg));
            holder.textViewMessage.setText("PICTURE");
            holder.textViewMessage.setVisibility(View.VISIBLE);

        } else if (item.type == HistoryItem.TYPE_IMAGE_LOCAL){

            // The thumbnail may arrive later through the cache listener. The click handler checks
            // the file again at click time because it may be gone after binding.
            loadThumbnail(item, holder);
            holder.frameLayoutThumbWrapper.setVisibility(View.VISIBLE);
            holder.frameLayoutThumbWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FileUtil.isFileAvailable(item.mediaPath)) {
                        LocalMediaHandler.openMediaInExternalViewer(mContext, item.mediaPath,
                                item.type);
                    }
                }
            });

        } else if (item.type == HistoryItem.TYPE_VIDEO_LOCAL) {

            loadThumbnail(item, holder);
            holder.frameLayoutThumbWrapper.setVisibility(View.VISIBLE);
            holder.textViewVideoLength.setText(VideoUtils.getVideoDuration(item.duration));
            holder.textViewVideoLength.setVisibility(View.VISIBLE);
            holder.imageViewPlay.setVisibility(View.VISIBLE);
            holder.frameLayoutThumbWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FileUtil.isFileAvailable(item.mediaPath)) {
                        LocalMediaHandler.openMediaInExternalViewer(mContext, item.mediaPath,
                                item.type);
                    }
                }
            });

        } else if (item.type == HistoryItem.TYPE_AUDIO_LOCAL) {

            // Audio has no thumbnail. It shows a fixed icon, or the broken image when the file is
            // missing, and reuses the duration label and play icon of the video layout.
            if (FileUtil.isFileAvailable(item.mediaPath)) {

                holder.imageViewThumb.setScaleType(ImageView.ScaleType.FIT_START);
                holder.imageViewThumb.setImageResource(R.drawable.ic_audio);

            } else {
                holder.imageViewThumb.setImageResource(R.drawable.img_broken);
            }

            holder.frameLayoutThumbWrapper.setVisibility(View.VISIBLE);
            holder.textViewVideoLength.setText(VideoUtils.getVideoDuration(item.duration));
            holder.textViewVideoLength.setVisibility(View.VISIBLE);
            holder.imageViewPlay.setVisibility(View.VISIBLE);
            holder.frameLayoutThumbWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FileUtil.isFileAvailable(item.mediaPath)) {
                        LocalMediaHandler.openMediaInExternalViewer(mContext, item.mediaPath,
                                item.type);
                    }
                }
            });

        } else if (item.type == HistoryItem.TYPE_VIDEO_REMOTE || item.type == HistoryItem.TYPE_AUDIO_REMOTE) {

            // Remote video and audio share the duration label and the stream colour; only the
            // label text differs. No click handler is set for them.
            holder.textViewVideoLength.setVisibility(View.VISIBLE);
            holder.textViewVideoLength.setText(VideoUtils.getVideoDuration(item.duration));
            holder.textViewMessage.setVisibility(View.VISIBLE);
            holder.textViewMessage.setTextColor(mContext.getResources().getColor(R.color
                    .stream));

            if (item.type == HistoryItem.TYPE_VIDEO_REMOTE) {
                holder.textViewMessage.setText("VIDEO STREAM");
            } else {
                holder.textViewMessage.setText("AUDIO STREAM");
            }
        }
    }

    /**
     * Reached only from the long-click listeners of failed outgoing text and location rows.
     */
    private void showPopupMenu(View view, final HistoryItem item) {

        // popup menu offering a retry for a failed item
        PopupMenu popupMenu = null;
        // The constructor that takes a gravity exists only from API 19, the level above
        // JELLY_BEAN_MR2. Older devices use the two-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            popupMenu = new PopupMenu(mContext, view, Gravity.RIGHT);
        } else {
            popupMenu = new PopupMenu(mContext, view);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (menuItem.getItemId() == R.id.menu_item_retry) {

                    // Retry reloads the row by id, stamps it with the current time and saves it.
                    // It then passes the item's message, with the id as a string, to
                    // UploadActivity.sendTextMessage. The list is not refreshed here, so the new
                    // date shows after the next refreshList.
                    HistoryItem newItem = mHistoryDbHandler.getHistoryItem(item.id);
                    newItem.uploadDate = DateUtil.getCurrentDateTime();
                    mHistoryDbHandler.updateHistoryItem(newItem);

                    mContext.sendTextMessage(item.message, "" + item.id);
                }

                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });
        popupMenu.inflate(R.menu.upload_item_menu);
        popupMenu.show();
    }

    /**
     * A missing file gets the broken image, and a cache hit is set at once. On a miss, local
     * images load asynchronously with a tag check. Local videos build their frame on this thread,
     * cache it and set it immediately. Only those two types call this method.
     */
    private void loadThumbnail(final HistoryItem historyItem, final HistoryViewHolder holder) {

        if (FileUtil.isFileAvailable(historyItem.mediaPath)) {

            Bitmap thumbnail = mCacheUtil.getBitmapFromCache(historyItem.mediaPath);
            if (thumbnail == null) {


                if (historyItem.type == HistoryItem.TYPE_IMAGE_LOCAL) {

                    // An image of the view's previous row is cleared, and the loaded one is set
                    // only if the view still shows this row.
                    holder.imageViewThumb.setImageDrawable(null);
                    mCacheUtil.addBitmapToCache(historyItem.mediaPath, historyItem.mediaPath,
                            new CacheUtil.BitmapLoadingListener() {
                                @Override
                                public void onBitmapLoadingCompleted(Bitmap bitmap) {
                                    if (historyItem.mediaPath.equals(holder.imageViewThumb.getTag())) {
                                        holder.imageViewThumb.setImageBitmap(bitmap);
                                    }
                                }
                            });

                } else if (historyItem.type == HistoryItem.TYPE_VIDEO_LOCAL) {

                    // The frame is extracted during the bind. Caching it under the media path
                    // means later binds of the same row take the cache branch instead.
                    Bitmap vidThumb = VideoUtils.getVideoThumbnail(historyItem.mediaPath);
                    mCacheUtil.addBitmapToCache(historyItem.mediaPath, vidThumb);
                    holder.imageViewThumb.setImageBitmap(vidThumb);
                }

            } else {

                holder.imageViewThumb.setImageBitmap(thumbnail);
            }

        } else {
            holder.imageViewThumb.setImageResource(R.drawable.img_broken);
        }
    }

    /**
     * Called from the constructor. For example, a screen 1080 pixels wide gives imageViewWidth
     * 540.
     */
    private void initThumbSize() {

        Display display = mContext.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        imageViewWidth = (int) (size.x * 0.5f);
        imageViewHeight = mContext.getResources().getDimensionPixelSize(R.dimen.cardview_image_height);

    }

    @Override
    public int getItemCount() {
        // The null check covers the time before the first refreshList has posted its list.
        return data == null ? 0 : data.size();
    }

    /**
     * Returns the adapter's own list, not a copy. Changes made through it reach the adapter
     * without any notify call.
     */
    public ArrayList<HistoryItem> getData() {
        return data;
    }

    /**
     * Releases the thumbnail cache; the null check keeps it from failing when the cache was never
     * created.
     */
    public void closeCache() {
        if (mCacheUtil != null) {
            mCacheUtil.closeCache();
        }
    }

    // This class holds references to the views in a history item's view.
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {

        protected View parent;
        protected TextView textViewMessage;
        protected TextView textViewStatus;
        protected TextView textViewVideoLength;
        protected TextView textViewDateBar;
        protected ImageView imageViewThumb;
        protected FrameLayout frameLayoutThumbWrapper;
        protected ProgressBar progressBarUpload;
        protected ImageView imageViewPlay;
        /**
         * Each child view is looked up once per holder, so binding does not search the view tree
         * again.
         */
        public HistoryViewHolder(View v) {
            super(v);

            parent = v;
            textViewMessage = (TextView) parent.findViewById(R.id.textViewMessage);
            textViewStatus = (TextView) parent.findViewById(R.id.textViewStatus);
            textViewVideoLength = (TextView) parent.findViewById(R.id.textViewVideoLength);
            textViewDateBar = (TextView) parent.findViewById(R.id.textViewDate);
            imageViewThumb = (ImageView) parent.findViewById(R.id.imageViewThumbnail);
            frameLayoutThumbWrapper = (FrameLayout) parent.findViewById(R.id.fl_media_wrapper);
            progressBarUpload = (ProgressBar) parent.findViewById(R.id.progressBarUpload);
            imageViewPlay = (ImageView) parent.findViewById(R.id
                    .imageViewThumbnailPlayIcon);

            // change progress bar color to app blue
            progressBarUpload.getIndeterminateDrawable().setColorFilter(parent.getResources().getColor(R.color.progress_blue), PorterDuff.Mode.SRC_IN);
            // Every bind sets CENTER_CROP again, since audio rows set FIT_START on this same view.
            imageViewThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
}
