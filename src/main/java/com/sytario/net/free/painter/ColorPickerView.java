package com.sytario.net.free.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.larswerkman.holocolorpicker.ColorPicker;

public class ColorPickerView extends ColorPicker {

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reports the colour the user selects on the wheel to the dialog's listener.
	 */
	public void setOnColorChangedListener(final ColorPickerDialog.OnColorChangedListener l) {
		setOnColorSelectedListener(new OnColorSelectedListener() {
			public void onColorSelected(int color) {
				l.colorChanged(color);
			}
		});
	}
}
