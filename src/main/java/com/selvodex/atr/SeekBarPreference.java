/*
 * Edits an int in a dialog whose SeekBar runs from 0 to max minus min, adding the min offset back
 * to each progress. The value is persisted only when the dialog closes with the positive button
 * and the change listener accepts it.
 */
package com.selvodex.atr;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Edits an int between min and android:max with a SeekBar and persists it as an int. toString
 * gives the value with its unit, as the summary shows it.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	final String androidns = "http://schemas.android.com/apk/res/android";
	private int mMin;
	private int mMax;
	private int mValue;
	private String mUnit;
	private TextView mText;
	private SeekBar mSeekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// max comes from the android namespace with 100 as default; min and unit come from the
		// app's own attributes, and a missing unit becomes empty.
		mMax = attrs.getAttributeIntValue(androidns, "max", 100);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
		mMin = a.getInt(R.styleable.SeekBarPreference_min, 0);
		mUnit = a.getString(R.styleable.SeekBarPreference_unit);
		a.recycle();
		if (mUnit == null)
			mUnit = "";
	}

	public String toString(int value) {
		return value + mUnit;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Without an int default the min is used.
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object def) {
		mValue = restore ? getPersistedInt(mMin) : (Integer) def;
	}

	@Override
	protected View onCreateDialogView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_seekbar, null);
		((TextView) v.findViewById(R.id.seekbar_text1)).setText(getDialogMessage());
		mText = (TextView) v.findViewById(R.id.seekbar_text2);
		mSeekBar = (SeekBar) v.findViewById(R.id.seekbar_seekbar);
		// The bar runs from 0, so progress is the offset from min.
		mSeekBar.setMax(mMax - mMin);
		// With min 5 and max 20 the bar spans 0 to 15, and a stored 12 shows progress 7.
		mSeekBar.setProgress(getPersistedInt(mValue) - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
		mText.setText(toString(mSeekBar.getProgress() + mMin));
		return v;
	}

	@Override
	protected void onDialogClosed(boolean positive) {
		int value = mSeekBar.getProgress() + mMin;
		// A cancel, or a change the listener rejects, keeps the old value.
		if (positive && callChangeListener(value)) {
			mValue = value;
			persistInt(value);
		}
	}

	public void onProgressChanged(SeekBar s, int progress, boolean user) {
		mText.setText(toString(progress + mMin));
	}

	public void onStartTrackingTouch(SeekBar s) {
	}

	public void onStopTrackingTouch(SeekBar s) {
	}
}
