/*
 * Turns each ArticlesRecords in the shared list into a row showing its title and timestamp.
 * Tapping a row logs an analytics event and opens ViewArticle with the article's fields as string
 * extras. Count, item and id lookups come from RecordsListAdapter, so this class only builds rows.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.ViewArticle;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.ArrayList;

/** The articles list: title and date; a tap opens the article. */
public class ArticlesListAdapter extends RecordsListAdapter<ArticlesRecords> {

    public ArticlesListAdapter(Context c, ArrayList<ArticlesRecords> list, String uid) {
        super(c, list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call instead of reusing convertView, so each row holds
        // exactly one click listener, bound to the article at its own position.
        View row = LayoutInflater.from(c).inflate(R.layout.articles_list_row, parent, false);
        final ArticlesRecords article = list.get(position);
        row.setOnClickListener(v -> {
            Constants.GA_Trackin(c, "OnlineVarsity::Articles", "Articles-Clicked", "on Articles List");
            Intent intent = new Intent(c, ViewArticle.class);
            intent.putExtra("NID", article.nid);
            intent.putExtra("TID", article.tid);
            intent.putExtra("TIMESTAMP", article.timestamp);
            // The title is shown through Html.fromHtml below but is passed raw here, so
            // ViewArticle receives any markup unchanged.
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
