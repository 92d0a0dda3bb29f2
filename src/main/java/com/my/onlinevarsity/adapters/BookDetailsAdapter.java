/*
 * Lists a book's components as rows, each with a label and an icon chosen from the component's
 * title, and passes taps to the host, which must implement the app's OnClickListener. getView maps
 * the incoming title to an index in one switch, then maps that index to a display label and
 * drawable in a second switch. Because of this, a title and its on-screen label can differ. The
 * tapped position is stored in pos and handed, with its model, to onItemClicked.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.listener.OnClickListener;
import com.my.onlinevarsity.model.BookDetailsModel;
import com.my.onlinevarsity.others.Logs;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.List;

public class BookDetailsAdapter extends BaseAdapter {
    private static final String TAG = "BookDetailsAdapter";

    /**
     * Index of the last tapped row. It is -1 until the first tap, and each tap overwrites it
     * before the callback runs.
     */
    int pos = -1;
    List<BookDetailsModel> list;
    Context c;

    MyFunctions mf;

    String error = "";
    EbooksRecords mEbookRecords;

    //Progress Bar
    public static final int progress_bar_type = 0;

    /**
     * Receives every row tap. It is set only by casting the constructor's context.
     */
    public OnClickListener mOnClickListener;

    /**
     * c is cast to OnClickListener, so a Context that does not implement it fails right here with
     * ClassCastException.
     */
    public BookDetailsAdapter(Context c, List<BookDetailsModel> list, EbooksRecords mEbookRecords) {
        this.list = list;
        this.c = c;
        this.mEbookRecords = mEbookRecords;

        mf = new MyFunctions(c);

        mOnClickListener = (OnClickListener) c;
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
        // The id is the position itself, so it is only stable while the list does not change.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so the listener below closes over this call's
            // final position.
            View row = inflater.inflate(R.layout.ebook_details_row, parent, false);

            //define listeners
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pos = position;
                    // The stored pos and the model fetched with it always refer to the same row.
                    mOnClickListener.onItemClicked(pos, list.get(pos), v);
                }
            });
            // Returning true consumes the long press, so it never turns into a click.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            //Finding Views by id
            CustomTextView btn = (CustomTextView) row.findViewById(R.id.iBookDetails_IBtnBookComponent);
            ImageView icon = (ImageView) row.findViewById(R.id.iBookDetails_IvComponentIcon);

            // A value of -1 marks a title with no match. It matches no case in the second switch,
            // so the layout's default text and icon stay in place.
            int val = -1;
            // Map the component title to an index, then set its label and icon
            switch (list.get(position).getTitle()) {
                case "Additional Reading Material":
                    val = 0;
                    break;
                case "Scenario Based Assignment":
                    val = 1;
                    break;
                case "Show me how":
                    val = 2;
                    break;
                case "Topic Level Assessment":
                    val = 3;
                    break;
                case "Glossary":
                    val = 4;
                    break;
                case "Frequently Asked Questions":
                    val = 5;
                    break;
                case "Practice with Me":
                    val = 6;
                    break;
                case "Download Code":
                    val =7;
                    break;

                case "Audio Components":
                    val =8;
                    break;

                case "Sample Questions":
                    val =9;
                    break;

                case "EEP Videos":
                    val =10;
                    break;
                case "Feedback":
                    val =11;
                    break;
                case "Ask to Learn":
                    val =12;
                    break;
            }

            // Several labels differ from the titles they came from. For example, "Practice with
            // Me" gives val 6 and shows "Stepwise instruction" with ic_practice. "EEP Videos"
            // gives 10 and shows "Expert Videos", and "Audio Components" gives 8 and shows "Listen
            // to Learn".
            switch (val)
            {
                case 0: {
                    btn.setText("Additional Reading Material");
                    icon.setImageResource(R.drawable.ic_add_read_material);
                    break;
                }

                case 1: {
                    btn.setText("Scenario Based Assignments");
                    icon.setImageResource(R.drawable.ic_assignment);
                    break;
                }
                case 2: {
                    btn.setText("Show me how");
                    icon.setImageResource(R.drawable.ic_show_me_how);
                    break;
                }
                case 3: {
                    btn.setText("Topic Level Assessments");
                    icon.setImageResource(R.drawable.ic_topic_level);
                    break;
                }
                case 4: {
                    btn.setText("Glossary");
                    icon.setImageResource(R.drawable.ic_glossary);
                    break;
                }
                case 5: {
                    btn.setText("Frequently Asked Questions");
                    icon.setImageResource(R.drawable.ic_faq);
                    break;
                }
                case 6: {
                    btn.setText("Stepwise instruction");
                    icon.setImageResource(R.drawable.ic_practice);
                    break;
                }
                case 7: {
                    btn.setText("Download Course Files");
                    icon.setImageResource(R.drawable.ic_download_cource);
                    break;
                }
                case 8: {
                    btn.setText("Listen to Learn");
                    icon.setImageResource(R.drawable.ic_audio);
                    break;
                }
                case 9: {
                    btn.setText("Sample Questions");
                    icon.setImageResource(R.drawable.ic_sample_question);
                    break;
                }
                case 10: {
                    btn.setText("Expert Videos");
                    icon.setImageResource(R.drawable.ic_video);
                    break;
                }
                case 11: {
                    btn.setText("Feedback");
                    icon.setImageResource(R.drawable.ic_feedback);
                    break;
                }
                case 12: {
                    btn.setText("Ask to Learn");
                    icon.setImageResource(R.drawable.ic_ask_to_learn);
                    break;
                }
            }
            return row;
        } catch (Exception e) {
            // Any exception while binding is logged by its message under a fixed tag, and the
            // method returns null instead of a row.
            Logs.v("UBCLIST_ADAPTER_ERROR", e.getMessage());
        }
        return null;
    }


}
