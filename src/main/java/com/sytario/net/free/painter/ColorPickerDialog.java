/*
 * Shows a dialog holding a ColorPickerView and SVBar, seeded with the caller's initial color; a
 * color the picker reports is passed to the caller's listener and the dialog then closes.
 */
package com.sytario.net.free.painter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.larswerkman.holocolorpicker.SVBar;
import com.sytario.net.free.R;

public class ColorPickerDialog extends Dialog { 
    public interface OnColorChangedListener { 
        void colorChanged(int color); 
    }
    
    private OnColorChangedListener mListener;
    private ColorPickerView picker;
	private SVBar svBar;
	int initialColor;
    
    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        this.initialColor = initialColor;
    }
    
    @Override    
    protected void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState); 
    	
        // Wraps the caller's listener: it forwards the color first, then records the picker's
        // current color as its old center color, then dismisses.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(int color) {
            	mListener.colorChanged(color);
            	picker.setOldCenterColor(picker.getColor());
            	dismiss();              
            } 
        };
        
        setContentView(R.layout.color_picker);
        // These lookups only find views after setContentView has inflated the layout above.
        picker = (ColorPickerView) findViewById(R.id.picker);		
        svBar = (SVBar) findViewById(R.id.svbar);
        picker.setOnColorChangedListener(l);
        picker.setOldCenterColor(initialColor);
        picker.addSVBar(svBar);
        
    	setTitle(R.string.pick_color);
    }
}
