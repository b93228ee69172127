/*
 * Builds a noise-gate settings row in code: title, summary, a 0..100 seek bar for the minimum
 * volume, and a VolumeMeterView below it. The bar position comes from Settings.minVolume through
 * VolumeMeterView.volumeToLevel. Each move is converted back with levelToVolume, saved, and sent
 * to DAFService as a settings refresh.
 */
package co.peldenex.dafprofessional;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

class DAFNoiseGatePreference extends Preference
implements SeekBar.OnSeekBarChangeListener {
	private Settings settings;
	
	public DAFNoiseGatePreference(Context context) {
		super(context);
	}

	public DAFNoiseGatePreference(Context context, AttributeSet attribs) {
		super(context, attribs);
	}
	
	public DAFNoiseGatePreference(Context context, AttributeSet attribs, int defstyle) {
		super(context, attribs, defstyle);
	}
	
	@Override
    protected View onCreateView(ViewGroup parent) { 
		super.onCreateView(parent);
		// Only the first onCreateView creates the Settings object; later rebuilds reuse it, and
		// load is called only in onProgressChanged.
		if (settings == null)
		{
			settings = new Settings(this.getContext());
		}
        LinearLayout layout = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.START;       

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        layout.setPadding(15, 5, 10, 5);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleTextView = new TextView(this.getContext());
        titleTextView.setText(getTitle());
        titleTextView.setTextSize(18);
        titleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        titleTextView.setGravity(Gravity.START);
        titleTextView.setLayoutParams(titleParams);
        layout.addView(titleTextView);

        TextView summaryTextView = new TextView(this.getContext());
        summaryTextView.setText(getSummary());
        summaryTextView.setTextSize(14);
        summaryTextView.setLayoutParams(layoutParams);
        layout.addView(summaryTextView);
        SeekBar sBar = new SeekBar(this.getContext());
        sBar.setMax(100);
        // Converts the stored volume to a 0..1 level scaled by the maximum, truncating: a level of
        // 0.456 becomes position 45. This runs before the listener is attached, so it does not
        // write back.
        sBar.setProgress((int) (VolumeMeterView.volumeToLevel((short) settings.minVolume) * sBar.getMax()));

        sBar.setLayoutParams(layoutParams);
        sBar.setOnSeekBarChangeListener(this);
        layout.addView(sBar);
        VolumeMeterView vuMeter = new VolumeMeterView(this.getContext());

        LinearLayout.LayoutParams meterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 40);
        meterParams.gravity = Gravity.CENTER;
        vuMeter.setLayoutParams(meterParams);
        layout.addView(vuMeter);
        layout.setId(android.R.id.widget_frame);
        return layout;
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Reloads before writing, so values saved elsewhere since this object was filled are kept.
		// fromUser is not checked, so any progress change is saved; for example, progress 25 of
		// 100 passes level 0.25 to levelToVolume.
		settings.load();
		settings.minVolume = VolumeMeterView.levelToVolume((float) progress / seekBar.getMax());
		settings.save();
		DAFService.updateSettings(this.getContext());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// ignore

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// ignore

	}

}
