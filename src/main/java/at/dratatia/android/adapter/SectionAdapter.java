/*
 * Adapter for a single section header row that shows a fixed text in the given layout. Its count
 * drops to zero when the linked parent adapter is empty, so the header disappears together with
 * its section's items.
 */
package at.dratatia.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import itpm.dratatia.me.kino.R;

public class SectionAdapter extends ArrayAdapter<String> {
	
	int layout;
	String text;
	private BaseAdapter parentAdapter;


	public SectionAdapter (Context c, int textViewResourceId, String textToShow, BaseAdapter parentAdapter) {
		super(c, textViewResourceId);
		
		layout = textViewResourceId;
		text = textToShow;
		this.parentAdapter = parentAdapter;
	}

	@Override
	public boolean areAllItemsEnabled ()
	{
		return false;
	}

	@Override
	public int getCount() {
		// A null parent leaves the header always shown, with a count of 1.
		if(parentAdapter != null && parentAdapter.getCount() == 0) {
			return 0;
		} else {
			return 1;
		}
		
	}
	
	@Override
	public String getItem(int i) {
		return text;
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			convertView = View.inflate(getContext(), layout, null);
		}
		
		// The layout passed in must contain textReminder_SectionTitle.
		TextView textView = (TextView) convertView.findViewById(R.id.textReminder_SectionTitle);

		textView.setText(text);
		
		return convertView;
	}
	
}
