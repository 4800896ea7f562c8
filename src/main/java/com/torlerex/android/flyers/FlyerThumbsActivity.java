/*
 * Hosts a FlyerThumbsFragment and hands it the flyer from the EXTRA_FLYER intent extra. On first
 * creation the fragment is added to the container; on re-creation the instance restored by the
 * fragment manager is reused. In both cases the flyer is set again, and Up closes the activity.
 */
package com.torlerex.android.flyers;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.torlerex.android.R;
import com.torlerex.android.model.Flyer;

public class FlyerThumbsActivity extends AppCompatActivity {

	public static final String EXTRA_FLYER = "flyer";

	FlyerThumbsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flyer_thumbs);

		setupActionBar();

		// savedInstanceState is null only on first creation. After that the manager restores the
		// fragment itself, so adding one here again would stack a second copy.
		if (savedInstanceState == null) {
			fragment = new FlyerThumbsFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment)
					.commit();
		} else {
			fragment = (FlyerThumbsFragment)getSupportFragmentManager().findFragmentById(R.id.container);
		}
		Flyer flyer = getIntent().getParcelableExtra(EXTRA_FLYER);
		fragment.setFlyer(flyer);
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.title_activity_select_page));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Returns to whichever screen started this one, without building a parent intent.
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
