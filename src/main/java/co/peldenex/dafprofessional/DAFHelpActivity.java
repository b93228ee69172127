/*
 * Help screen: it shows the help layout with an up arrow in the action bar, and any menu selection
 * finishes it.
 */
package co.peldenex.dafprofessional;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import co.peldenex.DAFProFree.R;

/**
 * Shows the help text.
 */
public class DAFHelpActivity
extends AppCompatActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// Assumes the theme supplies an action bar; getSupportActionBar returns null when there is
		// none.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Every menu item, including the up arrow, closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		finish();
		return true;
	}
}
