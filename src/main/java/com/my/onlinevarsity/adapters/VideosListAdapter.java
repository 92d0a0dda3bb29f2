/*
 * Backs a list view of video records: each row shows a record's title and its thumbnail through
 * the Fresco drawee view, and a tap opens a player. Taps with an empty URL or no connection end in
 * a toast. Records that carry both an OTP and playback info go to OnlinePlayerActivity, and all
 * others go to Vedioplay with the plain URL. The constructor also configures the shared Universal
 * Image Loader singleton and builds display options and a fade-in listener that remembers which
 * URIs it has already shown.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Vedioplay;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.ralronia.OnlinePlayerActivity;
import com.my.onlinevarsity.widgets.CustomTextView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VideosListAdapter extends BaseAdapter {

    private static final String TAG = "VideosListAdapter";
    Context context;
    /**
     * Rows are shown in list order and a row's position indexes straight into this list; getCount,
     * getItem and the click handler all read it, so it must still hold at least position + 1
     * entries when a row is tapped.
     */
    ArrayList<VideosRecords> list;
    MyFunctions mf;
    String uid = "";
    ImageLoader imageLoader;
    ImageLoaderConfiguration config;

    ImageLoadingListener animateFirstListener;
    DisplayImageOptions options;

    String[] imageUrls;

    public VideosListAdapter(Context context, ArrayList<VideosRecords> lists, String uid) {
        list = lists;
        this.context = context;
        this.uid = uid;
        mf = new MyFunctions(context);

        // The thread priority is NORM_PRIORITY - 2, that is 5 - 2 = 3. LIFO ordering loads the
        // most recently requested images first, and MD5 names keep disk cache file names valid
        // whatever characters the URL has.
        config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();

        // Initialize ImageLoader with configuration.
        imageLoader = ImageLoader.getInstance();
        // getInstance returns one process-wide loader, so this configuration applies to every user
        // of that loader, not just this adapter.
        imageLoader.init(config);

        animateFirstListener = new AnimateFirstDisplayListener();
        // Loading, empty-URI and failed states all show the play drawable. RGB_565 uses 2 bytes
        // per pixel instead of 4, which halves bitmap memory, and images fade in over 300 ms.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.play)
                .showImageForEmptyUri(R.drawable.play).showImageOnFail(R.drawable.play)
                .resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; with no active network, getActiveNetworkInfo returns null and the result is
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id, so an id follows the slot and not the record if
        // the list is reordered.
        return i;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and the recycled view argument is not reused;
            // passing parent with attachToRoot false applies the row root's layout params without
            // adding the row to the parent.
            View rowView = inflater.inflate(R.layout.audio_component_list_row, parent, false);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.d(TAG, "onClick() called with: v = [" + v + "]");
                    Constants.GA_Trackin(context, "OnlineVarsity::VideosList", "Videos-View Online", "on Videos List");
                    // This check runs first, so an empty URL shows this toast even when offline,
                    // and neither player is started.
                    if (list.get(position).video_url.length() == 0)
                        Toast.makeText(context, "Invalid video path!", Toast.LENGTH_LONG).show();
                    else {
                        if (isNetworkAvailable(context)) {

                            // The OTP player is chosen only when otp and playbackinfo are both
                            // non-null and non-blank after trimming; for example, otp "abc" with
                            // playbackinfo " " falls through to Vedioplay.
                            if (list != null && list.get(position).otp != null && list.get(position).playbackinfo != null && list.get(position).otp.trim().length() > 0 && list.get(position).playbackinfo.trim().length() > 0) {
                                AppLog.d(TAG, "otp: " + list.get(position).otp);
                                AppLog.d(TAG, "playbackinfo: " + list.get(position).playbackinfo);
                                Intent i = new Intent(context, OnlinePlayerActivity.class);
                                i.putExtra("otp", list.get(position).otp);
                                // The key is playbackInfo with a capital I, unlike the record
                                // field, so the reader of this extra must use exactly this key.
                                i.putExtra("playbackInfo", list.get(position).playbackinfo);
                                context.startActivity(i);
                            } else {
                                Intent i = new Intent(context, Vedioplay.class);
                                // On the fallback path only the URL is passed, under the key Url.
                                i.putExtra("Url", list.get(position).video_url);
                                context.startActivity(i);
                            }
                        } else {
                            Toast.makeText(context, "No internet connection found.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {

                    // Returning true consumes the long press, so the click listener does not also
                    // fire when the finger lifts.
                    return true;
                }
            });
            CustomTextView txt = rowView.findViewById(R.id.e_tv1);
            // Appending "" turns a null title into the text "null" instead of passing null to
            // setText.
            txt.setText(list.get(position).video_title + "");

            SimpleDraweeView iv = rowView.findViewById(R.id.e_img);
            imageUrls = new String[1];
            imageUrls[0] = list.get(position).video_thumbnail;
            // The Fresco drawee view fetches, caches and shows the thumbnail from this string URI.
            iv.setImageURI(imageUrls[0]);

            return rowView;
        } catch (Exception e) {
            // Any exception while building the row is logged here, and the method then falls
            // through to return null.
            AppLog.d(TAG, "UBCLIST_ADAPTER_ERROR: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fades an image in only on its first successful load. The URI list is static, so every
     * adapter instance shares it, and it is synchronized so that loader callbacks from several
     * threads do not interleave their updates.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap records nothing, so a later successful load of that URI still
            // animates.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URI seen before, for example when a row scrolls back into view, skips the 500
                // ms fade; contains is a linear scan of the linked list.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    }

}
