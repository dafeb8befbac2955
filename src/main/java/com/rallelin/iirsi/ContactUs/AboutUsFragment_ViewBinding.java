/*
 * Binds three LinearLayout fields of an AboutUsFragment to views found by id under a given root
 * view, and later clears them. The constructor fills the fields and unbind sets them back to null,
 * once per binding.
 */
package com.rallelin.iirsi.ContactUs;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rallelin.asicon2016.R;

public class AboutUsFragment_ViewBinding implements Unbinder {
  private AboutUsFragment target;

  public AboutUsFragment_ViewBinding(AboutUsFragment target, View source) {
    this.target = target;

    // Each lookup is required, and the quoted text names the field in the error raised when the id
    // is missing from source or has another type.
    target.linAbout3 = Utils.findRequiredViewAsType(source, R.id.linAbout3, "field 'linAbout3'", LinearLayout.class);
    target.linAbout2 = Utils.findRequiredViewAsType(source, R.id.linAbout2, "field 'linAbout2'", LinearLayout.class);
    target.linAbout1 = Utils.findRequiredViewAsType(source, R.id.linAbout1, "field 'linAbout1'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutUsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a second call meets the null check above and
    // throws.
    this.target = null;

    target.linAbout3 = null;
    target.linAbout2 = null;
    target.linAbout1 = null;
  }
}
