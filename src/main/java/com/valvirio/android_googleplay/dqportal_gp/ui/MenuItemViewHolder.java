/*
 * Holds the three views of one menu row and fills them from a MenuItemVO. The row gets an
 * underlined title, a recommend or new badge shown only in recommend mode, and an icon read from
 * the on-disk bitmap cache. The adapter creates one holder per inflated row and calls bind each
 * time that row is reused for another item.
 */
package com.valvirio.android_googleplay.dqportal_gp.ui;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valvirio.android_googleplay.dqportal_gp.R;
import com.valvirio.android_googleplay.dqportal_gp.net.MenuItemVO;
import com.valvirio.android_googleplay.dqportal_gp.util.FileUtil;

public class MenuItemViewHolder {

	ImageView itemIcon;

	TextView itemLabel;

	ImageView itemRecommend;

	public MenuItemViewHolder(View view){
		ButterKnife.inject(this, view);
	}

	/**
	 * ViewHolderを更新するメソッド
	 * @param isRecommend
	 * @param menuItemVO
	 */
	public void bind(boolean isRecommend, MenuItemVO menuItemVO){
		// A null item leaves the row showing whatever it was last bound to.
		if(menuItemVO == null){
			return;
		}
		//アイテムのテキスト（下線付き）
		String label = (menuItemVO.getTitle() != null) ? menuItemVO.getTitle() : "";
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(label);
		UnderlineSpan underline = new UnderlineSpan();
		spannable.setSpan(underline, 0, label.length(), spannable.getSpanFlags(underline));
		itemLabel.setText(spannable, TextView.BufferType.SPANNABLE);

		//オススメの場合の表示
		if(isRecommend == true){
			//NEWアイテムかどうか
			itemRecommend.setImageResource((menuItemVO.isNewItem())
				? R.drawable.menu_icon_new
				: R.drawable.menu_icon_recommend);
			itemRecommend.setVisibility(View.VISIBLE);
		}else{
			//オススメじゃない場合は非表示にして詰めてしまう
			itemRecommend.setVisibility(View.GONE);
		}

		//アイコン
		String iconUrl = menuItemVO.getIconUrl();
		// The cache file name joins the URL's last two path segments with an underscore, so
		// .../icons/a/b.png gives a_b.png. A URL with fewer than two segments loads nothing, and
		// the icon is cleared.
		String[] files = (iconUrl != null) ? iconUrl.split("/") : new String[0];
		Bitmap iconBitmap = null;
		if(files.length >= 2){
			String iconFileName = String.format("%s_%s", files[files.length-2], files[files.length-1]);
			iconBitmap = FileUtil.loadCachedBitmap(iconFileName);
		}
		// With no cached icon, the image view is cleared.
		if(iconBitmap != null){
			itemIcon.setImageBitmap(iconBitmap);
		}else{
			itemIcon.setImageDrawable(null);
		}
	}
}
