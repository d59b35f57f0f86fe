/*
 * Supplies menu rows to a list. It picks one of five row layouts for each position and binds each
 * row's item through a view holder kept in the row view's tag. getView asks getItemViewType for an
 * ordinal and maps it back through MenuItemAdapter$ViewType.values() to choose the layout. It
 * reuses a recycled row whenever that row's tag holds a holder.
 */
package com.valvirio.android_googleplay.dqportal_gp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valvirio.android_googleplay.dqportal_gp.net.MenuItemVO;

public class MenuItemAdapter extends ArrayAdapter<MenuItemVO> {

	private boolean isRecommend = false;

	private LayoutInflater inflater;

	public MenuItemAdapter(Context context, boolean isRecommend) {
		super(context, 0);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isRecommend = isRecommend;
	}

	/**
	 * A recommend adapter gives every row the Recommend type. Otherwise the position decides: with
	 * 3 items, positions 0, 1 and 2 get Top, Normal and Bottom, and a single item gets TopBottom.
	 */
	@Override
	public int getItemViewType(int position) {
		//オススメ
		if(isRecommend){
			return MenuItemAdapter$ViewType.Recommend.ordinal();
		}
		//一番上でもあり下でもある
		if(position == 0 && position == getCount()-1){
			return MenuItemAdapter$ViewType.TopBottom.ordinal();
		}
		//一番上
		if(position == 0){
			return MenuItemAdapter$ViewType.Top.ordinal();
		}
		//一番下
		if(position == getCount()-1){
			return MenuItemAdapter$ViewType.Bottom.ordinal();
		}

		return MenuItemAdapter$ViewType.Normal.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		MenuItemAdapter$ViewType type = MenuItemAdapter$ViewType.values()[getItemViewType(position)];
		MenuItemViewHolder viewHolder;
		//convertViewがnullだったら新しくViewを作る
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(type.layoutRes, null);
			viewHolder = new MenuItemViewHolder(convertView);
			if(convertView != null){
				convertView.setTag(viewHolder);
			}
		}else{
			viewHolder = (MenuItemViewHolder) convertView.getTag();
		}

		MenuItemVO menuItemVO = getItem(position);
		viewHolder.bind(isRecommend, menuItemVO);
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return MenuItemAdapter$ViewType.values().length;
	}

}
