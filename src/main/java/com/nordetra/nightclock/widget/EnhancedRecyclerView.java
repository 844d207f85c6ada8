/*
 * Records which adapter item a context menu was opened for, so that menu handlers can read its
 * position from the menu info. showContextMenuForChild stores the position before the menu is
 * built, and getContextMenuInfo returns it.
 */
package com.nordetra.nightclock.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * Enhanced RecyclerView with ContextMenu
 */
@SuppressWarnings("CanBeFinal")
public class EnhancedRecyclerView extends RecyclerView {
	private int menuPosition;

	public EnhancedRecyclerView(Context context) {
		super(context);
	}

	public EnhancedRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnhancedRecyclerView(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	@Override
	protected RecyclerContextMenuInfo getContextMenuInfo() {
		return new RecyclerContextMenuInfo(menuPosition);
	}

	@Override
	public boolean showContextMenuForChild(View originalView) {
		// The position comes from the parent of the view that opened the menu, so that view must
		// be a direct child of an item view.
		final View adapterMember = (View) originalView.getParent();
		menuPosition = getChildAdapterPosition(adapterMember);
		return super.showContextMenuForChild(originalView);
	}

	public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public final int position;

		RecyclerContextMenuInfo(int position) {
			this.position = position;
		}
	}
}
