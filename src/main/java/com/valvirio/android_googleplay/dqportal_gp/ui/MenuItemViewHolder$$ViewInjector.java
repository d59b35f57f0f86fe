/*
 * Looks up a menu row's icon, label and recommend views by ID and stores them in a
 * MenuItemViewHolder's fields; reset sets those fields back to null.
 */
package com.valvirio.android_googleplay.dqportal_gp.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.valvirio.android_googleplay.dqportal_gp.R;

public class MenuItemViewHolder$$ViewInjector {
  public static void inject(Finder finder, final MenuItemViewHolder target, Object source) {
    View view;
    // The field description passed here is used in the error raised when the ID is absent from the
    // source.
    view = finder.findRequiredView(source, R.id.item_icon, "field 'itemIcon'");
    target.itemIcon = (ImageView)view;
    view = finder.findRequiredView(source, R.id.item_label, "field 'itemLabel'");
    target.itemLabel = (TextView)view;
    view = finder.findRequiredView(source, R.id.item_recommend, "field 'itemRecommend'");
    target.itemRecommend = (ImageView)view;
  }

  public static void reset(MenuItemViewHolder target) {
    target.itemIcon = null;
    target.itemLabel = null;
    target.itemRecommend = null;
  }
}
