package com.sytario.net.free.painter;

import android.content.Context;
import android.util.AttributeSet;

public class SVBar extends com.larswerkman.holocolorpicker.SVBar {

	public SVBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
