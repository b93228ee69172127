/*
 * Shows a fixed reading passage with an up arrow in the action bar. Only the first of the three
 * passage strings is displayed, and any menu item, including up, closes the screen.
 */
package co.peldenex.dafprofessional;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import co.peldenex.DAFProFree.R;

public class DAFReadingActivity 
extends AppCompatActivity {
	
	private final int[] passages = { 
			R.string.ReadingActivity_Passage1,
			R.string.ReadingActivity_Passage2,
			R.string.ReadingActivity_Passage3
	};

	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.reading);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textView = findViewById(R.id.TextViewReadingPassage);
        if (textView != null)
		{
        	textView.setText(passages[0]);
		}


    }
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
            // Finishes for every item without checking its id.
            finish();
		return true;
	}
}
