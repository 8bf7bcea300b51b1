/*
 * Binds each string in noms to a button in a grid. When the "couleur" preference (default true) is
 * on, the button is tinted with the matching colour from couleur; otherwise it gets a fixed
 * drawable. getView inflates a row only when no recycled view is offered, and caches its button in
 * a ViewHolder tag. Each bind replaces the click and long-click listeners, so the button reports
 * its current position to ClavierActivity's static handlers.
 */
package com.elvobex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.elvobex.ClavierActivity;
import com.elvobex.main.R;

import java.util.ArrayList;

public class GridviewAdapter extends BaseAdapter
{
	private ArrayList<String> noms;
	private Activity activity;
	private ArrayList<String> couleur;
	private Context mcontext;
	/**
	 * couleur must hold, for every position in noms, a string that Color.parseColor
	 * accepts, or binding that position throws.
	 */
	public GridviewAdapter(Activity activity, ArrayList<String> noms,ArrayList<String> couleur, Context context)
	{
		this.noms = noms;
		this.activity = activity;
		this.couleur=couleur;
		this.mcontext = context;
	}
	@Override
	public int getCount()
	{
		return noms.size();
	}
	@Override
	public String getItem(int position)
	{ 
		return noms.get(position);
	}
	@Override
	public long getItemId(int position)
	{
		// Every item reports id 0, so ids cannot tell items apart.
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflator = activity.getLayoutInflater();
		ViewHolder view;
		if(convertView==null)
		{
			view = new ViewHolder();

			if( PreferenceManager.getDefaultSharedPreferences(this.mcontext).getBoolean("couleur", true)){
				convertView = inflator.inflate(R.layout.gridview_row_color, null);
			}
			else{
				convertView = inflator.inflate(R.layout.gridview_row, null);
			}
			
			
			
			view.touche =(Button)convertView.findViewById(R.id.textView1);


			// The tag lets a recycled row reuse its button without another findViewById lookup.
			convertView.setTag(view);

		}
		else
		{
			view=(ViewHolder)convertView.getTag();			
		}
		view.touche.setText(noms.get(position));

		if( PreferenceManager.getDefaultSharedPreferences(this.mcontext).getBoolean("couleur", true)){

			// MULTIPLY blends the parsed colour into the layout's own background drawable instead
			// of replacing it.
			view.touche.getBackground().setColorFilter(Color.parseColor(couleur.get(position)),PorterDuff.Mode.MULTIPLY);

			
		}else 
		{
			view.touche.setBackgroundResource(R.drawable.boutoncomm);

		}
		
		//appel de la fonction toucheSelect dans l'activite ClavierActiviy lors du clic sur une touche
		view.touche.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Listeners are set on every bind, so a recycled button passes this position, not
				// the one it was first created for.
				ClavierActivity.toucheSelect(position);
			}
		});
				
				view.touche.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						ClavierActivity.toucheSelectLong(position);
						// Returning true consumes the long press, so the plain click handler does
						// not also fire.
						return true;
					}
				});
		return convertView;
	}
	public static class ViewHolder
	{
		public Button touche;
	}
}
