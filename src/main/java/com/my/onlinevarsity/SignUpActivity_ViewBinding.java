/*
 * Binds SignUpActivity's views to its fields by id and routes clicks on the date field, the date
 * button and the submit button to its onClick. The constructor looks up each view and checks its
 * type with ButterKnife's Utils, which throws when a required view is missing or has the wrong
 * type. Clicks go through DebouncingOnClickListener, which ignores a repeat click that arrives
 * before the previous one has been dispatched. unbind reverses the work: it nulls the target's
 * fields and removes the click listeners.
 */
package com.my.onlinevarsity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomEditText;

public class SignUpActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while the bindings are live; unbind sets it to null.
   */
  private SignUpActivity target;

  /**
   * The clickable views are kept so that unbind can remove their listeners.
   */
  private View etDobClickView2;

  private View btnDobClickView2;

  private View btnSubmitClickView2;

  public SignUpActivity_ViewBinding(SignUpActivity target) {
    // Uses the window's decor view as the root, so lookups cover the activity's whole view tree.
    this(target, target.getWindow().getDecorView());
  }

  public SignUpActivity_ViewBinding(final SignUpActivity target, View source) {
    this.target = target;

    View view;
    target.etMobileNumber = Utils.findRequiredViewAsType(source, R.id.etMobileNumber, "field 'etMobileNumber'", CustomEditText.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", CustomEditText.class);
    // Found as a plain View first, because this view receives both a field and a click listener;
    // castView then checks its type.
    view = Utils.findRequiredView(source, R.id.etDob, "field 'etDob' and method 'onClick'");
    target.etDob = Utils.castView(view, R.id.etDob, "field 'etDob'", CustomEditText.class);
    etDobClickView2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDob, "field 'btnDob' and method 'onClick'");
    target.btnDob = Utils.castView(view, R.id.btnDob, "field 'btnDob'", CustomButton.class);
    btnDobClickView2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.etNickName = Utils.findRequiredViewAsType(source, R.id.etNickName, "field 'etNickName'", CustomEditText.class);
    target.etZipCode = Utils.findRequiredViewAsType(source, R.id.etZipCode, "field 'etZipCode'", CustomEditText.class);
    target.inputLayoutVerificationCode = Utils.findRequiredViewAsType(source, R.id.input_layout_VerificationCode, "field 'inputLayoutVerificationCode'", TextInputLayout.class);
    target.etVerificationCode = Utils.findRequiredViewAsType(source, R.id.etVerificationCode, "field 'etVerificationCode'", CustomEditText.class);
    view = Utils.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onClick'");
    target.btnSubmit = Utils.castView(view, R.id.btnSubmit, "field 'btnSubmit'", CustomButton.class);
    btnSubmitClickView2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    SignUpActivity target = this.target;
    // A second unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etMobileNumber = null;
    target.etEmail = null;
    target.etDob = null;
    target.btnDob = null;
    target.etNickName = null;
    target.etZipCode = null;
    target.inputLayoutVerificationCode = null;
    target.etVerificationCode = null;
    target.btnSubmit = null;
    target.mToolbar = null;

    // Removing the listeners stops the views from holding on to the activity through target.
    etDobClickView2.setOnClickListener(null);
    etDobClickView2 = null;
    btnDobClickView2.setOnClickListener(null);
    btnDobClickView2 = null;
    btnSubmitClickView2.setOnClickListener(null);
    btnSubmitClickView2 = null;
  }
}
