/*
 * Lesson player that shows the numbered step images of one lesson from local storage and lets the
 * user paint over them in a PainterView. onCreate builds the list of step paths before showing the
 * first one, then wires a toolbar whose buttons move through the steps and switch between drag and
 * paint mode, eraser, stroke width, opacity and colour. The dragMode and eraseMode flags track
 * which mode the buttons last set, so the icons and the undo, redo and save buttons stay in step
 * with the view. Save and share write the view's drawing cache to a PNG file.
 */
package com.sytario.net.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.sytario.net.free.painter.ColorPickerDialog;
import com.sytario.net.free.painter.PainterView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CanvasActivity extends Activity implements ColorPickerDialog.OnColorChangedListener  {

    /**
     * Points at the most recently created instance, so the click handlers and other classes reach
     * the activity through it.
     */
    public static Activity activity;
    final String LOG_TAG = "myLogs";
    /**
     * Index into mStrings of the step being shown; it starts at the first step, and Next and Prev
     * move it by one.
     */
    int position = 0;
    ImageView btnDrag;
    ImageView btnUndo;
    ImageView btnRedo;
    ImageView btnSave;
    ImageView btnEraser;
    ImageView back;
    /**
     * Static so setWidth can reach it without an instance; it holds the view of the most recently
     * created canvas.
     */
    static PainterView imgMain; 
    private String[] mStrings;
    String Title;
    /**
     * Starts true, so the first click on colour, width or eraser calls editMode, which switches
     * the view to painting and shows undo, redo and save.
     */
    private boolean dragMode = true;
    private boolean eraseMode = false;
    private mTools mtools;
    int imgCount;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home key down cancels MainActivity's loads and is consumed. Every other key goes to
        // super, which tells whether it was handled.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_HOME)){
            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                MainActivity.activity.cancelLoads();  
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
                
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_canvas);
		activity = this;
		mtools = new mTools(this);
		MainActivity main = MainActivity.activity;
		
        LinearLayout list = (LinearLayout) findViewById(R.id.canvas);
        back = (ImageView) findViewById(R.id.imgMain_back);
		// The ad view is attached only when both the layout and MainActivity's instance exist.
		if (list!=null & main!=null) main.setAdView(list);
		
        Bundle b = getIntent().getExtras();
        int LessonID = b.getInt("lessonid");
        // Bundle.getInt returns 0 for a missing key, so a missing or zero lesson id closes the
        // screen.
        if (LessonID == 0) {
        	finish();
        }
        int AppID = b.getInt("appid");
        Title = b.getString("title");
        Log.d(LOG_TAG, "Canvas: "+Title +" LessonID: "+LessonID+" AppID: "+AppID);
        // For example, AppID 3 and LessonID 7 give Global.LocalPath + "/app03/lesson07".
        String locPath =  Global.LocalPath +"/"+String.format("app%02d", AppID)+"/"+String.format("lesson%02d", LessonID);
        Log.d(LOG_TAG, "Canvas locPath: "+locPath);
        // Count of the files in the lesson folder that match the "step_" prefix and ".png" suffix;
        // the path list below relies on this count.
        imgCount = mtools.getFileCount(locPath, ".png", "step_");
        Log.d(LOG_TAG, "lesson: "+LessonID+ " steps: "+imgCount);
        imgMain = (PainterView)findViewById(R.id.imgMain);
        mStrings = new String[imgCount];
        // Paths are built from the count, not from a folder listing, so the steps are taken to be
        // numbered from zero without gaps: a count of 3 gives step_00.png, step_01.png and
        // step_02.png. A count of 0 leaves mStrings empty, and SetPicture catches the resulting
        // index error.
        for(int i=0; i<imgCount;i++)
        	mStrings[i] = locPath+"/"+String.format ("step_%02d.png", i);	        
        SetPicture(position);  
        final ImageView btnNext = (ImageView)findViewById(R.id.btnNext);        
        final ImageView btnPrev = (ImageView)findViewById(R.id.btnPrev);
        // With one step or none there is nothing to move to, so Next starts hidden; Prev stays
        // visible and acts as a back button at the first step.
        if (imgCount <= 1) btnNext.setVisibility(View.INVISIBLE);
        ImageView btnColor = (ImageView)findViewById(R.id.btnColor);
        ImageView btnClear = (ImageView)findViewById(R.id.btnClear);
        ImageView btnOpacity = (ImageView)findViewById(R.id.btnOpacity);
        ImageView btnWidth = (ImageView)findViewById(R.id.btnWidth);
        btnEraser = (ImageView)findViewById(R.id.btnEraser);
        ImageView btnShare = (ImageView)findViewById(R.id.btnShare);
        btnDrag = (ImageView)findViewById(R.id.btnDrag);
        final SeekBar opacityBar = (SeekBar) findViewById(R.id.seekBar);
        ImageView magnifier = (ImageView)findViewById(R.id.btnMagnifier);
        
        btnUndo = (ImageView)findViewById(R.id.btnUndo);
        btnRedo = (ImageView)findViewById(R.id.btnRedo);
        btnSave = (ImageView)findViewById(R.id.btnSave);   
        final LinearLayout widthBar = (LinearLayout) findViewById(R.id.width_bar);
        
        magnifier.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	imgMain.resetMatrix();
            }
         });
        
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	position++;
        		SetPicture(position);
        		// Next hides itself once position reaches the last index, imgCount-1, so position
        		// never passes the end of mStrings.
        		if (position == imgCount-1) btnNext.setVisibility(View.INVISIBLE);
        		else btnPrev.setVisibility(View.VISIBLE);
            }
         });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// At the first step Prev closes the screen instead of moving. Otherwise position
            	// is at least 1 before the decrement, so the check below always passes and Next is
            	// shown again.
            	if (position <= 0) finish();
            	else {
            		position--;
            		SetPicture(position);
            		if (position >= 0) btnNext.setVisibility(View.VISIBLE);
            	}
            }
         });
        btnColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showColorDialog();
            	// Picking a colour switches to paint mode and leaves the eraser, so the new colour
            	// is applied to strokes.
            	if (dragMode) editMode();
            	if (eraseMode) changeEraserMode();
            	
            }
         });
        btnDrag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              	if (dragMode) editMode();
            	else dragMode();
            }
         });
        btnWidth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	        	// Only one of the width and opacity bars is shown at a time; opening one hides the
	        	// other.
	        	if (widthBar.getVisibility() == View.GONE){
	        		widthBar.setVisibility(View.VISIBLE);	        		
	        		opacityBar.setVisibility(View.GONE);
	        	} else widthBar.setVisibility(View.GONE);
	        	if (dragMode) editMode();
            }
         });
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showClearDialog();
            }
         });
        btnOpacity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	        	// View.VISIBLE is 0, INVISIBLE 4 and GONE 8, so this test is true whenever the bar
	        	// is not showing. Unlike the other tool buttons, this one does not switch to paint
	        	// mode.
	        	if (opacityBar.getVisibility() > 0){
	        		opacityBar.setVisibility(View.VISIBLE);
	        		widthBar.setVisibility(View.GONE);
	        	} else opacityBar.setVisibility(View.GONE);
	        	
            }
         });
        btnEraser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	changeEraserMode();
               	if (dragMode) editMode();
            }
         });
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	sharePaint();
            }
         }); 
        btnUndo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
             imgMain.Undo();
            }
         });
        btnRedo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
             imgMain.Redo();
            }
         });
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
             savePaint();
            }
         });
        
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Progress is turned into alpha in the reverse direction: 0 gives 255 (opaque), 50
                // gives 127 (127.5 cut down by the int cast), and 100 gives 0.
                int alfa = (int) ((100-progress)*2.55);
                imgMain.setAlpha(alfa);

        	}
        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}
        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}
        });


        
        final ImageView line_2 = (ImageView) findViewById(R.id.line_2);
        final ImageView line_5 = (ImageView) findViewById(R.id.line_5);
        final ImageView line_10 = (ImageView) findViewById(R.id.line_10);
        final ImageView line_20 = (ImageView) findViewById(R.id.line_20);
        final ImageView line_40 = (ImageView) findViewById(R.id.line_40);

        // Each line sample sets one fixed stroke width and closes the width bar.
        line_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			setWidth(2);    
    			widthBar.setVisibility(View.GONE);
            }
         });
        line_5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			setWidth(5);    
    			widthBar.setVisibility(View.GONE);
            }
         });
        line_10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			setWidth(10);    
    			widthBar.setVisibility(View.GONE);
            }
         });
        line_20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			setWidth(20);   
    			widthBar.setVisibility(View.GONE);
            }
         });
        line_40.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			setWidth(40);    
    			widthBar.setVisibility(View.GONE);
            }
         });

	}
	
	protected void savePaint() {
       	// The bitmap is taken when the dialog opens, so the saved image is the canvas as it was
       	// when Save was tapped.
       	final Bitmap toSave = imgMain.getDrawingCache();       			     
        AlertDialog.Builder editalert = new AlertDialog.Builder(this);
        
        editalert.setTitle(getString(R.string.dlg_save));
        
        // Set an EditText view to get user input 
        final EditText input = new EditText(this);
        input.setText(Title);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);        
        
        editalert.setView(input);

        editalert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
	        // Spaces and line breaks in the typed name become underscores, so "My cat\n" is saved
	        // as My_cat_.png.
	        String name = input.getText().toString().replace(" ","_").replace("\n","_");
	    	
	    	FileOutputStream fileOutputStream = null;
			File path = null;
			// The public Pictures folder is used when external storage is mounted; otherwise the
			// app's private files folder is used.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			}else{
				path = getFilesDir();
		    }
			if (!path.exists()) path.mkdir();
			File file = new File(path+"/"+name+".png");
			// A file with the same name is replaced.
			if (file.exists()) file.delete();
			try {file.createNewFile();} catch (IOException e1) {e1.printStackTrace();}
			try {fileOutputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {e.printStackTrace(); return;}
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream); 							 
			// Bitmap.compress ignores the quality value for PNG, which is lossless.
			boolean saved = toSave.compress(Bitmap.CompressFormat.PNG, 80, bos);
			// A failure while closing the stream counts as not saved, so no toast is shown.
			try {bos.close();} catch (Exception e) {saved = false;}
			if (!saved) return;
			Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.toast_save) +file.toString(), Toast.LENGTH_LONG);	
			toast.show();       
         
        }
        });

        editalert.show();
	}
	
	protected void sharePaint() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");       	
		FileOutputStream fileOutputStream = null;
	    File path = null;
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}else{
			path = getFilesDir();
	    }
		if (!path.exists()) path.mkdir();
		// The file name is fixed, so each share overwrites the image from the previous share.
		File file = new File(path+"/how2draw.png");
		if (file.exists()) file.delete();
		try {file.createNewFile();} catch (IOException e1) {e1.printStackTrace();}
		try {fileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {e.printStackTrace(); return;}
		BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);  
		// The result of compress is not checked here; the share starts even if writing failed.
		imgMain.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 80, bos);
		try {bos.close();} catch (Exception e) {}
		// The image goes as a file URI stream and the text extra carries the market link, both
		// under an image/png type.
		Uri uri = Uri.parse("file://" + file.getAbsolutePath());
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        share.putExtra(android.content.Intent.EXTRA_TEXT, mTools.getMarketURI());
        startActivity(Intent.createChooser(share, "Share Image"));
	}
	
    protected void showColorDialog() {
        // The picker opens on the brush's current colour and reports the choice back through
        // colorChanged.
        new ColorPickerDialog(this, this, imgMain.mPaint.getColor()).show();
    }
	
	void SetPicture(int position) {	
		try {	    	
			// The old cache is dropped first, so the buildDrawingCache call in
			// ImageViewAnimatedChange takes a snapshot of the image shown now rather than an older
			// one.
			imgMain.destroyDrawingCache();
	    	Log.d(LOG_TAG, "pos: "+position+" val: "+mStrings[position]);
			File imgFile = new File(mStrings[position]);
	
	        if(imgFile.exists()){
	            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	            ImageViewAnimatedChange(this, imgMain, myBitmap); 
	        } else imgMain.setImageResource(R.drawable.icon_default);      
	        // The title shows the zero-based position over the last index: with 5 steps at
	        // position 2 it reads "Title 2 / 4".
	        setTitle(Title +" "+ position +" / "+(imgCount-1));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace(); 
		}
	}
	
	/**
	 * Cross-fades from the current image to new_image. The old picture is copied into the back
	 * overlay before the bitmap is swapped; swapping first would make the overlay show the new
	 * image. The overlay then fades out and hides itself when the fade ends, while v fades in.
	 */
	public void ImageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
	    v.setDrawingCacheEnabled(true);
	    v.buildDrawingCache();
	    back.setVisibility(View.VISIBLE);
	    back.setImageBitmap(v.getDrawingCache());
	    
	    Animation anim_in  = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
	    Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out); 
	    v.setImageBitmap(new_image);
	    anim_out.setAnimationListener(new Animation.AnimationListener() {
	        @Override public void onAnimationStart(Animation animation) {}
	        @Override public void onAnimationRepeat(Animation animation) {}
	        @Override public void onAnimationEnd(Animation animation) {
	        	back.setVisibility(View.INVISIBLE);
	        }
	    });
	    back.startAnimation(anim_out);
	    v.startAnimation(anim_in);
	}

	protected void showClearDialog() {
		AlertDialog.Builder alert =	new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.dlg_clear_title));
		alert.setMessage(getResources().getString(R.string.dlg_clear_text));
		alert.setCancelable(false);		
		alert.setPositiveButton(getResources().getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			imgMain.clear();
			// Clearing the canvas also leaves eraser mode, so the next strokes paint.
			if (eraseMode) changeEraserMode();
		}});	    
		alert.setNegativeButton(getResources().getString(R.string.dlg_btn_no), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}});	    
		alert.show();
	} 
	
	public static int getImageId(Context context, String imageName) {
		// Looks up a resource named raw/imageName in this app's package; getIdentifier returns 0
		// when no such resource exists.
		return context.getResources().getIdentifier("raw/" + imageName, null, context.getPackageName());
	}
    @Override
    public void colorChanged(int color) {
    	imgMain.colorChanged(color);
    }         
   	/**
   	 * Static, so it acts on the PainterView of the most recently created canvas.
   	 */
   	public static void setWidth(int width){
		imgMain.setWidth(width);
	}
   	/**
   	 * The undo, redo and save buttons are hidden in drag mode, and the drag button shows the edit
   	 * icon so the next tap switches back to painting.
   	 */
   	public void dragMode() {  
   		dragMode = true;
   		imgMain.dragMode();
		btnDrag.setImageDrawable(getResources().getDrawable(R.drawable.selector_tl_edit));
    	btnUndo.setVisibility(View.INVISIBLE);
    	btnRedo.setVisibility(View.INVISIBLE);
        btnSave.setVisibility(View.INVISIBLE);
        Toast toast = Toast.makeText(this, getText(R.string.toast_drag), Toast.LENGTH_LONG);	
		toast.show();
	}
	public void editMode() {
		dragMode = false;
		imgMain.editMode();
		btnDrag.setImageDrawable(getResources().getDrawable(R.drawable.selector_tl_drag));  
		btnUndo.setVisibility(View.VISIBLE);
    	btnRedo.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.VISIBLE);	
        Toast toast = Toast.makeText(this, getText(R.string.toast_paint), Toast.LENGTH_LONG);	
		toast.show();
	}
	
	/**
	 * Toggles between eraser and paint mode on the view; the button icon is swapped to match the
	 * new state.
	 */
	public void changeEraserMode() {
		if (eraseMode){
			btnEraser.setImageDrawable(getResources().getDrawable(R.drawable.selector_tl_erase));
			eraseMode = false;
			imgMain.paintMode();
		} else {
			btnEraser.setImageDrawable(getResources().getDrawable(R.drawable.selector_tl_editor));
			eraseMode = true;
			imgMain.eraserMode();
		}    		
		
	} 
}
