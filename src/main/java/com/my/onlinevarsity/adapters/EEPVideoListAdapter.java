/*
 * Supplies a ListView with one row per EEPVideoModel, showing the video title and a thumbnail, and
 * passes row taps to the hosting Activity, which must implement the app's OnClickListener. The
 * constructor stores the list and the host and initialises the shared Universal Image Loader
 * singleton. getView inflates a row, builds the thumbnail URL by joining an app string resource
 * with the model's image path, and hands that URL to a Fresco SimpleDraweeView. The nested
 * listener remembers shown URIs, so a fade-in runs only on a URI's first load.
 */
package com.my.onlinevarsity.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.EEPVideoModel;
import com.my.onlinevarsity.others.Logs;
import com.my.onlinevarsity.others.MyFunctions;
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EEPVideoListAdapter extends BaseAdapter {

    /**
     * Position of the last tapped row. It is -1 until a tap, and each click overwrites it.
     */
    int pos = -1;

    ImageLoaderConfiguration config;
    List<EEPVideoModel> list;
    Context c;




    MyFunctions mf;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    ImageLoader imageLoader;
    String[] imageUrls;
    String error = "";
    OnClickListener mOnItemClick;
    EbooksRecords mEbookRecords;

    private static final String TAG = "EEPVideoListAdapter";

    //Progress Bar
    public static final int progress_bar_type = 0;

    /**
     * Casting the Activity to OnClickListener makes construction fail with ClassCastException if
     * the host does not implement it.
     */
    public EEPVideoListAdapter(Activity c, List<EEPVideoModel> list, EbooksRecords mEbookRecords) {
        this.list = list;
        this.c = c;
        mOnItemClick = (OnClickListener) c;
        this.mEbookRecords = mEbookRecords;

        mf = new MyFunctions(c);

        // Threads run at priority 3 (NORM_PRIORITY - 2), newest requests are served first, disk
        // cache names are MD5 hashes of the URI, and one decoded size per URI is kept in memory.
        config = new ImageLoaderConfiguration.Builder(c)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        animateFirstListener = new AnimateFirstDisplayListener();

        // The play drawable stands in while loading, for empty URIs and on failure. Images decode
        // as RGB_565, are cached in memory and on disk, and fade in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.play)
                .showImageForEmptyUri(R.drawable.play)
                .showImageOnFail(R.drawable.play)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();

    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The id equals the position, so it changes when items before a row are added or removed.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a new row from audio_component_list_row, so the click handler
            // closes over this call's final position.
            View row = inflater.inflate(R.layout.audio_component_list_row, parent, false);
            //define listeners
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pos = position;
                    // pos and the model fetched with it refer to the same tapped row when they
                    // reach onItemClicked.
                    mOnItemClick.onItemClicked(pos, list.get(pos), v);
                }
            });
            // Returning true consumes the long press, so it is not followed by a click.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            //Finding Views By Id
            CustomTextView text1 = (CustomTextView) row.findViewById(R.id.e_tv1);
            // The empty-string prefix turns a null title into the text "null" rather than
            // throwing.
            text1.setText("" + list.get(position).getVideo_title());
            SimpleDraweeView imageView = (SimpleDraweeView) row
                    .findViewById(R.id.e_img);

            imageUrls = new String[1];
            // The image path is appended directly after the R.string.url resource with no
            // separator added, so a prefix P and a path p give exactly P followed by p. Any slash
            // needed between them must already be in one of the two parts.
            imageUrls[0] = c.getString(R.string.url) + list.get(position).getVideo_image();
            // Fresco's SimpleDraweeView fetches and shows the image from this URL string itself.
            imageView.setImageURI(imageUrls[0]);


            return  row;
        } catch (Exception e) {
            // Any exception, such as a bad index or a missing view id, is logged by its message,
            // and the method returns null instead of a row.
            Logs.v("UBCLIST_ADAPTER_ERROR", e.getMessage());
        }
        return null;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so all instances of this listener share one record of URIs already faded in.
         * Each single list call is synchronized.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is skipped, and the view must be an ImageView for the cast. For
            // example, the first completed load of a URI animates for 500 ms and adds the URI, and
            // any later load of it shows at once.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
