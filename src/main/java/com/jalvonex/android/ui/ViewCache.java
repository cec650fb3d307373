/*
 * Memoises findViewById lookups per parent view in a SparseArray stored as the parent's tag.
 */
package com.jalvonex.android.ui;

import android.util.SparseArray;
import android.view.View;

public class ViewCache
{
	@SuppressWarnings("unchecked")
	public static <T extends View> T findCachedView(View parentView, int id)
	{
		// The tag must be unset or this cache; any other tag object makes the cast fail.
		SparseArray<View> viewHolder = (SparseArray<View>) parentView.getTag();
		  
		if(viewHolder == null)
		{
			viewHolder = new SparseArray<View>();
			parentView.setTag(viewHolder);
		}
		 
		View childView = viewHolder.get(id);
		 
		// Lookups that found nothing are stored as null and searched again on every call.
		if(childView == null)
		{
			childView = parentView.findViewById(id);
			viewHolder.put(id, childView);
		}
		 
		return (T) childView;
	}
}
