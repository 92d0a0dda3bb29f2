package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.ViewArticle;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/** The articles list: title and date; a tap opens the article. */
public class ArticlesListAdapter extends BaseAdapter {

    Context c;
    ArrayList<ArticlesRecords> list;
    String uid;

    public ArticlesListAdapter(Context c, ArrayList<ArticlesRecords> list, String uid) {
        this.c = c;
        this.list = list;
        this.uid = uid;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(c).inflate(R.layout.articles_list_row, parent, false);
        final ArticlesRecords article = list.get(position);
        row.setOnClickListener(v -> {
            Constants.GA_Trackin(c, "OnlineVarsity::Articles", "Articles-Clicked", "on Articles List");
            Intent intent = new Intent(c, ViewArticle.class);
            intent.putExtra("NID", article.nid);
            intent.putExtra("TID", article.tid);
            intent.putExtra("TIMESTAMP", article.timestamp);
            intent.putExtra("TITLE", article.article_title);
            intent.putExtra("BODY", article.article_body);
            intent.putExtra("PDF", article.pdf_path);
            intent.putExtra("STATUS", article.status);
            c.startActivity(intent);
        });
        ((CustomTextView) row.findViewById(R.id.e_tv1)).setText(Html.fromHtml(article.article_title));
        ((CustomTextView) row.findViewById(R.id.e_tv2)).setText(article.timestamp);
        return row;
    }
}
