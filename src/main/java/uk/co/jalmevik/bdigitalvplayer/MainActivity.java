package uk.co.jalmevik.bdigitalvplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
	private VideoView vid ;
	private int pos = 0;
	private int vIndex = 0;
	private String vName = "";
	private File[] vlist = null;
	public String mF = Environment.getExternalStorageDirectory().getPath() + "/Movies";
	public String lF = "";
	public String uF = "/mnt/usb_storage/USB_DISK0/udisk0";
	public FileObserver USBconnect = null;

	@Override
	// Overides the OnCreate to do some initial settings
	protected void onCreate(Bundle savedInstanceState) {
		// Basic settings
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Hide all UI e.g. status bar, menu etc
	    int mUIFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE
	    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	    		| View.SYSTEM_UI_FLAG_FULLSCREEN
	    		| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	    		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	    getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
	    
		//Set the local file path
		lF = getFilesDir().toString(); 
		
		// Initialise Video View
		vid = findViewById(R.id.vid);

		// Check for movies in the local directories
		vlist = updateFiles(mF,lF);
		String result = "";
		if (isList(vlist)) {
			result = "Playing content ...";
			playVid(vlist[vIndex].getName());
		} else {
			result = "No content found in Movies folder!";
			try {
				// Fall back to the bundled default video
				vid.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.defaultexamplecontent));
				vName = "DEFAULTEXAMPLECONTENT";
			} catch(Exception e) {
				e.printStackTrace();
			}
		}	
		// Inform user what state the player is in
		Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();

		// Start playback from the stored position once prepared; move on to the next video on completion
		vid.setOnPreparedListener(new OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
				// pos is 0 after playVid, or the saved position after a restore.
				vid.seekTo(pos);
				vid.start();
			}
		});
		
		vid.setOnCompletionListener(new OnCompletionListener(){
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d("Vid","Complete");
				// Reset only when another file will be loaded; a single file or the fallback
				// restarts on the same player through seekTo and start.
				if (isList(vlist) && vlist.length > 1)
					mp.reset();	
				playNextVid();
			}
		});

		vid.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("Vid","Error - Restart");
				Toast.makeText(getBaseContext(), "Error playing video, resetting!", Toast.LENGTH_LONG).show();
				mp.reset();
				// A single file or the fallback restarts by seeking, so the reset player loads it again first.
				if (!isList(vlist) || vlist.length == 1) vid.resume();
				playNextVid();
				// Returning true marks the error handled, so no completion callback follows it.
				return true;
			}
		});
		
		// Configure USBconnect 
		USBconnect = new FileObserver("/mnt/usb_storage/") {
			@Override
			public void onEvent(int event, String file) {
				// Only a CREATE of the USB_DISK0 entry starts an import; other events and names
				// are ignored.
				if ((event&FileObserver.CREATE)==FileObserver.CREATE) {
					if (file.equals("USB_DISK0")) {
						try {
							// Wait till files have had time to connect (maybe?)
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Inform we found the USB. Back to main thread for (runOnUiThread)
						runOnUiThread(new Runnable() {
							@Override
				            public void run() {
								Toast.makeText(getBaseContext(), "Found USB! Please wait, finding content.", Toast.LENGTH_SHORT).show();
								// Check for control file on USB (delete command)
								File[] tlist = findFiles(uF);
								if (isList(tlist)) {
									for (int i=0;i<tlist.length;i++) {
										// A delete.txt clears the .mp4 files in both folders
										// before the USB copy, so USB content replaces them rather
										// than adding to them.
										if (tlist[i].getName().equalsIgnoreCase("delete.txt")) {
											Toast.makeText(getBaseContext(), "Deleting content!", Toast.LENGTH_SHORT).show();
											if (vid.isPlaying()) vid.stopPlayback();
											deleteFiles(mF);
											deleteFiles(lF);
										}
									} // FOR LOOP
								} // TXT Files Detected ?
								String result = "";
								Boolean noContent = false;
								//Update local videos from USB
								File[] nlist = updateFiles(uF,mF);
								if(isList(nlist)) {
									vlist = updateFiles(mF,lF);
									if (isList(vlist)) {
										// New content always starts from the first file.
										vIndex = 0;
										playVid(vlist[vIndex].getName());
										result = "Playing new content ...";
									}else{
										noContent=true;
									}
								}else{
									noContent=true;
								}
								if (noContent)result="No New content found!";
								Toast.makeText(getBaseContext(), "You can unplug the USB now!\n"+result, Toast.LENGTH_LONG).show();
							} // RUN 
						}); // RUN ON UI THREAD
					} // USB Detected
				} // Just CREATE   
			} //OnEvent       
		}; // USBconnect Listener
		
		USBconnect.startWatching(); //START WATCHING! 

    } // ONCREATE

	@Override
	// Store playback position for when app restarts
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Position",vid.getCurrentPosition());
		vid.pause();
		// Watching stops here and resumes in onResume.
		USBconnect.stopWatching();
	}

	@Override
	// Recover playback position
	public void onRestoreInstanceState(Bundle savedInstanceState){
	      super.onRestoreInstanceState(savedInstanceState);
	      pos = savedInstanceState.getInt("Position");
	      vid.seekTo(pos);
	      vid.start();
	      USBconnect.startWatching();
	}

	@Override
	// Watch for USB again when the app comes back without being recreated
	protected void onResume() {
		super.onResume();
		USBconnect.startWatching();
	}

	public void playVid(String vfile) {
		try {
			if (vid.isPlaying())vid.stopPlayback();
			pos = 0;
			// Only the file name is used, so lists from either folder play from the app files
			// directory.
			vid.setVideoPath(getFilesDir().toString() + "/" + vfile);
			vid.requestFocus();
			vName = vfile;
			} catch(Exception e) {
				e.printStackTrace();
			}
	}
	
	public void playNextVid() {
		// Play movie or logo depending on situation!
		if (vName.equals("DEFAULTEXAMPLECONTENT")) {
			vid.seekTo(0);
			vid.start();
		} else {
			vIndex++;
			// Wraps the index, e.g. with 3 files vIndex goes 2 -> 3 -> 0.
			if (vIndex > vlist.length-1) vIndex = 0;
			// With one file the next name equals the current one, so it restarts by seeking
			// instead of reloading the path.
			if (!vName.equals(vlist[vIndex].getName())) {
				playVid(vlist[vIndex].getName());
				Log.d("Vid","No. " + vIndex + " Playing " + vName );
			}else{
				vid.seekTo(0);
				vid.start();
			}
		}
	}

	public File[] findFiles (String src) {
		File[] flist = null;
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
		    File root = new File(src);
		    flist = root.listFiles(txtFilter);
		}
		// Null when storage is not mounted or the folder cannot be listed; only .txt files are
		// returned.
		return flist;
	}
	
	// Method to delete mp4 files
	public void deleteFiles (String src) {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
		    File root = new File(src);
		    // Only .mp4 files are removed; other files stay.
		    File[] flist = root.listFiles(mp4Filter);
		    if (isList(flist)) {
		    	for (int i=0;i<flist.length;i++){
		    		File sfile = new File(src+"/"+flist[i].getName());
		        	if (sfile.exists()) {
		        		sfile.delete();
		        	}
		    	}
		    }	
		}
	}
	// Method to check external storage for mp4 files and copy to local directory IF they don't already exist or have changed
	public File[] updateFiles (String src, String dst) {
		File[] flist = null;
		Boolean noFiles = false;
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
		    File root = new File(src);
		    flist = root.listFiles(mp4Filter);
		    if (isList(flist)) {
                //Has some files
		    	for (int i=0;i<flist.length;i++){
		    		Boolean docopy = false;
		    		File sfile = new File(src+"/"+flist[i].getName());
		    		File dfile = new File(new File(dst),flist[i].getName());
		        	if (dfile.exists()) {
		        		if (sfile.length() == dfile.length()) {
		        			if (sfile.lastModified() > dfile.lastModified()) {
		        				docopy = true;
		        			}
		        		}else{
		        			docopy = true; 
		        		}
		        	}else{
		        		docopy = true;
		        	}
		        	if (docopy) {
		        		try {
		        			copyFile(sfile,dfile);
		        		} catch (IOException e) {
		        			Toast.makeText(MainActivity.this, "Failed to transfer "+flist[i].getName(),Toast.LENGTH_SHORT).show();
		        			dfile.delete();
		        			e.printStackTrace();
		        		}
		        	}
		    	}
		    }else{
		    	noFiles = true;
		    }
		}else{	
			noFiles = true;
		}
		if (noFiles) {
    		flist = null;
    		try{
    			File root = new File(dst);
    			flist = root.listFiles(mp4Filter);
    			}catch(Exception e){}
    	}
		return flist;
	}
	//Simple check to see if a list comes back or not
	public Boolean isList (File[] tfile) {
		Boolean result = false;
	    // True only for a non-null, non-empty array.
	    if (tfile!=null) {
	    	try {
	    		if (tfile.length>0)result=true;
    		}catch(Exception e){
    			result=false;
    		}
        	}
		return result;
	}
	// File Copy method
	public void copyFile(File src, File dst) throws IOException
	{
	    try (InputStream in = new FileInputStream(src);
	            OutputStream out = new FileOutputStream(dst)) {
	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of stream, which ends the loop.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }
	}
	@SuppressLint("DefaultLocale")
	public FilenameFilter mp4Filter = new FilenameFilter() {
		@Override
		@SuppressLint("DefaultLocale")
		public boolean accept(File dir, String name) {
		    // Case-insensitive, e.g. CLIP.MP4 matches.
		    return  name.toLowerCase().endsWith(".mp4");
		}
	};
	@SuppressLint("DefaultLocale")
	public FilenameFilter txtFilter = new FilenameFilter() {
		@Override
		@SuppressLint("DefaultLocale")
		public boolean accept(File dir, String name) {
		    return  name.toLowerCase().endsWith(".txt");
		}
	};
}
