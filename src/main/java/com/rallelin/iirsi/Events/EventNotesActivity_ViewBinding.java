/*
 * Wires EventNotesActivity's toolbar, title text, notes field and submit button to the views with
 * matching ids in the given source view, and clears them again. Each lookup is required and
 * type-checked, so a missing or wrongly typed view fails in the constructor rather than later.
 * unbind works only once: it nulls target first, so a second call throws IllegalStateException.
 */
package com.rallelin.iirsi.Events;

import android.support.annotation.CallSuper;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.example.user.customwidgets.CustomButton;
import com.example.user.customwidgets.CustomEditText;
import com.example.user.customwidgets.CustomTextView;
import com.rallelin.asicon2016.R;

public class EventNotesActivity_ViewBinding implements Unbinder {
  private EventNotesActivity target;

  public EventNotesActivity_ViewBinding(EventNotesActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtNotesTitle = Utils.findRequiredViewAsType(source, R.id.txtNotesTitle, "field 'txtNotesTitle'", CustomTextView.class);
    target.etNotes = Utils.findRequiredViewAsType(source, R.id.etNotes, "field 'etNotes'", CustomEditText.class);
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btnSubmit, "field 'btnSubmit'", CustomButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EventNotesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.txtNotesTitle = null;
    target.etNotes = null;
    target.btnSubmit = null;
  }
}
