/*
 * Shows a list of BlogsRecords as rows with a title and a thumbnail fetched by URI, and opens the
 * ViewBlog activity for a tapped blog. The constructor keeps the records and the user id and
 * initialises the shared Universal Image Loader singleton. getView inflates a row for each
 * position, fills in its views and attaches a click handler. That handler sends a tracking event
 * through Constants.GA_Trackin, then starts ViewBlog with the record's fields as intent extras.
 * The nested listener records each image URI it has shown, so a fade-in runs only once per URI.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.ViewBlog;
import com.my.onlinevarsity.others.Constants;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BlogsListAdapter extends BaseAdapter {

    ImageLoaderConfiguration config;
    ArrayList<BlogsRecords> list;
    Context c;

    MyFunctions mf;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    ImageLoader imageLoader;
    String[] imageUrls;
    /**
     * uid holds the user id given at construction. Both strings start out empty.
     */
    String error = "",uid="";

    public BlogsListAdapter(Context c, ArrayList<BlogsRecords> list,String uid) {
        this.list = list;
        this.c = c;
        this.uid = uid;

        mf = new MyFunctions(c);
        // Loader threads run at priority 3 (NORM_PRIORITY - 2). The most recent request is served
        // first. Disk cache files are named by the MD5 of the URI, and one decoded size per URI is
        // kept in memory.
        config = new ImageLoaderConfiguration.Builder(c)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();


        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        animateFirstListener = new AnimateFirstDisplayListener();

        // menu_icon_blog stands in while loading, for an empty URI and on failure. Bitmaps decode
        // as RGB_565, are cached in memory and on disk, and fade in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.menu_icon_blog)
                .showImageForEmptyUri(R.drawable.menu_icon_blog)
                .showImageOnFail(R.drawable.menu_icon_blog)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();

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
    public long getItemId(int arg0) {
        // The position doubles as the id, so ids shift when records are added or removed before a
        // row.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a fresh row, so the click handler closes over this call's final
            // position.
            View row = inflater.inflate(R.layout.blogs_list_row, parent, false);
            //define listeners

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracking call runs before the intent is built, so an exception thrown by
                    // it stops the blog from opening.
                    Constants.GA_Trackin(c, "OnlineVarsity::Blogs","Blogs-Clicked", "on Blogs List");
                    // The receiving activity must read these exact keys. TIMESTAMP carries the
                    // timestamp field, not btimestamp, and brand, category, blog_id and the
                    // thumbnail are not passed.
                    Intent intent = new Intent(c, ViewBlog.class);
                    intent.putExtra("NID",list.get(position).nid);
                    intent.putExtra("TID",list.get(position).tid);
                    intent.putExtra("TITLE",list.get(position).blog_title);
                    intent.putExtra("BODY",list.get(position).blog_body);
                    intent.putExtra("PDF",list.get(position).pdf_path);
                    intent.putExtra("TIMESTAMP",list.get(position).timestamp);
                    intent.putExtra("COMMENTS_JSON",list.get(position).blog_comments);
                    intent.putExtra("STATUS",list.get(position).status);
                    c.startActivity(intent);
                }
            });
            // Returning true consumes the long press, so no click follows it.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            //Finding Views By Id
            System.out.println("Text Title :"+list.get(position).blog_title);
            CustomTextView text1 = (CustomTextView) row.findViewById(R.id.e_tv1);
            // Joining with an empty string turns a null title into the text "null" instead of
            // throwing.
            text1.setText(""+list.get(position).blog_title);
            SimpleDraweeView imageView = (SimpleDraweeView) row
                    .findViewById(R.id.e_img);
            // imageUrls is a field, so each call replaces it with a one-element array holding this
            // row's thumbnail URL. Only the last row bound stays there.
            imageUrls = new String[1];
            imageUrls[0] = list.get(position).blog_thumbnail;
            // Fresco's SimpleDraweeView fetches and shows the thumbnail from this URL string
            // itself.
            imageView.setImageURI(imageUrls[0]);
            return  row;
        } catch (Exception e) {
            // Any exception while binding, such as a missing view id or a bad index, is logged by
            // its message, and the method returns null instead of a row.
            Logs.v("UBCLIST_ADAPTER_ERROR", e.getMessage());
        }
    return null;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and shared by all instances of this listener. Each single call on the list is
         * synchronized for loader threads.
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
            // A null bitmap is skipped. For example, the first completed load of a URI fades in
            // over 500 ms and stores the URI, and a second load of the same URI appears without
            // animation.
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
