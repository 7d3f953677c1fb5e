/*
 * Shows a grid of shop categories and opens a category's web address in an external viewer when
 * its cell is tapped. Each cell pairs a title from a string array with an icon by index. onCreate
 * reads the theme preference once, picks the matching layout and icon set, and hands both arrays
 * to the inner adapter. The adapter reads the same theme flag when it inflates cells. Tapping the
 * left control box closes the screen, and onResume hides the system UI each time the screen comes
 * back.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class ActivityEshop extends ServiceActivity {

	private String[] titles;
	private int[] icons;
	private GridView gridView;
	private EshopAdapter adapter;
	/**
	 * Set in onCreate from the stored preference before the adapter exists; getView reads it too,
	 * so the cell layout follows the same theme as the screen layout.
	 */
	private boolean whiteTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
		setContentView(whiteTheme ? R.layout.white_activity_eshop : R.layout.activity_eshop);

		// Titles and icons are paired by position, so the order of this array must match the icon
		// order below and the case numbers in the adapter's click handler.
		titles = getResources().getStringArray(R.array.elkoEshop);
		icons = new int[] {
			 R.drawable.ovladace,    
			 R.drawable.systemove_prvky, 
			 R.drawable.stmivace,   	
			 R.drawable.spinace, 		
			 R.drawable.regulace_teploty,
			 R.drawable.osvetleni,     
			 R.drawable.monitorovaci_prvky,
			 R.drawable.rf_sety,
			 R.drawable.prislusenstvi
		};
		// The white theme replaces the default array just built with a second icon set in the same
		// category order.
		if (whiteTheme) 
			icons = new int[] {
				 R.drawable.w_eshop_ovladace,
				 R.drawable.w_eshop_systemove_prvky,
				 R.drawable.w_eshop_stmivace, 
				 R.drawable.w_eshop_spinace, 
				 R.drawable.w_eshop_regulace_teploty,
				 R.drawable.w_eshop_osvetleni,
				 R.drawable.w_eshop_monitorovaci_prvky,
				 R.drawable.w_eshop_rf_sety,
				 R.drawable.w_eshop_prislusenstvi
		};

		gridView = (GridView) findViewById(R.id.eshopList);
		adapter = new EshopAdapter(this, titles, icons);
		gridView.setAdapter(adapter);	
		
		setBackButton(R.string.back);
	}

	@Override
	public void onClick(View v) {
		// Only the left control box is handled; any other id falls through with no action.
		switch (v.getId()) {
			case R.id.controlBoxLeft:
				finish();
				break;
		}
	}

	/**
	 * Adapter over two parallel arrays; getItem and getItemId return fixed placeholders, so each
	 * cell's view and its click listener carry all the per-position data.
	 */
	public class EshopAdapter extends BaseAdapter {
		private Context context;
		private String[] titles;
		private int[] icons;

		public EshopAdapter(Context context, String[] titles, int[] icons) {
			this.context = context;
			this.titles = titles;
			this.icons = icons;
		}

		@Override
		public int getCount() {
			// The cell count comes from the titles alone, so the icons array must hold at least as
			// many entries for icons[position] to resolve.
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Recycled cells are rebound as they are; only new cells are inflated, with the layout
			// chosen by the outer theme flag.
			if (view == null) {
				View v = new View(context);
				view = vi.inflate(whiteTheme ?
						R.layout.white_item_eshop : R.layout.item_eshop, null);
			}


			TextView text = (TextView) view.findViewById(R.id.eshopTitle);
			ImageView icon = (ImageView) view.findViewById(R.id.eshopIcon);

			text.setText(titles[position]);
			icon.setImageResource(icons[position]);

			// A new listener is attached on every bind and captures this position, so a recycled
			// cell opens the category it currently shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i;
					// Each position reads its own URL string resource and opens it with
					// ACTION_VIEW; for example, position 2 opens eshop_dimmer. Positions above 8
					// match no case and do nothing.
					switch (position) {
						case 0: // Ovladače
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_drivers)));
							context.startActivity(i);
							break;
						case 1: // Systémové prvky
								i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_system_features)));
								context.startActivity(i);
								break;
						case 2: // Stmívače
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_dimmer)));
							context.startActivity(i);
							break;
						case 3: // Spínače
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_switches)));
							context.startActivity(i);
							break;
						case 4: // Regulace teploty
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_temperature_control)));
							context.startActivity(i);
							break;
						case 5: // Osvetlení
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_lighting)));
							context.startActivity(i);
							break;
						case 6: // Monitorovací prvky
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_monitoring_features)));
							context.startActivity(i);
							break;
						case 7: // RF sety
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_rf_sets)));
							context.startActivity(i);
							break;
						case 8: // Příslušenství
							i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.eshop_accessories)));
							context.startActivity(i);
							break;
					}
				}
			});

			return view;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only at creation, so the system UI is hidden again whenever
		// the screen returns.
		Application.hideSystemUi(getWindow().getDecorView());
	}
}
