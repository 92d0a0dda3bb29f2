/*
 * Renders each FeedbackModel as a numbered question with an editable answer box. Every edit is
 * written straight back into that model, so the list given to the constructor always holds the
 * current answers.
 */
package com.my.onlinevarsity.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.model.FeedbackModel;
import com.my.onlinevarsity.widgets.CustomTextView;

import java.util.List;

/** A row per feedback question; what is typed into its answer field is kept in its FeedbackModel. */
public class FeedbackQuestionAdapter extends RecordsListAdapter<FeedbackModel> {

    public FeedbackQuestionAdapter(Context c, List<FeedbackModel> list) {
        super(c, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions are zero-based, so position 0 is labelled "1. " before its question.
        final FeedbackModel model = list.get(position);
        // A new row is inflated each time, so each EditText carries a single watcher; reused views
        // would pile up watchers from earlier positions.
        View row = LayoutInflater.from(c).inflate(R.layout.feedback_question_row, parent, false);
        ((CustomTextView) row.findViewById(R.id.tvQuestion)).setText((position + 1) + ". " + model.getQuestion());
        EditText answer = row.findViewById(R.id.etAnswer);
        // The stored answer is filled in before the watcher is attached, so this setText does not
        // write back into the model.
        answer.setText(model.getAnswer());
        answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Answers are stored trimmed, e.g. "  yes " becomes "yes", while the box still
                // shows what was typed.
                model.setAnswer(s.toString().trim());
            }
        });
        return row;
    }
}
