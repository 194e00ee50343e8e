/*
 * Runs a map-guide app with a GL map, searchable lists, HTML info pages and route planning from
 * one activity. onCreate checks external storage, then InitAsyncTask builds the directories, opens
 * a numbered usage log, unpacks the bundled map archive if needed and opens the SQLite database.
 * Its onPostExecute inflates the main layout and starts SwitchToMapTask, which loads the map into
 * the Controller, builds the GL view and opens the menu. Every screen change goes through setmode,
 * which pushes an entry onto ScreenHolder; rollback goes back through that history. After a map
 * loads, SendLogTask uploads earlier logs, then DownloadFilesListTask asks the server for a newer
 * map archive, which DownloadMapTask downloads.
 */
package com.symetix.main.chipexpo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.symetix.main.androidlib.controls.BubbleClickListener;
import com.symetix.main.androidlib.controls.Controller;
import com.symetix.main.androidlib.controls.FromToBubbleClickListener;
import com.symetix.main.androidlib.controls.MyCustomR;
import com.symetix.main.androidlib.controls.SurfaceChangedListener;
import com.symetix.main.androidlib.database.DataBaseSupporter;
import com.symetix.main.androidlib.database.DataSetType;
import com.symetix.main.androidlib.engine.AnimThread;
import com.symetix.main.androidlib.engine.GLView;
import com.symetix.main.androidlib.engine.TextureHolder;
import com.symetix.main.androidlib.megacontrols.DisplayControl;
import com.symetix.main.androidlib.megacontrols.Filter;
import com.symetix.main.androidlib.megacontrols.HeaderPanel;
import com.symetix.main.androidlib.megacontrols.lists.ListMegaAdapter;
import com.symetix.main.androidlib.megacontrols.lists.MegaList;
import com.symetix.main.chipexpo.sql.SelectBanners;
import com.symetix.main.chipexpo.sql.SelectCategoriesAndMembers;
import com.symetix.main.chipexpo.sql.SelectChildrenCategCnt;
import com.symetix.main.chipexpo.sql.SelectCompanyInfo;
import com.symetix.main.chipexpo.sql.SelectDestIdByEventId;
import com.symetix.main.chipexpo.sql.SelectFilter1;
import com.symetix.main.chipexpo.sql.SelectFilter2;
import com.symetix.main.chipexpo.sql.SelectMembers;
import com.symetix.main.chipexpo.sql.SelectSchedule;
import com.symetix.main.chipexpo.sql.SelectScheduleInfo;
import com.symetix.utils.archive.zip.ZipDecompressor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Owns every piece of UI state and starts the chain of AsyncTasks. Most fields stay null until
 * InitAsyncTask.onPostExecute has run, so handlers that use them must only be bound after that,
 * which setactions does.
 */
public class RWEActivity extends Activity  
	 {
	/**
	 * Written into the header of every log file by openlog. MAPFORMATVERSION is also part of the
	 * archive file name and of the update URL, so local archives and server paths must use the
	 * same value.
	 */
	static final String LOGFORMATVERSION = "1.1";
	static final String MAPFORMATVERSION = "1.0.4";
	/**
	 * Timestamp of the map archive packed into the app's assets. doInBackground compares it with
	 * the unpacked map's TIMER file to decide whether to copy from assets, and
	 * DownloadFilesListTask only offers server entries newer than it.
	 */
	static final String  INNERMAPTIMESTAMP = "1318526689";
	/**
	 * Set to true by openlog and back to false by closelog.
	 */
	static boolean islogopened = false;
	/**
	 * Recomputed in onCreate from the package's FLAG_DEBUGGABLE flag; DownloadMapTask uses it to
	 * decide whether to create a "changes/" folder inside the map directory.
	 */
	static boolean DEBUGMODE = false;
	/**
	 * название папки с картами, по которой создается архив
	 */
	static String MAINMALLNAME = "IPFNQK5VGF";
	/**
	 * режим карты, входит в имя архива карты и в адрес обновления
	 */
	static String MAPMODE = "release";
	static final boolean NEEDMOREBANNERSANDMONEY = false;

	
	/**
	 * Field initializers run in textual order, so myR must be declared before control, whose
	 * initializer passes it to the Controller; moving it below would hand the Controller a null.
	 */
	MyCustomR myR = GenR();
	/**
	 * основной контрол, который в дальнейшем будет использоваться для управления, имеет ссылки на все
	 * данные
	 */
	Controller control = new Controller(this, myR);
	
	/**
	 * Created in initall for each loaded map and stopped there before it is replaced; the touch
	 * listener sends taps and second-finger positions to it, and DeleteAndAddGlView points it at a
	 * new view.
	 */
	AnimThread animThread;
	
	/**
	 * The activity itself, kept as a Context for dialogs and for InitAsyncTask, which is why
	 * onCreate sets it before anything else.
	 */
	Context maincnt;    
	
	/**
	 * Содержит информацию о состоянии окон 
	 */
	ScreenHolder screenholder = new ScreenHolder(); 
	/**
	 * Здесь содержится вид окна показа карты <br>
	 * его придется удалять и добавлять при повороте экрана
	 */
	GLView view;
	/**
	 * поддерживает ли система мультитач (SDK 5 и выше)
	 */
	boolean hasMultiTouch = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR;
	/**
	 * число пальцев при предыдущем касании
	 */
	int lastcnt = 0;
	/**
	 * One static writer shared by all log calls. writelog skips writing while it is null, so
	 * anything logged before openlog is dropped.
	 */
	static BufferedWriter mylog; 
	static String logfilename;
	/**
	 * Finger positions from the current two-finger event; onMyTouch divides their distance by the
	 * distance of the old* pair below to get the zoom factor.
	 */
	double multiX1;
	double multiY1;
	double multiX2;
	double multiY2;
	
	/**
	 * Finger positions from the previous two-finger event, or the start of a pinch; they are
	 * replaced after every zoom step, so each ratio is relative to the previous event, not to the
	 * start of the pinch.
	 */
	double oldmultiX1;
	double oldmultiY1;
	double oldmultiX2;
	double oldmultiY2;
	/**
	 * Used both as the log file name prefix ("<id>_<n>lg.pgm") and as the id sent with uploads;
	 * SendLogTask picks the files to upload by that "<id>_" prefix.
	 */
	String androidid;
	
	/**
	 * Created in doInBackground on TEMPDIR and passed to every GLView, so it must exist before
	 * initall runs.
	 */
	TextureHolder textureholder;
	/**
	 * номер запуска (загрузки) лога
	 */
	int lognum = 0;
	boolean BADDATE = false;
	
	
	
	/**
	 * Filled from PackageInfo in onCreate and written into the log header by openlog.
	 */
	String VERSIONNAME="";
	int VERSIONCODE=0;
	
	
	/**
	 * Loaded in onCreate and handed to DisplayControl in InitAsyncTask.onPostExecute.
	 */
	private Animation slideLeftIn;  
	private Animation slideLeftOut;  
	private Animation slideRightIn;  
	private Animation slideRightOut;  

	/**
	 * Panel below the HTML view; setmode shows it for company and event pages and hides it for the
	 * general info pages and for events with no map location.
	 */
	View ll_info;

	/**
	 * Search panel with the text field; setmode shows it only in M_POISK and hides it for the
	 * schedule and category lists.
	 */
	View filterpanel;

	/**
	 * Floor up/down controls; SwitchToMapTask hides them when the map has a single floor.
	 */
	View floorpanel;
	
	/**
	 * Download progress notification; DownloadMapTask creates it and updates it from its
	 * background thread.
	 */
	Notification notification;
	
	WebView webview;
	
	/**
	 * File name of the HTML page shown last; the mail action in header button 5 sends a link to
	 * it.
	 */
	String webViewFirstPage = "";
	
	HeaderPanel headerPanel;
	
	DisplayControl maindisplaycontrol;
	
	/**
	 * Route panel; when it is visible, M_MAP keeps the route style of the header instead of the
	 * plain map style.
	 */
	View ll_route;
	
	/**
	 * Storage root with a trailing slash. It and MAINDIR, MAPSDIR and TEMPDIR stay null until
	 * InitAsyncTask.doInBackground sets them, so every path built from them must come after that.
	 */
	String SDCARD;
	
	String MAINDIR;
	
	String MAPSDIR;
	
	String TEMPDIR;
	/**
	 * Replaced by opendb, which closes the previous helper first.
	 */
	private DataBaseSupporter myDbHelper;
	
	/**
	 * A single list widget shared by the schedule, category and member screens; each refreshlist_
	 * method replaces its adapter and its item click listener.
	 */
	MegaList spisok_mega_list;
	/**
	 * Only set once DownloadMapTask has run, which is why myfinish checks it for null before
	 * cancelling notifications.
	 */
	NotificationManager notificationManager;
	
	/**
	 * Base URL for update checks, read from a string resource; DownloadFilesListTask and
	 * DownloadMapTask append the mall name, format version and mode to it.
	 */
	String SERVERNAME;
	
	/**
	 * Built in InitAsyncTask.onPostExecute. M_SCHEDULE reads its where condition before the null
	 * check, so an exception there reaches the schedule button handler, which rolls back.
	 */
	Filter filter = null;
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shows the splash layout until InitAsyncTask.onPostExecute replaces it with
        // R.layout.main.
        super.onCreate(savedInstanceState);
        
        maincnt = this;
        setContentView(R.layout.sc_splash);
        
        // A 32-bit window format with dithering, so GL rendering and gradients draw with less
        // banding.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	    
	    slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);  
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);  
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);  
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);  
	    
		// Read once here; the update tasks build their URLs from it.
		SERVERNAME = (String) getResources().getText(R.string.updateserv1);
		
        // Reads the installed version for the log header; a missing package only turns off debug
        // mode.
        PackageManager manager=this.getPackageManager();
    	try {
    		PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
    		VERSIONNAME=info.versionName;
    		VERSIONCODE=info.versionCode;
    		ApplicationInfo myAppInfo = info.applicationInfo;
    		// The debuggable flag of the installed app decides DEBUGMODE.
    		if ((myAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0) {
				DEBUGMODE = true;
				
			} else {
				DEBUGMODE = false;
				
			}
    		
    	} catch (PackageManager.NameNotFoundException e) {
    		DEBUGMODE = false;
    	}
    	
    	// MAPMODE is fixed here, before any archive name or update URL is built from it.
    	if (DEBUGMODE) {
			MAPMODE = "debug";
		} else {
			MAPMODE = "debug";
		}
    	
    	boolean mExternalStorageWriteable;
		// MEDIA_MOUNTED means the card is mounted for both reading and writing; any other state,
		// including read-only, counts as not writable.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
			mExternalStorageWriteable = true;
		
		} else {
			mExternalStorageWriteable = false;
		}
		
		// Without writable storage, a dialog that cannot be dismissed offers only the exit button;
		// otherwise initialization goes on in the background.
		if (!mExternalStorageWriteable) {
			makedialog(( (String) getResources().getText(R.string.insertcard) ) );
		} else {
			doInitAtAsyncTask();
		}
        
    }
    
    
    /**
     * Fills banner buttons from SelectBanners rows: column 1 is the place (0–9), column 2 the
     * image file in the map's popular folder, column 3 the destination index opened on click.
     * Places 0 and 9 are large banners that hide the four small banners of their group (1–4 and
     * 5–8); any small banner hides the large one. Any exception, such as a place outside 0–9
     * leaving banner null, is logged and ends the remaining rows.
     */
    public void loadbanners () {
    	try {
    		 // The new-banners block starts hidden; nothing in this method shows it.
    		 findViewById(R.id.ll_newbanners).setVisibility(View.GONE);
    		 Log.d("MY", "load banners");
 			 SQLiteCursor cursor =   this.myDbHelper.select(new SelectBanners ());
 			 for (int i=0;i<cursor.getCount();i++) {
 				cursor.moveToPosition(i);
 				// The cursor returns strings, so numeric columns are parsed here; a non-numeric
 				// value throws and ends the loop through the catch below.
 				int place = Integer.parseInt(cursor.getString(1));
 				String image = cursor.getString(2);
 				final int dest_id =Integer.parseInt(cursor.getString(3));
 				Button banner = null;
 				switch (place) {
				// Place 0 takes the large slot of the first group and hides its four small slots,
				// so only the large banner remains.
				case 0:
					findViewById(R.id.banner1).setVisibility(View.GONE);
					findViewById(R.id.banner2).setVisibility(View.GONE);
					findViewById(R.id.banner3).setVisibility(View.GONE);
					findViewById(R.id.banner4).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner5);
					banner.setVisibility(View.VISIBLE);
					break;
				case 1:
					findViewById(R.id.banner5).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner1);
					break;
				case 2:
					findViewById(R.id.banner5).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner2);
					break;
				case 3:
					findViewById(R.id.banner5).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner3);
					break;
				case 4:
					findViewById(R.id.banner5).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner4);
					break;
					
					
				case 5:
					findViewById(R.id.banner10).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner6);
					break;
				case 6:
					findViewById(R.id.banner10).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner7);
					break;
				case 7:
					findViewById(R.id.banner10).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner8);
					break;
				case 8:
					findViewById(R.id.banner10).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner9);
					break;
					
				// Place 9 does the same for the second group, hiding small slots 6–9 and showing
				// banner10.
				case 9:
					findViewById(R.id.banner6).setVisibility(View.GONE);
					findViewById(R.id.banner7).setVisibility(View.GONE);
					findViewById(R.id.banner8).setVisibility(View.GONE);
					findViewById(R.id.banner9).setVisibility(View.GONE);
					banner = (Button) findViewById(R.id.banner10);
					banner.setVisibility(View.VISIBLE);
					break;
				}
 		 	    Log.d("MY", "load banners: "+ MAINDIR+MAPSDIR+mallname);
 		 	    
 		 	    // mallname is set by selectmall just before loadbanners is called, so it is
 		 	    // available even though the map itself is still loading in the background.
 		 	    String path = MAINDIR+MAPSDIR+mallname+"/"+"popular/"+image;
 		 	    
 		 	  BitmapDrawable bd = new BitmapDrawable(getResources(),path);
 		 	 
 				banner.setBackgroundDrawable(bd);
 				
 				
 				DisplayMetrics metrics = new DisplayMetrics();
 				getWindowManager().getDefaultDisplay().getMetrics(metrics);
 				int imgWidth =	bd.getBitmap().getWidth();
 				int imgHeight =	bd.getBitmap().getHeight();
 				// Scales the bitmap's pixel size by density over the 160 dpi baseline: a 200×80
 				// image at 240 dpi becomes 300×120, and at 160 dpi stays 200×80.
 				imgWidth = ( (metrics.densityDpi)*imgWidth/DisplayMetrics.DENSITY_DEFAULT);
 				imgHeight = (  (metrics.densityDpi)*  imgHeight/DisplayMetrics.DENSITY_DEFAULT);
 	 		    
 				banner.setWidth( imgWidth);
 			 	banner.setHeight(imgHeight);
 			 	
 				// dest_id is final so that each listener keeps its own row's destination; a tap
 				// opens that company's info page under its name from the map strings.
 				banner.setOnClickListener(new OnClickListener() {
 					public void onClick(View v) {
 						String data = control.mapdata.strings[ control.mapdata.destinations[ dest_id].getNameId()];
 						setmode(MyCModes.M_COMPANY_INFO, data, dest_id);	
 					}
 				});
 				
 			 }
    	} catch (Exception e) {
    		Log.d("MY", ""+e.getMessage() );
    	}
    }
    /**
     * Packs the drawable and string ids the map library uses for bubbles, pins and route messages
     * into a MyCustomR; the trailing zeros fill the remaining constructor slots.
     */
    public  MyCustomR GenR () {
    	MyCustomR myR = new MyCustomR(
         		R.drawable.texture2, 
         		R.drawable.bubble_anchor,
    			R.drawable.bubble_background, 
         		R.drawable.bubble_left, 
         		R.drawable.bubble_right, 
         		R.drawable.bubble_info_s_new, 
         		R.drawable.bubble_info_ns_new, 
         		R.drawable.item_pin_red, 
         		R.drawable.item_pin_blue,
         		R.string.calcway,
    			R.string.noway,
    			R.string.fromhere,
    			R.string.tohere,
    			 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    			 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
         		);
    	return myR;
    }
  /**
   * Opens the log file for writing in UTF-8 with a 1 KB buffer, replacing any file of the same
   * name, and writes a header: a blank line, the mall name, device brand, device, product and OS
   * release, app and format versions, then "start". If opening fails, the exception is printed and
   * mylog keeps its previous value.
   */
  public void openlog (String filename) {
  	
 	 // открываем поток для записи
     try {
    	 // Lines stay in this buffer until it fills or closelog closes the writer, so a process
    	 // killed without myfinish can lose the last lines.
    	 mylog =   new BufferedWriter(    new OutputStreamWriter(    new FileOutputStream(filename   ),"utf8"  )   , 1024 );
     		writelog("");
     		writelog("specific|android|"+MAINMALLNAME+"|RWE2011");
 			writelog("specific|android|"+Build.BRAND+"|"+Build.DEVICE+"|"+Build.PRODUCT+"|"+Build.VERSION.RELEASE);
 			writelog("specific|android|versionname|"+this.VERSIONNAME+"|versioncode|"+this.VERSIONCODE
 					+"|version_map"+MAPFORMATVERSION
					+"|version_log"+LOGFORMATVERSION);
 			writelog("start");
 			islogopened = true;
 			
 			
          } catch (Exception e) {
         	 e.printStackTrace();
          }
          
 	    
  }
  
 /**
  * Appends one CRLF-terminated line "millis|yyyy-MM-dd kk:mm:ss|text", for example
  * "1000|2000-01-01 24:05:00|start", since kk counts hours 1–24. It is static so inner classes and
  * tasks can log without an activity reference; it does nothing while mylog is null.
  */
 public static void writelog (String s) {
    
    try {
    	
   	long time = System.currentTimeMillis();
   	String times = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
   	
			if (mylog!=null) mylog.write(time+"|"+times+"|"+s+"\r\n");
		
      
		} catch (IOException e) {
			e.printStackTrace();
		}
    
 }
 
 /**
  * Closing flushes the buffered lines to disk; nothing is done if the log was never opened.
  */
 public void closelog () {
    
    try {
		if (mylog!=null) {
			mylog.close();
			islogopened =false;
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
    
 }
 
    
    
    
    /**
     * Recreates the GL view in the same container when it already exists: the old one is paused
     * and removed, a new one bound to the same gldata and textureholder is added, and the
     * controller and animation thread are pointed at it. Nothing happens while no map has been
     * shown.
     */
    public void DeleteAndAddGlView () {
    	if (view!=null) {
    		RelativeLayout fl = (RelativeLayout) findViewById(R.id.rl_map_mega);
    		control.view.onPause();
    		fl.removeView(view);
    		control.view = null;
    		view = null;
        // The size callback logs the new size, passes it to the controller and every camera, then
        // shows the header, which must sit above the new surface.
        view = new GLView(getApplicationContext(), control.gldata,new SurfaceChangedListener() {
			
			
			public void SetScreenWH(int width, int height) {
				/**
				 * отладочная информация.
				 */
				writelog("specific|android|control.SetScreenWH"+"|"+width+"|"+height);
				control.SetScreenWH(width,height);
				
				// Each camera keeps its own copy of the screen size, so all of them are updated,
				// not just the active one.
				for (int i=0;i<control.gldata.cam.length;i++) {
					control.gldata.cam[i].screenWidth = width;
					control.gldata.cam[i].screenHeight = height;
				}
				
				headerPanel.setVisibility(View.VISIBLE);
				headerPanel.bringToFront();
				
				
			}
		}, textureholder);
        
        
        // Frames are drawn only on request, so the view does not redraw continuously between
        // changes.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        view.setOnTouchListener( onMyTouch () );
    	 control.setView(view);
    	 // animThread must already exist, which initall guarantees for any loaded map.
    	 animThread.ChangeView(view);
    	 
    	 
    	 // addView places the new view last, that is on top, so the zoom and route panels are
    	 // brought to the front again afterwards.
    	 RelativeLayout fl1 = (RelativeLayout) findViewById(R.id.rl_map_mega);
          fl1.addView(view);
          
          
          findViewById(R.id.ln_zoom).bringToFront();
          findViewById(R.id.ll_route).bringToFront();
          
    	}
    }
  
    
    
/**
 * Builds the map's touch listener. With two fingers it turns the change in distance between them
 * into a zoom factor for the controller and reports the finger that is not going up or down to the
 * animation thread. Events with three or more fingers are consumed and ignored. Single-finger
 * events are logged on down and up and passed to AnimThread.ProcessClickEvent. lastcnt records
 * whether the previous event already had a two-finger baseline.
 */
public OnTouchListener  onMyTouch () {
  	return new OnTouchListener () {
		public boolean onTouch(View v, MotionEvent event) {
					
			// Multi-touch calls are only made when the platform supports them; otherwise every
			// event takes the single-finger branch below.
			if ( hasMultiTouch && (WrapNew.getPointerCount(event)!=1) ) {
				
				if (WrapNew.getPointerCount(event)==2)  {
					// Stays 0 for move events, where both fingers are still on the screen.
					int pointerindex = 0;
					int actionX = event.getAction();
					int actionCodeX = actionX & (WrapNew.getACTION_MASK());
					if ((actionCodeX == (WrapNew.getACTION_POINTER_DOWN())) ||
							(actionCodeX == (WrapNew.getACTION_POINTER_UP()))
					       ) {
				        // For pointer down or up, the index of the finger that changed sits in the
				        // bits above ACTION_POINTER_ID_SHIFT.
				        pointerindex = (actionX >> ((WrapNew.getACTION_POINTER_ID_SHIFT())));
					}
					
					// (pointerindex+1)%2 selects the other finger: if finger 1 goes down, finger 0
					// is reported, and for a move event finger 1 is reported.
					animThread.ProcessSecondFinger((int)WrapNew.getX(event, (pointerindex+1)%2),(int)WrapNew.getY(event, (pointerindex+1)%2) ) ;
					
					// A finger going down or up makes the next event start a fresh baseline, so
					// the pinch does not jump.
					if ( (actionCodeX == (WrapNew.getACTION_POINTER_DOWN()) ||
						  actionCodeX == (WrapNew.getACTION_POINTER_UP()))) { lastcnt = 1; }
					
					boolean needlite=true;
					// Without a baseline the current positions become the baseline and no zoom is
					// applied; lastcnt becomes 2 only for a move event, so zooming starts with the
					// next move.
					if (lastcnt!=2)  {
						/**
						 * новое нажатие - надо сохранить координаты точек
						 */
						oldmultiX1 = WrapNew.getX(event, 0);
						oldmultiY1 =  WrapNew.getY(event, 0);
						oldmultiX2 =  WrapNew.getX(event, 1);
						oldmultiY2 =  WrapNew.getY(event, 1);
						
						if ( (actionCodeX == (WrapNew.getACTION_POINTER_DOWN()) ||
							  actionCodeX == (WrapNew.getACTION_POINTER_UP()))) {
							
							lastcnt = 1;
							
						} else {
							lastcnt = 2;
						}
					} else {
						if (  (lastcnt == 2)   ) {
							/**
							 * это 2 пальца - 
							 */
							multiX1 = WrapNew.getX(event, 0);
							multiY1 = WrapNew.getY(event, 0);
							multiX2 = WrapNew.getX(event, 1);
							multiY2 = WrapNew.getY(event, 1);
							/**
							 * расстояние между точками, которое и определяет зум
							 */
							double len1 = Math.sqrt( (multiX1-multiX2)*(multiX1-multiX2) +
									 (multiY1-multiY2)*(multiY1-multiY2) ); 
							double len2 = Math.sqrt( (oldmultiX1-oldmultiX2)*(oldmultiX1-oldmultiX2) +
				                     (oldmultiY1-oldmultiY2)*(oldmultiY1-oldmultiY2) ); 
							oldmultiX1 = multiX1;
							oldmultiY1 = multiY1;
							oldmultiX2 = multiX2;
							oldmultiY2 = multiY2;
							
							// A baseline distance below 3 px is skipped, so dividing by a
							// near-zero distance cannot produce a huge zoom factor.
							if ( len2 < 3) return true;
							// The ratio of new to old distance is the step factor: fingers 100 px
							// apart moving to 150 px give 1.5, and to 80 px give 0.8.
							control.ZoomMult((float)(len1/len2), needlite);
						}
					}
					
					// When a finger leaves, a neutral factor of 1 with needlite false finishes the
					// pinch.
					if (actionCodeX == (WrapNew.getACTION_POINTER_UP())) {
						control.ZoomMult(1, false);
					}
				}
				
			} else {
				// Single-finger path, also used on platforms without multi-touch.
				int x = (int)event.getX();
				int y=(int)event.getY();
				int action = event.getAction();
				/**
				 * пользовательская информация
				 */
				if ((action == MotionEvent.ACTION_DOWN) || ( action == MotionEvent.ACTION_UP )) {
					writelog("userEvent|touch|"+((action ==MotionEvent.ACTION_DOWN) ? "down|": "up|")+x+"|"+y);
				}
				// The raw event is passed along with its coordinates, so the animation thread can
				// tell taps from drags itself.
				animThread.ProcessClickEvent(x,y,event);
				
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Resets the state so the next two-finger event starts with a fresh baseline.
				lastcnt=1;
			}
			return true;
		}	
  	};

  }
  
  /**
   * Returns the number on the first line of MAPSDIR/<mapname>/TIMER, the timestamp of the unpacked
   * map. When the file cannot be read, the parse at the end throws NumberFormatException, which
   * checktimestamp turns into 2.
   */
  public long getcurrenttimestamp (String mapname) {
	  String directory = MAINDIR+MAPSDIR;
	  
	   String s = "";
	   try {
		   // The stream is opened here, below the maps folder, on each call; the value is not
		   // cached.
		   FileInputStream fin =  new FileInputStream( directory+mapname+"/TIMER");
			BufferedReader bin = new BufferedReader(new InputStreamReader(fin));
		   
			s =  bin.readLine();
			bin.close();
			
	} catch (FileNotFoundException e1) {
		e1.printStackTrace();
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	Log.d("MY","checktimestamp: "+s);
	// The parse stays outside the try, so a missing or malformed TIMER file reaches the caller as
	// an exception.
	long long_s = Long.parseLong(s);
	  return long_s;
  }
  
  /**
   * Compares a given timestamp with the unpacked map's one: 0 if equal, 1 if the given one is
   * newer, -1 if older, and 2 when either value cannot be read or parsed. Example: unpacked 100
   * and given 120 give 1. doInBackground passes the bundled INNERMAPTIMESTAMP as the given value,
   * so 1 and 2 both mean the assets copy must be used.
   */
  public int checktimestamp (String mapname, String servertimestamp) {
	  int i = 0;
	  
	  try {
	   long long_s = getcurrenttimestamp(mapname);
	   long long_servertimestamp = Long.parseLong(servertimestamp);
	   Log.d("MY","checktimestamp: "+servertimestamp+" "+long_s);
	   // Numeric comparison, so timestamps of different lengths still order correctly.
	   if (long_servertimestamp == long_s) {
		   i = 0;
	   } else {
		   if (long_servertimestamp>long_s) {
			   i=1;
		   } else {
			  i = -1; 
		   }
	   }
	  } catch (Exception e) {
		  e.printStackTrace();
		  // 2 also covers a map that has never been unpacked, since its TIMER file is missing.
		  i=2;
	  } 
	   return i;
  }
	
  /**
   * Copies the bundled archive from assets into the maps folder under the same name doInBackground
   * later checks for and unpacks; the stream is copied 1 KB at a time.
   */
  public void copyFromAssets () {
	  InputStream myInput;
		try {
			
			// The archive name joins mall name, platform, format version and map mode and ends in
			// ".mp3"; the download task gives its archive the same name.
			String zipname = MAINMALLNAME+"-android-"+MAPFORMATVERSION+"-"+MAPMODE+".mp3";
			myInput = getAssets().open(  zipname );
		
			String outFileName =  MAINDIR+MAPSDIR+zipname;
			OutputStream myOutput = new FileOutputStream(outFileName);
		    byte[] buffer = new byte[1024];
		    int length;
		    // read returns -1 at the end of the stream; the loop also stops on a zero-length read.
		    while ((length = myInput.read(buffer))>0){
		      myOutput.write(buffer, 0, length);
		    }
		    myOutput.close();
		    myInput.close();
			
			} catch (IOException e) {
				e.printStackTrace();
			} 
		
  }
  
  /**
   * Replaces the map folder with the archive's contents: the old folder is deleted first, so files
   * from an earlier map cannot remain, then recreated and filled.
   */
  public void unzipmap (String zippath, String mappath) {
	 
	  // Deleting a folder that does not exist only returns false; the result is not checked.
	  deleteDir( new File( mappath ) );
	  
	  new File( mappath ).mkdirs();
	  
	  extractData(zippath,mappath);
  }
  /**
   * Deletes a file or a folder tree depth-first and returns false at the first entry that cannot
   * be deleted, leaving the rest in place.
   */
  public boolean deleteDir(File dir) {
	    // A folder must be emptied first, because File.delete fails on a non-empty folder.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // For a path that does not exist this returns false.
	    return dir.delete();
	}
  /**
   * Extraction failures are only printed; the caller then opens whatever is in the folder.
   */
  public void extractData(String from, String to) {
	 
	  try {
			ZipDecompressor.extract2(from , to);
		  } catch (IOException e ) {
			  e.printStackTrace();
		 }
		 
  }
	
	
	/**
	 * Shows a message with a single button that exits the app; it cannot be cancelled, so that
	 * button is the only way out.
	 */
	public void makedialog (String message) {
		Dialog dialog = new Dialog( this);
		dialog.setContentView(R.layout.closedialog);
		dialog.setCancelable(false);
		TextView text = (TextView) dialog.findViewById(R.id.tv_dialog_1);
		text.setText(message);
		Button button = (Button) dialog.findViewById(R.id.btn_dialog);
		button.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				myfinish();
			}
		});
		dialog.show();
	}

	
	/**
	 * Exits the process: logs "quit", closes the log so buffered lines reach disk, removes the
	 * download notification and calls System.exit(0), which ends the process without further
	 * lifecycle callbacks.
	 */
	public void myfinish () {
		try {
			writelog("quit");
		}catch (Exception e) {
		}
		closelog ();
		if (notificationManager!=null) {
			notificationManager.cancelAll();
		}
		
		// Everything that must be flushed or cancelled has to come before this call.
		System.exit(0);
	}
	
	/**
	 * Name of the map folder in use, set by selectmall; every HTML and popular-image path is built
	 * from it.
	 */
	String mallname = null;

	/**
	 * Records the map folder name and loads the map on a background task, whose onPostExecute
	 * builds the GL view and opens the menu.
	 */
	public void selectmall (final String mapname) {
	
			mallname = mapname;
			
			
			// Each call needs a new task object, since an AsyncTask can be executed only once.
			SwitchToMapTask myasynctask = new SwitchToMapTask();
			myasynctask.ctx=this;
			myasynctask.execute(new String[] {mallname} );
			
	}
	
	/**
	 * Prepares the UI for a newly loaded map: binds all button handlers, stops the old animation
	 * thread, replaces the GL view, starts a new AnimThread and registers the bubble and floor
	 * callbacks. SwitchToMapTask calls it after Controller.SwitchToMap succeeds, so control.gldata
	 * and mapdata already hold the new map.
	 */
	public  void initall() {
	  
		// Handlers are bound again for every map; each setOnClickListener replaces the previous
		// listener, so earlier bindings do not pile up.
		setactions();
		
		// The old thread must stop before its view is removed, so it does not draw to a view that
		// is gone.
		if (animThread!=null) {
			animThread.stopIt();
		}
		
		
		/**
		 * если какой-то view уже был (предыдущая карта) - его надо удалить!!!
		 */
		if (view!=null) {
			RelativeLayout fl = (RelativeLayout) findViewById(R.id.rl_map_mega);
			control.view.onPause();
			fl.removeView(view);
			
			control.view = null;
			view=null;
		}
		
				// Unlike DeleteAndAddGlView, this size callback does not touch the header, because
				// initall runs before the first setmode.
				view = new GLView(this, control.gldata,new SurfaceChangedListener() {
					public void SetScreenWH(int width, int height) {
						/**
						 * отладочная информация.
						 */
						writelog("specific|android|control.SetScreenWH"+"|"+width+"|"+height);
						control.SetScreenWH(width,height);
						
						for (int i=0;i<control.gldata.cam.length;i++) {
							control.gldata.cam[i].screenWidth = width;
							control.gldata.cam[i].screenHeight = height;
						}
						
						
					}
				}, textureholder);
				
				// The view redraws only on request; the controller and AnimThread ask for frames
				// when something changes.
				view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                
                view.setOnTouchListener( onMyTouch () );
             
             // The controller must know the view before AnimThread is built on the same pair.
             control.setView(view);
             
             /**
              * тред рисования
              */
           	 animThread = new AnimThread( control, view );
           	 
           	 // The view is added last, after the thread and controller know about it, so its first
           	 // size callback finds them ready.
           	 RelativeLayout fl = (RelativeLayout) findViewById(R.id.rl_map_mega);
             fl.addView(view);
             
             
             // Forces the first frame of the new map to be built.
             control.needrefresh = true;
             // A short tap on a map bubble opens that company's info page and logs the company
             // name.
             control.setonbubbleclicklistener(new BubbleClickListener() {

				public void ViewProfile(int dest) {
					String data = control.mapdata.strings[ control.mapdata.destinations[ dest].getNameId()];
					setmode(MyCModes.M_COMPANY_INFO, data, dest);
					writelog("userEvent|bubbleClick|short|"+control.mapdata.strings[ control.mapdata.destinations[ dest].getNameId()]);
				}
			});
             
             // A long tap passes 1 (origin) or another value (destination) to setfromtoatform.
             control.setonfromtobubbleclicklistener(new FromToBubbleClickListener() {
				
				public void SetFromTo(int type, int dest) {
					setfromtoatform ( type,   dest);
				}
				
			});
             
             // The size-callback interface is reused here: the first argument is a floor index,
             // used to update the floor label; the second is not read.
             control.setonnewclick(new SurfaceChangedListener() {
				public void SetScreenWH(int cureflevelid, int height) {
					TextView tv = (TextView) findViewById(R.id.tv_map_bot);
					tv.setText(   control.mapdata.floors[cureflevelid].floor_name);
				}
			});
             
	}
    /**
     * Makes a destination the route origin (type 1) or the route end (any other type): fills the
     * matching route button, shows its clear button, centres the map on the origin if one is set,
     * and opens the route panel. A route that cannot be built only shows a toast; the buttons are
     * still updated.
     */
    public void setfromtoatform ( int type,final  int dest) {
		// Type 1 comes from "from here" actions and search mode 1; other values, such as 2, set
		// the end point.
		if ( type==1) {
			writelog("userEvent|bubbleClick|long|"+control.mapdata.strings[ control.mapdata.destinations[ dest].getNameId()]+"|-from");
			// SetFromHere throws when no route exists; the toast reports it and the rest of the
			// method still runs.
			try {
				control.SetFromHere(dest );	
			} catch (Exception f) {
				showtoast(  (String) getResources().getText(R.string.noway),Toast.LENGTH_SHORT);
			}
				
				Button btn1 =  (Button) findViewById(R.id.btn_map_1);
				btn1.setText(control.mapdata.strings[ control.mapdata.destinations[ dest].getNameId()]);
				btn1.setTextColor(Color.BLACK);
				Button btn2 =  (Button) findViewById(R.id.btn_map_2);
				btn2.setVisibility(View.VISIBLE);
				
				// -2 marks an unset end point; in both branches the map moves to the origin's
				// floor and centres on it, and the floor label follows.
				if (control.fromdestid!=-2)  {
					
					int fromdestid = control.fromdestid;
					control.SwitchToFloor(control.mapdata.destinations[fromdestid].level_num);
					control.GoToDest(fromdestid,control.mapdata.destinations[fromdestid].level_num );
					TextView tv = (TextView) findViewById(R.id.tv_map_bot);
					tv.setText(   control.mapdata.floors[control.mapdata.destinations[fromdestid].level_num].floor_name);
				}
		} else {
			writelog("userEvent|bubbleClick|long|"+control.mapdata.strings[ control.mapdata.destinations[ dest].getNameId()]+"|-to");
			try {
				control.SetToHere(dest );	
			} catch (Exception f) {
				showtoast(  (String) getResources().getText(R.string.noway),Toast.LENGTH_SHORT);
			}
				
				Button btn1 =  (Button) findViewById(R.id.btn_map_3);
				btn1.setText(control.mapdata.strings[ control.mapdata.destinations[ dest].getNameId()]);
				btn1.setTextColor(Color.BLACK);
				Button btn2 =  (Button) findViewById(R.id.btn_map_4);
				btn2.setVisibility(View.VISIBLE);
				
				
				if (control.fromdestid!=-2)  {
					
					int fromdestid = control.fromdestid;
					control.SwitchToFloor(control.mapdata.destinations[fromdestid].level_num);
					control.GoToDest(fromdestid,control.mapdata.destinations[fromdestid].level_num );
					TextView tv = (TextView) findViewById(R.id.tv_map_bot);
					tv.setText(   control.mapdata.floors[control.mapdata.destinations[fromdestid].level_num].floor_name);
				}
		}
		
		// The route panel is brought in front of the map, and the header switches to its route
		// style.
		ll_route.setVisibility(View.VISIBLE);
		ll_route.bringToFront();
		headerPanel.SetStyle( (String)getResources().getText(R.string.route) ,true, true,false, false);
	}
	
	

   
    /**
     * Toasts are centred on screen instead of the default bottom position.
     */
    public void showtoast (String message, int durationEnum) {
		Toast toast  = Toast.makeText(getApplicationContext(), message,  durationEnum);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
  
  
    

    /**
     * Logs every key press; Back is consumed and goes through rollback, while other keys return
     * false, so the system handles them as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	writelog("specific|android|onKeyDown|"+keyCode+"|"+event.getAction());
    	 boolean ret=true;
             // Back never closes the activity directly; exit happens only when rollback finds the
             // history empty twice.
             switch(keyCode) {
               case KeyEvent.KEYCODE_BACK:
            	   rollback();
                  break;
             // false lets the menu key and others fall through to the default handling.
             default: ret=false;
             }
       return ret;
    }
       
    /**
     * Saves the shared list's position into the current history entry, so going back can restore
     * it: the first visible row and the pixel offset of that row's top edge (0 or negative when
     * partly scrolled off). In search mode it also saves the typed filter. Does nothing while a
     * rollback is in progress, so restoring a screen cannot overwrite saved values.
     */
    public void savescroll () {
    	
    	// rollback is true only from the start of rollback() until the end of the next setmode.
    	if (rollback) return;
    	
    	ScreenHolder.ModeData modedata = screenholder.GetScreenLight();
    	// Reset first, so a screen without a list stores 0 and 0.
    	modedata.scroll = 0;
		modedata.scroll2 = 0;
    	if (spisok_mega_list!=null) {
			ListView lv = spisok_mega_list.lv;
			
			if (lv!=null) {
				// Example: with row 12 at the top and scrolled 30 px past its start, this stores
				// 12 and -30.
				modedata.scroll = lv.getFirstVisiblePosition();
				if (lv.getChildAt(0)!=null) {
					// getChildAt(0) is null when the list shows no rows, and scroll2 then stays 0.
					modedata.scroll2 = lv.getChildAt(0).getTop();
				}
				// Only the search screen has a filter to save; the other list screens reload their
				// data from the database.
				if (modedata.mode == MyCModes.M_POISK) {
					EditText et = (EditText) findViewById(R.id.filter_panel_et);
					modedata.filter = et.getText().toString();
				}
		
			}
		}
    	
    }
    
	/**
	 * Convenience form: wraps the mode and its parameters in a new ScreenHolder.ModeData; the
	 * first parameter is also written to the debug log.
	 */
	public void setmode (MyCModes mode, Object...params) {
		if (params.length > 0) {
			Log.d("MY", params[0]+"");
		}
		// ModeData is an inner class of ScreenHolder, so it is created through this ScreenHolder
		// instance.
		ScreenHolder.ModeData md = screenholder.new ModeData(  mode, params);
		setmode(md,null);
    } 
     public void setmode (ScreenHolder.ModeData md) {
    	 setmode(md,null);
     }
	
	
	/**
	 * Switches to a screen and records it in the history. reModeData is non-null only when
	 * rollback restores a list or map screen; it carries the saved scroll position and filter.
	 * Each case picks the panel, header style and content from md.params, whose layout differs per
	 * mode.
	 */
	public void setmode (ScreenHolder.ModeData md,ScreenHolder.ModeData reModeData) {
    	
    	
    	// The outgoing screen's list position is saved before the history changes, so it belongs
    	// to the outgoing entry.
    	if (!rollback) {
    		savescroll ();
    	}
    	
    	// Map to map, such as a floor change, replaces the current entry instead of stacking, so
    	// Back leaves the map in one step.
    	if ( (md.mode == MyCModes.M_MAP)  &&  (screenholder.GetScreenLight().mode==MyCModes.M_MAP)   ) {
			screenholder.index--;
			
		} 
		// The new entry is pushed before the panels change, so nested setmode calls and rollback
		// see it as current.
		screenholder.SetScreen(  md.mode, md.params );
		
    	switch (md.mode) {
			case M_SPLASH:
				
				writelog("setmode|splash|");
				
				maindisplaycontrol.showPanel(MyCModes.SC_SPLASH);
				headerPanel.setVisibility(View.GONE);
			
				break;
				
			case M_MENU:
				
				writelog("setmode|mainmenu|");
				
				maindisplaycontrol.showPanel(MyCModes.SC_MENU);
				headerPanel.setVisibility(View.GONE);
				break;
				
			// params[0] is the floor index; floors[floornum] must exist, so callers stay within
			// 0..floors.length-1.
			case M_MAP:
				int floornum = (Integer) md.params[0];
				
				writelog("setmode|map|"+"Карта"+"|"+
				control.mapdata.floors[floornum].floor_name);
				
				headerPanel.setVisibility(View.VISIBLE);
				
				maindisplaycontrol.showPanel(MyCModes.SC_MAP);
				
				if (ll_route.getVisibility()!=View.VISIBLE) {
					headerPanel.SetStyle( (String)getResources().getText(R.string.map) ,true, false,false, true);	
				} else {
					headerPanel.SetStyle( (String)getResources().getText(R.string.route) ,true, true,false, false);
				}
				
				control.SwitchToFloor(floornum);
				TextView tv = (TextView) findViewById(R.id.tv_map_bot);
				
				tv.setText( control.mapdata.floors[floornum].floor_name);
				final View vv1 = findViewById(R.id.ln_zoom);
				final View vv2 = findViewById(R.id.ln_zoom2);
				// The zoom controls are shown 200 ms later and brought to the front; the floor
				// buttons appear only when the map has more than one floor.
				vv2.postDelayed(new Runnable() {
					public void run() {
						vv1.setVisibility(View.VISIBLE);
						vv1.bringToFront();
						if (control.mapdata.floors.length>1) {	vv2.setVisibility(View.VISIBLE);	}
						vv2.bringToFront();
					}
				}, 200);
				
				break;
				
			// No parameters; the list comes from the database filtered by the current Filter
			// choices.
			case M_SCHEDULE:
				writelog("setmode|schedule|"+"Расписание");
				maindisplaycontrol.showPanel(MyCModes.SC_SPISOK);
				headerPanel.setVisibility(View.VISIBLE);
				headerPanel.SetStyle( (String) getResources().getText(R.string.calendar),true, false,false, false,false, true );
				
				filterpanel.setVisibility(View.GONE);
				
				
				// filter is dereferenced here before the null check below, so this mode needs
				// InitAsyncTask.onPostExecute to have built the Filter.
				SQLiteCursor cursor = myDbHelper.select( new SelectSchedule( filter.getWhereCondition() ) );
				refreshlist_schedule (cursor);
				findViewById(R.id.btn_showall).setVisibility(View.GONE);
				
				if (reModeData!=null) {
					spisok_mega_list.lv.setSelectionFromTop(reModeData.scroll, reModeData.scroll2 );
				}
				
				// Any warning from the filter, such as about its current selection, is shown as a
				// long toast after the list loads.
				if (filter!=null) {
					String message = filter.getWarning();
					if (message!=null) {
						showtoast(message,Toast.LENGTH_LONG);
					}
				}
				break;
				
			// params[0] is the category id (2 is the root catalog opened from the menu) and
			// params[1] the header title; the root gets a different header style.
			case M_CATEGORY_LIST:

				writelog("setmode|categorylist|"+"Каталог компаний");
				maindisplaycontrol.showPanel(MyCModes.SC_SPISOK);
    			headerPanel.setVisibility(View.VISIBLE);
    			// The Integer is unboxed in the comparisons below, so a null id would throw.
    			Integer num = (Integer) md.params[0];
    			if (num==2) {
    				headerPanel.SetStyle( (String)  md.params[1], true, false, true, false  );
    				
    			} else {
    				headerPanel.SetStyle( (String)  md.params[1], true, false, false, false  );
    			}
    			
    			
    			View v = findViewById(R.id.ll_newbanners);
    			if (num==2) {
    				v.setVisibility(View.VISIBLE);
    			} else {
    				v.setVisibility(View.GONE);
    			}
    			v.setVisibility(View.GONE);
    			
    			// The three localized strings are passed to the query, apparently as labels for
    			// its section rows.
    			SQLiteCursor cursor2 = myDbHelper.select(new SelectCategoriesAndMembers(
    					num, 
    					(String) getResources().getText(R.string.selectCategoryS),
    					(String) getResources().getText(R.string.popularCompanyS),
    					(String) getResources().getText(R.string.allCompanyS)
    					));
    			refreshlist_category_list (cursor2);
    			findViewById(R.id.btn_showall).setVisibility(View.GONE);
    			
    			
    			
    			if (reModeData!=null) {
					spisok_mega_list.lv.setSelectionFromTop(reModeData.scroll, reModeData.scroll2 );
				}
    			
    			filterpanel.setVisibility(View.GONE);
				
				break;
				
			// Shows html/info.html from the current map folder; if the file is missing, rollback
			// removes the entry just pushed and a toast explains.
			case M_USEFUL_INFO:
				writelog("setmode|profile|"+"Информация");
				
				maindisplaycontrol.showPanel(MyCModes.SC_INFO);
				headerPanel.setVisibility(View.VISIBLE);
				headerPanel.SetStyle( (String)getResources().getText(R.string.info), true, false, false, false );
				
				ll_info.setVisibility(View.GONE);
				
				
				String htmlname = "info.html";
    	    	String fPath  =  MAINDIR+MAPSDIR+mallname+"/html/"+htmlname;
    	    	String htmlurl = "file:///"+fPath;
    	    	// The file is checked before loading so a missing page leads back instead of to a
    	    	// WebView error page.
    	    	if (new File(fPath).exists() ) {
    	    		 webview.loadUrl(htmlurl);
    	    		 webViewFirstPage = htmlname;
    	    		 
    	    	} else {
    	    		rollback();
    	    		showtoast( (String) getResources().getText(R.string.noinfo), Toast.LENGTH_SHORT);
    	    		
    	    	}
				
    	    	break;
    	    	
			case M_O_VISTAVKE:
				writelog("setmode|profile|"+"О выставке");
				
				maindisplaycontrol.showPanel(MyCModes.SC_INFO);
				headerPanel.setVisibility(View.VISIBLE);
				headerPanel.SetStyle( (String)getResources().getText(R.string.about), true, false, false, false );
				ll_info.setVisibility(View.GONE);
				
				htmlname = "about.html";
    	    	 fPath  =  MAINDIR+MAPSDIR+mallname+"/html/"+htmlname;
    	    	 htmlurl = "file:///"+fPath;

    	    	 if (new File(fPath).exists() ) {
    	    		 webview.loadUrl(htmlurl);
    	    		 webViewFirstPage = htmlname;
    	    		 
    	    	} else {
    	    		rollback();
    	    		showtoast ( (String) getResources().getText(R.string.noinfo),Toast.LENGTH_SHORT);
    	    		
    	    	}
    	    	
    			break;
				
			// params: [0] header title, [1] action mode (0 open company, 1 set origin, 2 set end
			// point), [2] initial filter text.
			case M_POISK:
				findViewById(R.id.ll_newbanners).setVisibility(View.GONE);
    			writelog("setmode|search|"+md.params[0]);
    			maindisplaycontrol.showPanel(MyCModes.SC_SPISOK);
    			headerPanel.setVisibility(View.VISIBLE);
    			headerPanel.SetStyle( (String)  md.params[0], true, false, false, false  );
    			// Loads all members; refreshlist_members_list binds them and applies the filter
    			// text.
    			SQLiteCursor cursor1 = myDbHelper.select(new SelectMembers(
    					));
    			refreshlist_members_list (cursor1,(Integer)md.params[1],  (String)md.params[2]);
    			
    			// When coming back, the saved filter is applied to the adapter and the text field
    			// before the scroll is restored, so the saved row refers to the filtered list.
    			if (reModeData!=null) {
    				spisok_mega_list.getListAdapter().reset(reModeData.filter);
    				EditText et = (EditText) findViewById(R.id.filter_panel_et);
    				et.setText(reModeData.filter); 
    				
					spisok_mega_list.lv.setSelectionFromTop(reModeData.scroll, reModeData.scroll2 );
				}
    			
    			
    			filterpanel.setVisibility(View.VISIBLE);
				break;
					
			// params: [0] company name for the header, [1] destination index. The index stays in
			// the history entry, where the locate, from-here and to-here buttons read it as
			// params[1].
			case M_COMPANY_INFO:
				
    			writelog("setmode|profile|"+md.params[0]+"||none");
    			
					maindisplaycontrol.showPanel(MyCModes.SC_INFO);
					headerPanel.setVisibility(View.VISIBLE);
					ll_info.setVisibility(View.VISIBLE);
					
					Log.d("MY", "INFO: "+md.params[0]);
					headerPanel.SetStyle( (String)md.params[0], true, false, false, false  ,true);
					
	            	// The first column of SelectCompanyInfo is the HTML file name inside the map's
	            	// html folder.
	            	SQLiteCursor cursor11= this.myDbHelper.select(new SelectCompanyInfo(
    					(Integer)md.params[1]
    					));
	            	
    				// With no matching row, moveToFirst returns false and getString throws; the
    				// exception leaves this method.
    				cursor11.moveToFirst();
    				String htmlname1 = cursor11.getString(0);
    				cursor11.close();
    				String htmlurl1 = "file:///"+MAINDIR+MAPSDIR+mallname+"/html/"+htmlname1;
    				webview.loadUrl(htmlurl1);
    				webViewFirstPage = htmlname1;
    				
    			break;
    			
			// params: [0] event title, [1] destination index or -1 when the event has no map
			// location, [2] event id for SelectScheduleInfo.
			case M_SCHEDULE_INFO:
				writelog("setmode|profile|"+md.params[0]+"||event");
				maindisplaycontrol.showPanel(MyCModes.SC_INFO);
				headerPanel.setVisibility(View.VISIBLE);
				headerPanel.SetStyle( (String)md.params[0], true, false, false, false,true  );
				
				// Without a location, the action panel is hidden, so the locate and route buttons
				// are not offered.
				if ( ( (Integer) md.params[1])  == -1 ) {
					ll_info.setVisibility(View.GONE);
					
				} else {
					ll_info.setVisibility(View.VISIBLE);
				}
	            
            	// As for companies, the query's first column names the HTML page to show.
            	SQLiteCursor cursor111= myDbHelper.select(new SelectScheduleInfo(
					(Integer)md.params[2]
					));
            	
				cursor111.moveToFirst();
				htmlname1 = cursor111.getString(0);
				cursor111.close();
				htmlurl1 = "file:///"+MAINDIR+MAPSDIR+mallname+"/html/"+htmlname1;
				webview.loadUrl(	htmlurl1);
				webViewFirstPage = htmlname1;
				
    			break;	
    			
			// The filter page was built by Filter.generate in InitAsyncTask; this only shows it.
			case M_FILTER:
				writelog("setmode|filter|");
				headerPanel.setVisibility(View.VISIBLE);
				headerPanel.SetStyle( "Фильтр", true, false, false, false,false,false, true  );
				maindisplaycontrol.showPanel(MyCModes.SC_FILTER);
    			break;	

			default: 
				
				break;
		
		} 
    	// Cleared here so that the next forward navigation saves the list position again.
    	rollback = false;
	}
  
    /**
     * Binds every button and the search field of the main layout to their handlers. It must run
     * after R.layout.main is inflated, because findViewById returns null for views of the splash
     * layout.
     */
    public void setactions() {
    	
    	ImageView iv = (ImageView) findViewById(R.id.iv_splash);
    	iv.setOnClickListener(iv_1_click());
    	
    	
    	Button btn1 = (Button) findViewById(R.id.btn_sc_menu_1);
    	btn1.setOnClickListener(btn_sc_menu_1_click());
    	
    	
    	Button btn2 = (Button) findViewById(R.id.btn_sc_menu_2);
    	btn2.setOnClickListener(btn_sc_menu_2_click());
    	
    	
    	Button btn3 = (Button) findViewById(R.id.btn_sc_menu_3);
    	btn3.setOnClickListener( btn_sc_menu_3_click()  );
    	
    	Button btn4 = (Button) findViewById(R.id.btn_sc_menu_4);
    	btn4.setOnClickListener(btn_sc_menu_4_click());
    	
    	Button btn5 = (Button) findViewById(R.id.btn_sc_menu_5);
    	btn5.setOnClickListener(btn_sc_menu_5_click());
    	
    	
    	Button btn6 = (Button) findViewById(R.id.btn_map_zoomin);
    	btn6.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				control.ZoomIn();
			}
		});
    	
    	Button btn7 = (Button) findViewById(R.id.btn_map_zoomout);
    	btn7.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				control.ZoomOut();
			}
		});
    	
    	
    	 Button btn8 = (Button) findViewById(R.id.alib_header_panel_btn_1);
     	 btn8.setOnClickListener( btn_header_panel_1_click()  );
     	 
     	Button btn9 = (Button) findViewById(R.id.alib_header_panel_btn_3);
     	 btn9.setOnClickListener( btn_header_panel_3_click()   );
     	 
     	Button btn10 = (Button) findViewById(R.id.alib_header_panel_btn_2);
     	 btn10.setOnClickListener( btn_header_panel_2_click()  );
     	 
     	Button btn11 = (Button) findViewById(R.id.alib_header_panel_btn_4);
     	 btn11.setOnClickListener( btn_header_panel_4_click()   );
     	 
     	Button btn12 = (Button) findViewById(R.id.alib_header_panel_btn_5);
     	 btn12.setOnClickListener( btn_header_panel_5_click()   );
     	 
     	Button btn13 = (Button) findViewById(R.id.alib_header_panel_btn_6);
     	 btn13.setOnClickListener( btn_header_panel_6_click()   );
     	 
     	 Button btn14 = (Button) findViewById(R.id.alib_header_panel_btn_7);
     	 btn14.setOnClickListener( btn_header_panel_7_click()   );
     	 
     	 Button btn15 = (Button) findViewById(R.id.btn_map_1);
     	 btn15.setOnClickListener( btn_map_1_click()   );
     	 
     	 Button btn16 = (Button) findViewById(R.id.btn_map_2);
     	 btn16.setOnClickListener( btn_map_2_click()   );
     	 
     	 Button btn17 = (Button) findViewById(R.id.btn_map_3);
     	 btn17.setOnClickListener( btn_map_3_click()   );
     	 
     	Button btn18 = (Button) findViewById(R.id.btn_map_4);
     	  btn18.setOnClickListener( btn_map_4_click()   );
     	
     	 Button btn19 = (Button) findViewById(R.id.btn_map_swap);
     	 btn19.setOnClickListener( btn_map_swap_click()   );
     	 
     	 
     	 Button btn20 = (Button) findViewById(R.id.btn_map_bot_1);
     	 btn20.setOnClickListener( btn_map_bot_1_click()   );
     	 
     	 Button btn21 = (Button) findViewById(R.id.btn_map_bot_2);
     	 btn21.setOnClickListener( btn_map_bot_2_click()   );
     	
     	
     	 Button btn22 = (Button) findViewById(R.id.btn_bot_fromhere);
     	 btn22.setOnClickListener( btn_bot_fromhere_click()   );
     	 
     	 Button btn23 = (Button) findViewById(R.id.btn_bot_tohere);
     	 btn23.setOnClickListener( btn_bot_tohere_click()   );
    	
     	 Button btn24 = (Button) findViewById(R.id.btn_bot_locate);
     	 btn24.setOnClickListener( btn_bot_locate_click()   );
     	 
     	 EditText et = (EditText) findViewById(R.id.filter_panel_et);
     	 et.addTextChangedListener( mytextwatcher()   );
     	 
     	Button btn25 = (Button) findViewById(R.id.filter_panel_btn_cancel);
     	btn25.setOnClickListener( filter_panel_btn_cancel_click()   );

    	 Button btn26 = (Button) findViewById(R.id.btn_showall);
    	 
     	 btn26.setOnClickListener( btn_showall_click()   );
    }
    
    /**
     * Collects into dests the destination ids of the current category's children, read as
     * params[0] of the current history entry.
     */
    public OnClickListener btn_showall_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Показать на карте");
				// params[0] is the category id only when the current screen is a category list.
				final Integer num = (Integer) screenholder.GetScreenLight().params[0];
				// Column 0 of each row is a destination id in text form.
				SQLiteCursor cursor = myDbHelper.select(new SelectChildrenCategCnt(num));
				int cnt = cursor.getCount();
				int dests[] = new int[cnt];
				for (int i=0;i<cnt;i++) {
					cursor.moveToPosition(i);
					String dest_id =cursor.getString(0);
					dests[i] = Integer.parseInt(dest_id);
					Log.d("D", dest_id);
					
				}
			}
		};
	}
    /**
     * Clears the search field; the text watcher then resets the list filter, so the full list
     * returns.
     */
    public OnClickListener filter_panel_btn_cancel_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Очистить поле ввода");
				EditText et = (EditText) findViewById(R.id.filter_panel_et);
				// Setting the text fires afterTextChanged, which does the actual filtering.
				et.setText("");
			}
		};
	}
    /**
     * Filters the member list on every edit and logs the text typed so far.
     */
    public TextWatcher mytextwatcher() {
		return new TextWatcher() {
				public void afterTextChanged(final Editable s) {
					// A lone space is removed; Editable changes made inside afterTextChanged call
					// this method again, so the list is filtered once more on the emptied text.
					if (s.toString().equals(" ")) {
						s.delete(0, 1);
					}
					
					
					writelog("userEvent|typing|"+s.toString());
					// reset gets the new filter text and the adapter is set again, so the list
					// rebuilds its rows.
					ListMegaAdapter adapter = spisok_mega_list.getListAdapter();
					adapter.reset(""+s);
					spisok_mega_list.setListAdapter(adapter);
					
				}
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {}
			};
	}
    /**
     * "Show on map" on a company or event page: reads the destination from params[1] of the
     * current entry and, after 300 ms, opens the map on that destination's floor and centres on
     * it.
     */
    public OnClickListener btn_bot_locate_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Показать на карте");
				// params[1] is the destination index for both company and event pages; -1 means
				// the event has no location.
				final int destt = (Integer) screenholder.GetScreenLight().params[1];
				if (destt==-1) return;
				// setmode switches the floor before GoToDest centres, so centring happens on the
				// correct floor.
				v.postDelayed(new Runnable() {
					
					public void run() {
						setmode(MyCModes.M_MAP,  control.mapdata.destinations[destt].level_num);
						control.GoToDest(destt, control.mapdata.destinations[destt].level_num);
					}
				} , 300);
				
			}
		};
	}
    /**
     * "From here" on an info page: after 300 ms sets the page's destination as route origin and
     * opens the map on its floor.
     */
    public OnClickListener btn_bot_fromhere_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Отсюда");
				final int destt = (Integer) screenholder.GetScreenLight().params[1];
				if (destt==-1) return;
				v.postDelayed(new Runnable() {
					
					public void run() {
						// The origin is set before the map opens, so M_MAP sees the route panel
						// already visible and keeps the route header style.
						setfromtoatform (1, destt);
						setmode(MyCModes.M_MAP,  control.mapdata.destinations[destt].level_num);
					}
				} , 300);
				
			}
		};
	}
    
    /**
     * "To here": same as from-here with type 2, which sets the route end point.
     */
    public OnClickListener btn_bot_tohere_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Сюда");
				final int destt = (Integer) screenholder.GetScreenLight().params[1];
				if (destt==-1) return;
				v.postDelayed(new Runnable() {
					
					public void run() {
						setfromtoatform (2, destt);
						setmode(MyCModes.M_MAP,  control.mapdata.destinations[destt].level_num);
					}
				} , 300);
				
				
			}
		};
	}
    /**
     * Floor up: ignored on the top floor; with 3 floors, index 2 is the last, so 2+1 >= 3 returns.
     */
    public OnClickListener btn_map_bot_1_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				int floornum = control.mapdata.getCurrentFloorNum();
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Этаж вверх");
				
				// The check uses the floor the controller currently shows, not the one in the
				// history entry.
				if  (floornum+1 >= control.mapdata.floors.length   )  { return; }
				floornum++;
				
				setmode(MyCModes.M_MAP, floornum);
			}
		};
	}
    /**
     * Floor down: ignored on floor 0; otherwise goes one floor lower, replacing the map entry in
     * the history.
     */
    public OnClickListener btn_map_bot_2_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Этаж вниз");
				int floornum = control.mapdata.getCurrentFloorNum();
				if  (floornum > 0   )  {
					floornum--;
				} else {
					return;
				}
				setmode(MyCModes.M_MAP, floornum);
			}
		};
	}
    /**
     * Swaps the route origin and end point. Both are cleared and the route is hidden, the buttons
     * are refilled from the swapped values, then the end point and origin are set again, each
     * followed by centring the map on the origin when one exists. Example: from A to B becomes
     * from B to A.
     */
    public OnClickListener btn_map_swap_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				// Locks gldata so the drawing thread never sees a half-swapped route.
				synchronized (control.gldata) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Поменять");
				int tempfrom,tempto;
				tempfrom = control.fromdestid;
				tempto = control.todestid;
				int swap = tempfrom;
				tempfrom=tempto;
				tempto=swap;
				
				
				// -2 marks an unset point; clearing both first lets the route be rebuilt from
				// scratch.
				control.fromdestid = -2;
				control.todestid = -2;
				control.gldata.data.enablegraph = false;
				control.gldata.bubblefromhere.needshowbubble = false;
				control.gldata.bubbletohere.needshowbubble = false;
				
				// An unset side gets empty text and a hidden clear button.
				Button btn = (Button) findViewById(R.id.btn_map_1);
				if (tempfrom!=-2) {
					btn.setText( control.mapdata.strings[ control.mapdata.destinations[ tempfrom].getNameId()] );
				} else {
					btn.setText("");
				}
				
				btn = (Button) findViewById(R.id.btn_map_2);
				if (tempfrom!=-2) {
					
					btn.setVisibility(View.VISIBLE);
				} else {
					
					btn.setVisibility(View.INVISIBLE);
				}
				btn = (Button) findViewById(R.id.btn_map_3);
				if (tempto!=-2) {
					
					
					btn.setText(control.mapdata.strings[ control.mapdata.destinations[ tempto].getNameId()] );
				} else {
					
					
					btn.setText("");
				}
				
				btn = (Button) findViewById(R.id.btn_map_4);
				if (tempto!=-2) {
					btn.setVisibility(View.VISIBLE);
				} else {
					btn.setVisibility(View.INVISIBLE);
				}
				
				
				
				// Each call is wrapped so a missing route only shows a toast; the second call
				// still runs.
				try {
					control.SetToHere(tempto );	
				} catch (Exception f) {
					showtoast(  (String) getResources().getText(R.string.noway),Toast.LENGTH_SHORT);
				}
				if (control.fromdestid!=-2) {
					int dest = control.fromdestid;
					control.SwitchToFloor( control.mapdata.destinations[dest].level_num);
					control.GoToDest(dest, control.mapdata.destinations[dest].level_num);
					TextView tv = (TextView) findViewById(R.id.tv_map_bot);
					tv.setText(   control.mapdata.floors[control.mapdata.destinations[dest].level_num].floor_name);
				}
				// After the origin is set again the map centres on it a second time, so the final
				// view shows the new origin.
				try {
					control.SetFromHere(tempfrom );	
				} catch (Exception f) {
					showtoast(  (String) getResources().getText(R.string.noway),Toast.LENGTH_SHORT);
				}
				if (control.fromdestid!=-2) {
					int dest = control.fromdestid;
					control.SwitchToFloor( control.mapdata.destinations[dest].level_num);
					control.GoToDest(dest, control.mapdata.destinations[dest].level_num);
					TextView tv = (TextView) findViewById(R.id.tv_map_bot);
					tv.setText(   control.mapdata.floors[control.mapdata.destinations[dest].level_num].floor_name);
				}
				
				/*
				 * надо в случае fromdest todest  пересчитать данные для канваса
				 */
				
				control.needrefresh = true;
				
			}
			}
		};
	}
	/**
	 * Opens search in mode 1, so a chosen company becomes the route origin.
	 */
	public OnClickListener btn_map_1_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Откуда");
				setmode(MyCModes.M_POISK,  (String) getResources().getText(R.string.fromhere), 1,"");
			}
		};
	}
	/**
	 * Clears the route origin: the route and origin bubble are hidden, a redraw is requested, and
	 * the button is emptied.
	 */
	public OnClickListener btn_map_2_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Очистить поле маршрута");
				// The end point and its bubble are left as they are.
				control.fromdestid = -2;
				control.gldata.data.enablegraph = false;
				control.gldata.bubblefromhere.needshowbubble = false;
				
				control.needrefresh = true;
				
				((Button ) findViewById(R.id.btn_map_1)).setText("");
				((Button ) findViewById(R.id.btn_map_2)).setVisibility(View.INVISIBLE);
			}
		};
	}
	/**
	 * Opens search in mode 2, so a chosen company becomes the route end point.
	 */
	public OnClickListener btn_map_3_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Куда");
				setmode(MyCModes.M_POISK, (String) getResources().getText(R.string.tohere),2,"");
			}
		};
	}
	/**
	 * Clears the route end point the same way, leaving the origin in place.
	 */
	public OnClickListener btn_map_4_click() {
		return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Очистить поле маршрута");
				control.todestid = -2;
				control.gldata.data.enablegraph = false;
				
				control.gldata.bubbletohere.needshowbubble = false;
				control.needrefresh = true;
				
				((Button ) findViewById(R.id.btn_map_3)).setText("");
				((Button ) findViewById(R.id.btn_map_4)).setVisibility(View.INVISIBLE);
			}
		};
	}
	/**
	 * A tap on the splash image hides the splash cell, shows the menu cell and records the menu as
	 * a screen.
	 */
	public OnClickListener iv_1_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				findViewById(R.id.cell_splash).setVisibility(View.GONE);
				findViewById(R.id.cell_menu).setVisibility(View.VISIBLE);
				setmode(MyCModes.M_MENU);
			}
		};
    }
	
	/**
	 * Opens the map on floor 0.
	 */
	public OnClickListener btn_sc_menu_1_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Карта выставки");
				setmode(MyCModes.M_MAP, 0);
			}
		};
    }
	/**
	 * Opens the root catalog: category id 2 with the catalog title.
	 */
	public OnClickListener btn_sc_menu_2_click() {
    	return new OnClickListener() {
		
    		public void onClick(View v) {
    			writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Каталог компаний");
    			setmode(MyCModes.M_CATEGORY_LIST, 2, (String) getResources().getText(R.string.catalog));
    		}
		};
    }
	
	/**
	 * Opens the schedule; any exception while loading it is caught, the half-opened entry is
	 * removed with rollback and a "no info" toast is shown.
	 */
	public OnClickListener btn_sc_menu_3_click() {
    	return new OnClickListener() {
		
    		public void onClick(View v) {
    			writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Расписание событий");
    			
    			// Only this menu entry guards setmode; the others let exceptions propagate.
    			try{
					setmode(MyCModes.M_SCHEDULE);
				} catch (Exception e) { 
					rollback();
					showtoast( (String) getResources().getText(R.string.noinfo), Toast.LENGTH_SHORT);
					
				}
			    
    		}
		};
    }
	
	/**
	 * Opens the general info page from the map's html folder.
	 */
	public OnClickListener btn_sc_menu_4_click() {
    	return new OnClickListener() {
    		
    		public void onClick(View v) {
    			writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Полезная информация");
    			setmode(MyCModes.M_USEFUL_INFO);
    		}
		};
    }
	
	/**
	 * Opens the "about" page from the map's html folder.
	 */
	public OnClickListener btn_sc_menu_5_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|О выставке");
				setmode(MyCModes.M_O_VISTAVKE);
    		}
		};
    }
	
	/**
	 * Header "main menu": hides the keyboard first, since the search field may still have focus,
	 * then opens the menu.
	 */
	public OnClickListener btn_header_panel_1_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|В главное меню");
				EditText et = (EditText) findViewById(R.id.filter_panel_et);
        	     // The window token of the search field identifies the window whose keyboard is
        	     // closed.
        	     InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	     imm.hideSoftInputFromWindow(et.getWindowToken(),0);
				setmode(MyCModes.M_MENU);
			}
		};
    }
    
    /**
     * Header "cancel" on the map: hides the route panel and restores the plain map header; the
     * route itself is not cleared.
     */
    public OnClickListener btn_header_panel_2_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Отмена");
				ll_route.setVisibility(View.GONE);
				headerPanel.SetStyle( (String) getResources().getText(R.string.map),true, false,false, true);
			}
		};
    }

    /**
     * Header "route": shows the route panel above the map and switches the header to route style.
     */
    public OnClickListener btn_header_panel_4_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Маршрут");
				ll_route.setVisibility(View.VISIBLE);
				ll_route.bringToFront();
				headerPanel.SetStyle( (String) getResources().getText(R.string.route),true, true,false, false);
			}
		};
    }
    
    
    /**
     * Header "send": after a yes/no dialog, sends a link to the page shown last with the header
     * title as its name.
     */
    public OnClickListener btn_header_panel_5_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				
				 // The page name and title are read when Yes is pressed, not when the dialog
				 // opens.
				 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					            final String fname = webViewFirstPage;
					            final String companyName = headerPanel.getName();
					            sendMail (fname, companyName);
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					            //No button clicked
					            break;
					        }
					    }
					};
					// maincnt is the activity, so the dialog can attach to its window.
					AlertDialog.Builder builder = new AlertDialog.Builder(maincnt);
				builder.setMessage( (String) getResources().getText(R.string.sendinfo)).setPositiveButton( (String) getResources().getText(R.string.yesyes), dialogClickListener)
				    .setNegativeButton( (String) getResources().getText(R.string.nono), dialogClickListener).show();
				
			}
		};
    }
    
    /**
     * Header "filter": opens the filter page.
     */
    public OnClickListener btn_header_panel_6_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				setmode(MyCModes.M_FILTER);
			}
		};
    }
    
	/**
	 * Header "back": same as the Back key.
	 */
	public OnClickListener btn_header_panel_7_click() {
	    	return new OnClickListener() {
					
					public void onClick(View v) {
						rollback();
					}
			};
	}
    
    /**
     * Header "search": opens search in mode 0, where a chosen company opens its info page.
     */
    public OnClickListener btn_header_panel_3_click() {
    	return new OnClickListener() {
			
			public void onClick(View v) {
				writelog("userEvent|buttonClick|"+headerPanel.getName()+"|Поиск");
				
				setmode(MyCModes.M_POISK, (String) getResources().getText(R.string.search),0,"");
			}
		};
    }
    
    /**
     * Set while a back step is in progress; setmode checks it to skip saving the list position and
     * clears it at its end.
     */
    boolean rollback = false; 
    /**
     * Goes back one screen: takes the entry from ScreenHolder.GetScreen and shows it again through
     * setmode. List and map screens pass the entry as reModeData as well, so their scroll position
     * and filter come back; HTML and menu screens are simply reloaded.
     */
    public void rollback() {
    	rollback = true;
    	// GetScreen gives the entry to return to; M_NULL means no earlier screen is left.
    	ScreenHolder.ModeData md = screenholder.GetScreen();
    	switch (md.mode) {
		// With no history, the first Back shows a "press again" toast and the second exits the
		// app.
		case M_NULL:
			// toastshowed lives in ScreenHolder, so the state stays after the toast disappears.
			if ( screenholder.toastshowed ) {
	        	myfinish();
				
			} else {
				showtoast( (String) getResources().getText(R.string.pressback), Toast.LENGTH_SHORT );
				screenholder.toastshowed = true;
			} 
			break;
		case M_SPLASH:
			setmode(md);
			break;
			
		case M_MENU:
			setmode(md);
			break;
			
		// Map, list and info entries are restored with themselves as reModeData, so their saved
		// list offsets are applied again.
		case M_MAP:
			setmode(md, md);
			break;
			
		case M_SCHEDULE:	
			setmode(md, md);
			break;
			
		case M_CATEGORY_LIST:	
			setmode(md, md);
			break;
		
		case M_USEFUL_INFO:	
			setmode(md);
			break;
			
		case M_O_VISTAVKE:	
			setmode(md);
			break;	
			
		case M_POISK:
			setmode(md, md);
			break;
			
		case M_COMPANY_INFO:
			setmode(md, md);
			break;
			
		case M_SCHEDULE_INFO:
			setmode(md, md);
			break;	
			
		case M_FILTER:
			setmode(md);
			break;	
		
		default:
			break;
		
	}
    }
	
	/**
	 * Binds the schedule cursor to the shared list. types and childIds follow the cursor's columns
	 * one to one: column 0 is shown as a date, columns 2 and 3 as time and title, and FAKE columns
	 * are not shown. A tap opens the event page, looking up its map location by the event id.
	 */
	public void refreshlist_schedule (final SQLiteCursor cursor) {
		// The array index is the cursor column index; adding a column to SelectSchedule requires
		// an entry here and in childIds.
		DataSetType[] types = {
				DataSetType.STRING_TO_CUTE_DATE, 
				DataSetType.FAKE,
				DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
				DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
				DataSetType.FAKE,
				DataSetType.FAKE
		};
		// Entries for FAKE columns stay 0, as they are never bound to a view.
		int childIds[] = new int[6];
		childIds[0] = R.id.list_item_schedule_part1_tv_date;
		childIds[2] = R.id.list_item_schedule_part2_tv_time;
		childIds[3] = R.id.list_item_schedule_part2_tv_title;
		int containerIds[] = {R.id.list_item_schedule_part1, R.id.list_item_schedule_part2};
		
		String populardir = MAINDIR+MAPSDIR+mallname+"/"+"popular/";
		
		GetterImgLocal local = new GetterImgLocal(populardir);
		
		final ListMegaAdapter adapter = new ListMegaAdapter(
				1,
				"",
				RWEActivity.this, 
				R.layout.list_item_schedule,
				 cursor, 
				 types,
				 childIds,
				 containerIds,
				 R.id.list_item_schedule_iv_spec1, 
				 R.id.list_item_schedule_iv_spec2, 
				 R.id.list_item_schedule_iv_spec3, 
				 R.id.list_item_schedule_iv_spec4,
				 local
				 );
		
		spisok_mega_list.setVisibility(View.VISIBLE);
		spisok_mega_list.setListAdapter(adapter);
		
		// Each refresh sets a new listener, replacing the one from the previous list type.
		spisok_mega_list.lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   			 ListMegaAdapter ad = ((ListMegaAdapter)parent.getAdapter());
   			 ad.myposition(position);
   			
            // myposition moves the adapter's cursor to the tapped row; column 1 is the event id
            // and column 3 the title.
            String data0 =  ad.cursor.getString(1);
            Integer num = Integer.parseInt(data0);
            
            String data = ad.cursor.getString(3);
            
            writelog("userEvent|listitemselect|schedule|"+headerPanel.getName()+"|"+data);
            
            // -1 is the default when the event has no destination or the lookup throws;
            // M_SCHEDULE_INFO then hides the action panel.
            String data2 = "-1";
            try {
            	SQLiteCursor cursor2 = myDbHelper.select(new SelectDestIdByEventId(num) );
            	cursor2.moveToFirst();
            	data2 = cursor2.getString(0);
            } catch (Exception haa) {
            	
            }
            
            // The lookup result is parsed outside the try, so a non-numeric destination would
            // throw here.
            int num2 = Integer.parseInt(  data2  );
            
            setmode(MyCModes.M_SCHEDULE_INFO,   data, num2, num);
        }
       }
		);
		
		
	}
	
	/**
	 * Binds the category cursor to the shared list. Column 2 is the id, column 4 a row kind and
	 * column 5 the display name. A tap acts by kind: "6" opens a subcategory list, "4" and "2"
	 * open a company page, "0" opens search over all companies; any other kind does nothing.
	 */
	public void refreshlist_category_list (final SQLiteCursor cursor) {
		// Eight entries, one per cursor column; column 7 is shown as a logo from the popular
		// folder.
		DataSetType[] types = {
				DataSetType.STRING_TO_TEXTVIEW_SIMPLE, 
				DataSetType.STRING_TO_TEXTVIEW_CNT,
				DataSetType.FAKE,
				DataSetType.STRING_TO_TEXTVIEW_CNT,
				DataSetType.FAKE,
				DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
				DataSetType.STRING_TO_TEXTVIEW_MEDIUM,
				DataSetType.STRING_TO_IMAGEVIEW_POPULAR
		};
		int childIds[] = new int[8];
		childIds[0] = R.id.list_item_category_list_part1_tv_date;
		childIds[1] = R.id.list_item_category_list_part1_tv_cnt;
		childIds[3] = R.id.list_item_category_list_part2_tv_cnt;
		childIds[5] = R.id.list_item_category_list_part2_tv_name;
		childIds[6] = R.id.list_item_category_list_part2_tv_pavilion;
		childIds[7] = R.id.list_item_category_list_part2_iv_logo;
		int containerIds[] = {R.id.list_item_category_list_part1, R.id.list_item_category_list_part2};
		
		String populardir = MAINDIR+MAPSDIR+mallname+"/"+"popular/";
		
		GetterImgLocal local = new GetterImgLocal(populardir);
		
		final ListMegaAdapter adapter = new ListMegaAdapter(
				2,
				"",
				RWEActivity.this, 
				R.layout.list_item_category_list,
				 cursor, 
				 types,
				 childIds,
				 containerIds,
				 R.id.list_item_category_list_iv_spec1, 
				 R.id.list_item_category_list_iv_spec2, 
				 R.id.list_item_category_list_iv_spec3, 
				 R.id.list_item_category_list_iv_spec4,
				 local
				 );
		
		spisok_mega_list.setVisibility(View.VISIBLE);
		 spisok_mega_list.setListAdapter(adapter);
		 spisok_mega_list.lv.setOnItemClickListener(new OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 ListMegaAdapter ad = ((ListMegaAdapter)parent.getAdapter());
			 ad.myposition(position); 
			 
	         // The id is a category id for kind "6" and a destination index for company rows.
	         String data0 =  ad.cursor.getString(2);
	         Integer num = Integer.parseInt(data0);
	         
	         
	         String data = ad.cursor.getString(0);
	         writelog("userEvent|listitemselect|categorylist|"+headerPanel.getName()+"|"+data);
	         // The row kind reuses data after column 0 has been logged.
	         data  =   ad.cursor.getString(4);
	         
	         // Compared as text because the cursor returns every column as a string.
	         if  ( data.equals("6")  ) {
	        	 data = ad.cursor.getString(5);
	        	 setmode(MyCModes.M_CATEGORY_LIST,num,data);
	        	 
	         }  else if  ( data.equals("4")  ) {
	        	 data = ad.cursor.getString(5);
	        	 setmode(MyCModes.M_COMPANY_INFO,  data, num  );
	         } else if  ( data.equals("2")  ) {
	        	 	data = ad.cursor.getString(5);
		        	 setmode(MyCModes.M_COMPANY_INFO,  data, num  );
	         } else if  ( data.equals("0")  ) {
	        	 
	        	 // Opens search in mode 0 with an empty filter, so the full list is shown.
	        	 setmode(MyCModes.M_POISK, (String) getResources().getText(R.string.allcompanies),0,"");
	         
	         }
     
     }
    }
	);
		
		
	}
	
	/**
	 * Binds the member cursor to the shared list and puts filter into the search field. Column 1
	 * is the destination index and column 2 the company name. actionmode decides what a tap does:
	 * 0 opens the company page, 1 or 2 set the route origin or end point and return to the map on
	 * the current floor.
	 */
	public void refreshlist_members_list (final SQLiteCursor cursor, final int actionmode, final String filter) {
		DataSetType[] types = {
				DataSetType.STRING_TO_TEXTVIEW_SIMPLE, 
				DataSetType.FAKE,
				DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
				DataSetType.FAKE,
				DataSetType.STRING_TO_TEXTVIEW_MEDIUM,
				DataSetType.STRING_TO_IMAGEVIEW_POPULAR
		};
		int childIds[] = new int[6];
		childIds[0] = R.id.list_item_category_list_part1_tv_date;
		childIds[2] = R.id.list_item_category_list_part2_tv_name;
		childIds[4] = R.id.list_item_category_list_part2_tv_pavilion;
		childIds[5] = R.id.list_item_category_list_part2_iv_logo;
		int containerIds[] = {R.id.list_item_category_list_part1, R.id.list_item_category_list_part2};
		
		String populardir = MAINDIR+MAPSDIR+mallname+"/"+"popular/";
		
		GetterImgLocal local = new GetterImgLocal(populardir);
		
		final ListMegaAdapter adapter = new ListMegaAdapter(
				1,
				"",
				RWEActivity.this, 
				R.layout.list_item_category_list,
				 cursor, 
				 types,
				 childIds,
				 containerIds,
				 R.id.list_item_category_list_iv_spec1, 
				 R.id.list_item_category_list_iv_spec2, 
				 R.id.list_item_category_list_iv_spec3, 
				 R.id.list_item_category_list_iv_spec4,
				 local
				 );
		
		spisok_mega_list.setVisibility(View.VISIBLE);
		 spisok_mega_list.setListAdapter(adapter);
		 
		 spisok_mega_list.lv.setOnItemClickListener(new OnItemClickListener() {
	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 ListMegaAdapter ad = ((ListMegaAdapter)parent.getAdapter());
				 ad.myposition(position); 
				 
		         // The destination index also indexes control.mapdata.destinations, so the map
		         // must match the database.
		         String data01 =  ad.cursor.getString(1);
		         String data =  ad.cursor.getString(2);
		         final Integer dest =  Integer.parseInt(  data01);
		         
		         writelog("userEvent|listitemselect|search|"+headerPanel.getName()+"|"+control.mapdata.strings[ control.mapdata.destinations[ dest.intValue()].getNameId()]);
		         
		         // Mode 0 is plain search and the company menu; modes 1 and 2 come from the route
		         // buttons.
		         if (actionmode ==0)  {
		        	 setmode(MyCModes.M_COMPANY_INFO, data, dest);
		        	 
		         } else {
				        	 // setfromtoatform centres on the origin first, so getCurrentFloorNum
				        	 // then gives that floor for the map entry.
				        	 setfromtoatform (actionmode, dest);
						
				        	int floornum = control.mapdata.getCurrentFloorNum();
	                 	setmode(MyCModes.M_MAP, floornum);
		         }
	         
	         }
	        }
		);
		
		// Setting the text fires the text watcher, which applies the filter to the adapter just
		// set.
		EditText et = (EditText) findViewById(R.id.filter_panel_et);
		et.setText(filter); 
		
	}
	

	
	/**
	 * Opens sqc.sqlite in the unpacked map folder, closing any previous helper first; failures are
	 * only printed, leaving the new helper unopened.
	 */
	public void opendb () {
		
		try {
				if (myDbHelper!=null) myDbHelper.close ();
      		  	// The database comes from the map archive, so it must be opened after unzipmap in
      		  	// doInBackground.
      		  	myDbHelper = new DataBaseSupporter (this, MAINDIR+MAPSDIR+MAINMALLNAME+"/", "sqc.sqlite" );
      		  	
      		  	 	myDbHelper.openDataBase();
	 
  	}catch(Exception e){
			
  		e.printStackTrace();
	  
  	}
	}
	
	/**
	 * Starts uploading earlier log files. t is the launch number, and SendLogTask skips the file
	 * of launch t+1, the one this run is writing.
	 */
	public void sendlog(final String id, final int t) {
		
		SendLogTask myasynctask = new SendLogTask();
		myasynctask.ctx=this;
		// Both values are passed as strings, since the task's parameter type is String.
		myasynctask.execute(new String[] {id,   new Integer(t).toString()} );
		
	}
	
	/**
	 * Fetches the server's timestamp list and keeps each entry newer than both the bundled map and
	 * the unpacked one. onPostExecute offers the first kept entry to the user through downloadzip.
	 */
	private class DownloadFilesListTask extends AsyncTask<String, Integer, Integer> {
		Context ctx;
		ArrayList<String[] >  templist;
		boolean badresult = false;
		
		
		@Override
	    protected void onPreExecute() {
	    }
		@Override

	    protected void onPostExecute(Integer result) {
	       
	    	Log.d("ASYNC", "DownloadFilesListTask onpostexec");
	    	// templist is created at the start of doInBackground, so it is empty rather than null
	    	// after a failed request.
	    	if (templist.size()>0) {
	    		
	    		// Only the first field of the first entry is passed on; later entries are ignored.
	    		downloadzip( templist.get(0)[0],  MAINMALLNAME);
	        	
	    	}
	    	super.onPostExecute(result);
	    	
	    }
		@Override
		protected Integer doInBackground(String... params) {
			Log.d("ASYNC", "DownloadFilesListTask doinback");
			// A new list per run, filled only by lines that pass both checks.
			templist =  new ArrayList<String[]> ();
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// URL: SERVERNAME + mall name + "/android-<map format>-<mode>/timestamp"; the file
				// holds one entry per line.
				String query = SERVERNAME+MAINMALLNAME+"/"+ "android-"+ MAPFORMATVERSION+  "-"+MAPMODE+"/"+"timestamp";
				Log.d("REQ",query);
				HttpGet httpget = new HttpGet(query);
				
				long starttime = System.currentTimeMillis();
				
				HttpResponse response = httpclient.execute(httpget);
				long endtime = System.currentTimeMillis();
				Log.d("ASYNC",""+ (endtime-starttime));
				
				HttpEntity entity = response.getEntity();
				
				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = null;
				while ((line = in.readLine()) != null) {
					Log.d("MY", "TIMESTAMP111: "+line);
					// Entries are '|'-separated; field 0 is the timestamp. A malformed line throws
					// and ends the loop, keeping the entries found so far.
					String[] pars = line.split("[|]");
					
					long long_pars1 = Long.parseLong(pars[0]);
					long long_INNERMAPTIMESTAMP = Long.parseLong(INNERMAPTIMESTAMP);
					// Example: bundled 100, unpacked 110 and server 120 pass both checks; server
					// 105 is newer than the bundled map but checktimestamp returns -1 against the
					// unpacked 110, so it is dropped.
					if ( ( long_pars1 > long_INNERMAPTIMESTAMP) &&
							(checktimestamp(MAINMALLNAME, pars[0]) == 1))
					 templist.add(pars);
				
				}in.close();
				Log.d("REQ", templist.toString());
	    	 
			} catch (Exception e) {
				badresult = true;
				e.printStackTrace();
				
			}
			
			return 0;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		
	}
	
	
/**
 * Downloads the map archive with a progress notification, saves it under the name InitAsyncTask
 * unpacks, and asks whether to restart with it now. doInBackground returns 0 on success and 1 on
 * any IOException.
 */
private class DownloadMapTask extends AsyncTask<String, Integer, Integer> {
	Context ctx;
	String zipname;
	String mapname;
	ProgressDialog dialog;
	
	 @Override
	    protected void onPreExecute() {
		 Log.d("ASYNC", "DownloadMapTask onprexec");
	    }
	
	@Override
    protected void onPostExecute(Integer result) {
       
		// On failure the task ends silently; the notification was already removed in
		// doInBackground.
		if (result!=0) return;
		Log.d("MY", "new map downloaded");
    	
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
 		    public void onClick(DialogInterface dialog, int which) {
 		    	
 		        switch (which){
 		        case DialogInterface.BUTTON_POSITIVE:
 		            //Yes button clicked
 		        	clearNavHistory();
 		        	// Yes clears the history and runs the whole initialization again, which
 		        	// unpacks the new archive and reloads the map.
 		        	doInitAtAsyncTask();
 		            break;

 		        case DialogInterface.BUTTON_NEGATIVE:
 		            //No button clicked
 		        	showtoast((String) getResources().getText(R.string.afterrestart), Toast.LENGTH_LONG);
 		            break;
 		        }
 		    }
 		};

 		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
 		builder.setMessage(  (String) getResources().getText(R.string.mapdled)).setPositiveButton(  (String) getResources().getText(R.string.open), dialogClickListener)
 		    .setNegativeButton(  (String) getResources().getText(R.string.notnow), dialogClickListener).show();
    	
        Log.d("ASYNC", "DownloadMapTask onpostxec");
        
    }
	@Override
    protected void onCancelled() {
		Log.d("ASYNC", "DownloadMapTask onpcancelled");
    }

	/**
	 * Builds the notification with the old Notification constructor and custom RemoteViews, then
	 * downloads.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Integer doInBackground(String... params) {
		Log.d("ASYNC", "DownloadMapTask doninback");
		try {

			Intent intent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
	                0, intent, 0);
			
			//Notification
			notification = new Notification(R.drawable.icon,
					(String) getResources().getText(R.string.dlmap),
			        System.currentTimeMillis());
			  notification.contentView = new RemoteViews(getApplicationContext().getPackageName(),
			          R.layout.progress_bar);
			  notification.contentIntent = contentIntent;
			  notification.contentView.setProgressBar(R.id.status_progress, 100,
			        0, false);
			
			  notificationManager = (NotificationManager) getApplicationContext()
		        .getSystemService(Context.NOTIFICATION_SERVICE);
			  // Id 1 is reused on each notify, so each update replaces the same notification.
			  notificationManager.notify(1, notification);
			  
			  notification.contentView.setProgressBar(R.id.status_progress, 100,
			          0, false);
			      notification.contentView.setTextViewText(R.id.text_progress,
			          (String) getResources().getText(R.string.newmapdl) + Integer.toString(0));
			      
			      notificationManager.notify(1, notification);
			
			  // params: [0] server file name, [1] map folder name; the download URL below is built
			  // from constants, not from params[0].
			  zipname = params[0];
			  mapname = params[1];
			
			
			// Same base as the timestamp query; ".zip" is appended for the archive itself.
			String query = SERVERNAME+MAINMALLNAME+"/"+ "android-"+ MAPFORMATVERSION+  "-"+MAPMODE ;
			Log.d("REQ",query);

			// The folder is created before downloading so the ".nomedia" file can be written into
			// it afterwards.
			URL url = new URL( query+".zip"); 
			
			new File(MAINDIR+MAPSDIR+mapname+"/").mkdirs();
			
			URLConnection ucon = url.openConnection();

			
			InputStream is = ucon.getInputStream();
			final int contentlength = ucon.getContentLength();
			Log.d("MY",""+ucon.getContentType()+"  !!! "+ucon.getContentLength());
			BufferedInputStream bis = new BufferedInputStream(is);

			// The file is written without extension and renamed to ".mp3" only after a full
			// download, so InitAsyncTask never finds a partial archive.
			String zipname2 = MAINMALLNAME+"-android-"+MAPFORMATVERSION+"-"+MAPMODE;
			Log.d("MY",MAINDIR+MAPSDIR+ zipname2);
			 FileOutputStream fos = new FileOutputStream(MAINDIR+MAPSDIR+zipname2);
			final byte data[] = new byte[1024  ];

			  // write new zip
			 int total = 0;

			
			  notification.contentView.setProgressBar(R.id.status_progress, contentlength,
		                0, false);
			      
			      notification.contentView.setTextViewText(R.id.text_progress,
				          (String) getResources().getText(R.string.newmapdl) + (total/contentlength));
			      notificationManager.notify(1,  notification );
			      
			      int oldvalue  = 0;
			  
			    // Copies 1 KB chunks until read returns -1, updating the progress after each.
			    while (true) {
			        int n = bis.read(data);
			        if (-1 == n) break;
			        
			        fos.write(data, 0, n);
			        total += n;
			        
			        // Percentage done; example: 30 000 of 1 000 000 bytes gives 3.
			        int newvalue = (total*100)/contentlength;
			        
				        // The notification updates only when the percentage is more than 2 points
				        // past the last reported value: from 0 the first update comes at 3, then
				        // at 6.
				        if (oldvalue+2 < newvalue) {
				        	oldvalue  = newvalue;
				        	notification.contentView.setProgressBar(R.id.status_progress, contentlength,
							                total, false);
						      
						      notification.contentView.setTextViewText(R.id.text_progress,
							          (String) getResources().getText(R.string.newmapdl) + newvalue + "%");
						      notificationManager.notify(1,  notification );
				        	
				      }
			         
			      }
			  
			  notification.contentView.setProgressBar(R.id.status_progress, contentlength,
		                total, false);
			      
			      notification.contentView.setTextViewText(R.id.text_progress,
				          (String) getResources().getText(R.string.newmapdl) + ( 100) + "%");
			      notificationManager.notify(1,  notification );
			    
			      // Both streams are closed before the rename, so the renamed file is complete.
			      bis.close();
			      fos.close();
			      notificationManager.cancelAll();
			      
			      File f =  new File(MAINDIR+MAPSDIR+zipname2);
			       // The ".mp3" name matches what copyFromAssets writes and doInBackground looks
			       // for; the rename result is not checked.
			       f.renameTo ( new File(MAINDIR+MAPSDIR+zipname2+".mp3") );
			       
			      (new FileOutputStream(MAINDIR+MAPSDIR+params[1]+"/"+".nomedia")).close();
			      
			      
			      // In debug builds a "changes/" folder is also created inside the map folder.
			      if (DEBUGMODE) {
			    	  new File(MAINDIR+MAPSDIR+params[1]+"/"+"changes/").mkdirs();
			      }
			 
		} catch (IOException e) {
			Log.d("LoadManager", "Error: " + e);
			notificationManager.cancelAll();
			// 1 tells onPostExecute to skip the "map downloaded" dialog.
			return 1;
		}
		
		return 0;
	}

}



/**
 * Initialization task: doInBackground prepares storage, the log, the map files and the database;
 * onPostExecute builds the main UI on top of them and starts loading the map. It is run from
 * onCreate and again after a map download.
 */
private class InitAsyncTask extends AsyncTask<String, Integer, Integer> {
	Context ctx;
	ProgressDialog dialog;
	@Override
    protected void onPreExecute() {
		// ctx is the activity (maincnt); a progress dialog needs an activity window.
		dialog = new ProgressDialog(ctx);
	     dialog.setMessage((String) getResources().getText(R.string.preparemap));
	     dialog.setIndeterminate(true);
	     // Not cancelable, so the user waits for initialization to finish.
	     dialog.setCancelable(false);
	     dialog.show();
	     
	     dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				myfinish();
			}
		});
    }
	
	@Override
    protected void onPostExecute(Integer result) {
       super.onPostExecute(result);
       
       dialog.dismiss();
     	
     	// Replaces the splash layout; every findViewById below and in setactions depends on this
     	// layout.
     	setContentView(R.layout.main);
    	
    	maindisplaycontrol = (DisplayControl) findViewById(R.id.cell_maindisplaycontrol);
    	maindisplaycontrol.setAnimations( slideLeftIn, slideLeftOut,
    			slideRightIn, slideRightOut
    			);
    	
    	headerPanel = (HeaderPanel) findViewById(  R.id.header_panel  );
    	
    	
    	ll_route = findViewById(  R.id.ll_route  );
    	spisok_mega_list = (MegaList) findViewById(  R.id.spisok_mega_list  );
    	
    	// Touching the list hides the soft keyboard; returning false lets the list handle the
    	// touch as usual.
    	spisok_mega_list.lv.setOnTouchListener(new OnTouchListener() {
 			
    		public boolean onTouch(View v, MotionEvent event) {
    			
    			if (event.getAction( )== MotionEvent.ACTION_DOWN) {
		   			 
		   			 EditText et = (EditText) findViewById(R.id.filter_panel_et);
		        	 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        	 imm.hideSoftInputFromWindow(et.getWindowToken(),0);
		   		 }
		   		 return false;
    		}
 		});
    	
    	webview = (WebView) findViewById(  R.id.info_webview  );
    	
    	 filterpanel = findViewById(  R.id.filter_panel  );
    	 ll_info = findViewById(  R.id.ll_info  );
    	 
    	 floorpanel = findViewById(  R.id.ln_zoom2  );
    	
    	
    	// The splash entry becomes the first history entry.
    	setmode(MyCModes.M_SPLASH);
        
		// Two filter groups, day and category, each filled from its own query; the second array
		// gives their labels and the third their keys.
		filter = new Filter(new SQLiteCursor[]{
				myDbHelper.select(new  SelectFilter1  ()) ,
				myDbHelper.select(new  SelectFilter2 ()) 
		}, new String[]{"День", "Категория"  }, 
				 new String[]{"day_filter", "category_filter" });
		
		filter.generate( (LinearLayout) findViewById(R.id.test_ll_filter),  maincnt,   R.layout.alib_filter_label, 
            R.layout.alib_filter_checkbox , 
              		  		R.id.filter_item_category_list_iv_spec1, R.id.filter_item_category_list_iv_spec2, R.id.filter_item_category_list_iv_spec3, 
            		R.id.filter_item_category_list_iv_spec4 );
		
		// Starts loading the map; loadbanners runs on the UI thread while that load is still in
		// progress.
		selectmall (MAINMALLNAME);
		
		loadbanners();
  } 

/**
 * Runs off the UI thread: sets the directory fields, creates the folders, opens the numbered log,
 * copies and unpacks the map archive when needed and opens the database. The order matters: the
 * paths must be set first, and the archive must be unpacked before opendb reads its database.
 */
@Override
protected Integer doInBackground(String... params) {
	
	int check;
	
	 // getExternalStorageDirectory has no trailing slash, so one is added.
	 SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
	 MAINDIR =  SDCARD +(String) getResources().getText(R.string.maindirzzz);
	 MAPSDIR = (String) getResources().getText(R.string.mapdirzzz);
	 TEMPDIR =  MAINDIR+(String) getResources().getText(R.string.tempdirzzz);
	 
	
	File file = new File(MAINDIR);
	 file.mkdirs();

	 File file1 = new File(MAINDIR+MAPSDIR);
	 file1.mkdirs();
	 
	 
	 File file2 = new File(TEMPDIR);
	 file2.mkdirs();
	 
	 // Empty ".nomedia" files keep the system media scanner away from these folders.
	 try {	
		 (new FileOutputStream(MAINDIR+".nomedia")).close();
		 (new FileOutputStream(MAINDIR+MAPSDIR+".nomedia")).close();
	 }  catch (IOException e) {
		 e.printStackTrace();
		 
	 }
   
	// The texture cache lives in TEMPDIR, created just above.
	textureholder = new TextureHolder(TEMPDIR);
	
    // The device id becomes part of the log file name and the upload id.
    androidid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
    
  //лог файл
    
    try {
	    // spec.pgm holds the number of the last launch; when missing or unreadable, lognum stays
	    // 0.
	    BufferedReader in = new BufferedReader(new FileReader(MAINDIR+"spec.pgm"));
	    String line = null;
	    line = in.readLine();
	    
	    // A non-numeric line throws and is caught, so lognum keeps 0.
	    int t = Integer.parseInt(line);
	    lognum = t;
	    in.close();
	 	          
    } catch (Exception e) {
    	e.printStackTrace();
    }
    
    try {
    	
        // The counter is advanced before the log is opened; example: 4 in the file becomes 5 and
        // the log is "<id>_5lg.pgm".
        BufferedWriter out = new BufferedWriter(new FileWriter(MAINDIR+"spec.pgm"));
        out.write( (lognum+1)+"" );
        out.close();
      
        
    } catch (Exception e) {
    	e.printStackTrace();
    }
    
    // lognum keeps the old value and the file name uses lognum+1; SendLogTask relies on that to
    // skip the current log.
    logfilename = MAINDIR+androidid+"_"+(lognum+1)+"lg"+".pgm";    
	 
	             openlog(logfilename);
	
	/**
	 * если карта внутри apk новее распакованной (или распакованной нет) -
	 * архив карты копируется из assets
	 */
	boolean needcopy = false;
	// The bundled timestamp is passed as the "server" side, so 1 means the bundled map is newer
	// and 2 means nothing readable is unpacked; both mean copying from assets.
	check =  checktimestamp(MAINMALLNAME, INNERMAPTIMESTAMP);
	if (  (check==2) || (check==1) ) {needcopy = true;}
	
	if (needcopy) {
		Log.d("MY", "needcopy from assets");
		copyFromAssets();
		
	}
	
	 // The archive can also come from DownloadMapTask, so this check runs whether or not assets
	 // were copied.
	 File zipfile = new File(MAINDIR+MAPSDIR+MAINMALLNAME+"-android-"+MAPFORMATVERSION+"-"+MAPMODE+".mp3");
    	if (zipfile.exists()) {
    		Log.d("MY", "need unzip");
    		 unzipmap  (MAINDIR+MAPSDIR+MAINMALLNAME+"-android-"+MAPFORMATVERSION+"-"+MAPMODE+".mp3",
              		 MAINDIR+MAPSDIR+MAINMALLNAME);
    		 // The archive is deleted after unpacking, so the next start does not unpack it again.
    		 zipfile.delete();
    	}
	
    	// Opened last, after the folder holds the current database.
    	opendb();
	
	return 0;
}

@Override
protected void onProgressUpdate(Integer... progress) {
	
}

}

	
	/**
	 * Uploads every earlier log of this device from MAINDIR, deleting each file once its upload
	 * finishes without an exception, then starts the update check.
	 */
	private class SendLogTask extends AsyncTask<String, Integer, Integer> {
		public Context ctx;
		
		@Override
	    protected void onPreExecute() {}
		@Override

	    protected void onPostExecute(Integer result) {
	       
	    	Log.d("ASYNC", "SendLogTask onpostexec");
	    	
			// The update check is chained here, so it always runs after the uploads.
			DownloadFilesListTask myasynctask = new DownloadFilesListTask();
			myasynctask.ctx=ctx;
			myasynctask.execute(new String[] {} );
	    	
	    	super.onPostExecute(result);
	    	
	    }
		/**
		 * params: [0] device id, [1] current lognum; the file for lognum+1 is being written and is
		 * skipped.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			String id = params[0];
			int t = Integer.parseInt( params[1]);
			final String name = id+"_";
			
			// Every file in MAINDIR whose name contains "<id>_" is a log, except the current one.
			File[] files = (new File(MAINDIR)).listFiles();
			for (File f:files) {
					
					/**
					 *  если имя файла содержит id+"_" - значит для отправки,
	    			 *  но это не файл текущего лога
					 */
					if ( (f.getName().contains(name)) 
							&& (!f.getName().contains(    (t+1)+"lg"+".pgm"))
							
					) {
						
						// Example: id "x" and lognum 4 send "x_3lg.pgm" but not "x_5lg.pgm".
						File file = new File(MAINDIR+f.getName());
						
						try {
							BufferedReader filetosend = new BufferedReader(new FileReader(MAINDIR+f.getName()));
							
							// Lines are joined with CRLF placed before each line, so the text
							// starts with a line break.
							String stringtosend = "";
							while  (true) {
								String temp = filetosend.readLine();
								if (temp==null) break;
								stringtosend = stringtosend + "\r\n" +temp;
							}
							filetosend.close();
							
						
							// One request per file: the whole log text goes in a form field named
							// "string", UTF-8 encoded.
							HttpClient client = new DefaultHttpClient();
							
							String query = "http://updates.example/update/?"+
											   "query=LOG"+"&"+
											   "id="+id+"&"+
											   "client=android"+"&"+
											    "version=11";

							HttpPost post = new HttpPost(query);
							
							List <NameValuePair> pairs = new ArrayList <NameValuePair>();
							pairs.add(new BasicNameValuePair("string", stringtosend));
							post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
							client.execute(post);
							// Deleted only after execute returns; any exception before this keeps
							// the file for the next launch.
							file.delete();
						
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
			}
			return 0;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		
	}
	
	/**
	 * Loads a map into the Controller in the background and then shows it. A failed load shows a
	 * dialog whose only button exits; success builds the GL view, opens the menu and starts the
	 * log upload.
	 */
	public class SwitchToMapTask extends AsyncTask<String, Integer, Integer> {
		Context ctx;
		ProgressDialog dialog;
		boolean badresult = false;
		
		@Override
	    protected void onPreExecute() {
			dialog = new ProgressDialog(ctx);
		     dialog.setMessage((String) getResources().getText(R.string.preparemap));
		     dialog.setIndeterminate(true);
		     // Cancelling the progress dialog exits the app instead of leaving a half-loaded map.
		     dialog.setCancelable(true);
		     dialog.show();
		     
		     dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					myfinish();
				}
			});
	    }
		
		@Override
	    protected void onPostExecute(Integer result) {
			Log.d("ASYNC", "SwitchToMapTask onpostexec");
			// badresult is set in doInBackground before it returns.
			if (badresult) {
				makedialog("switch to map fail");
			} else {
				long time = System.currentTimeMillis();
				// initall needs the map data loaded by Controller.SwitchToMap, so it runs only
				// here.
				initall();
				setmode(MyCModes.M_MENU);
				dialog.dismiss();
				super.onPostExecute(result);
				Log.d("PERF", "initall setmode1"+(System.currentTimeMillis()-time)+" ms");
				// The log upload, and after it the update check, start only once a map is on
				// screen.
				sendlog(androidid, lognum);
			}
	    }
		
		@Override
		protected Integer doInBackground(String... params) {
			Log.d("ASYNC", "SwitchToMapTask doinback");
			writelog("specific|android|control.SwitchToMap|"+MAINDIR+MAPSDIR+params[0]);
			// SwitchToMap reads the map from MAINDIR+MAPSDIR+name and returns false on failure.
			badresult = !control.SwitchToMap(MAINDIR, MAPSDIR, params[0]);
			if (badresult) return 0;
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Marker size: 40 on high-density screens and 20 on any other density, lower or
			// higher.
			control.mapdata.magicsize = 40;
			// для экранов, отличных от hdpi (240 dpi), размер меньше
			if (metrics.densityDpi != DisplayMetrics.DENSITY_HIGH) {
				control.mapdata.magicsize = 20;
				Log.d("MY", "goto 20 size");
			}
			
			// RGBA clear colour for the map: mid grey, fully opaque.
			control.gldata.data.backgroundcolor[0] = 0.5f;
			control.gldata.data.backgroundcolor[1] = 0.5f;
			control.gldata.data.backgroundcolor[2] = 0.5f;
			control.gldata.data.backgroundcolor[3] = 1.0f;
			
			// Views may only be changed on the UI thread, so the floor controls and label are
			// updated through runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					if (control.mapdata.floors.length==1) {
						floorpanel.setVisibility(View.GONE);
					}
					TextView tv = (TextView) findViewById(R.id.tv_map_bot);
					tv.setText( control.mapdata.floors[0].floor_name);
				}
			});
			
			writelog("maploaded|"+params[0]);
			Log.d("VIEW", control.gldata.data.vertextodrawTR.position()+" ");
			Log.d("VIEW", control.gldata.data.colorsTR.position()+" ");
			Log.d("VIEW", control.gldata.data.linesvertex.position()+" ");
			Log.d("VIEW", control.gldata.data.linescoord.position()+" ");
			return 0;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
	}
		
	/**
	 * Asks whether to download the new map and starts DownloadMapTask on Yes; No does nothing, and
	 * the next launch asks again.
	 */
	public void downloadzip(final String zipname, final String mapname) {
		
		Log.d("MY", zipname+"  "+mapname);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
					DownloadMapTask myasynctask = new DownloadMapTask();
					// The activity is the context for the dialog shown after the download.
					myasynctask.ctx=RWEActivity.this;
					myasynctask.execute(new String[] {zipname, mapname} );
		        	
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( (String) getResources().getText(R.string.newmapawailible)).setPositiveButton( (String) getResources().getText(R.string.download), dialogClickListener)
		    .setNegativeButton( (String) getResources().getText(R.string.nodownload), dialogClickListener).show();
		
	}

	/**
	 * Resets the history to its root entry, so no screen of the old map can be restored by Back.
	 */
	public void clearNavHistory () {
		screenholder.cleartoroot();
	}
	/**
	 * The only menu item handled, exit, closes the app; every item reports as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        
	        case R.id.exit:
	        	myfinish();
	            break;
	        default:
	            break;
	    }
	    return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu );
		return true;
	}
	
	/**
	 * Starts initialization; maincnt must already be set, which onCreate does first.
	 */
	public void doInitAtAsyncTask () {
		
		InitAsyncTask myasynctask = new InitAsyncTask();
		myasynctask.ctx=maincnt;
		myasynctask.execute(new String[] {} );
		
	}
	
	 /**
	  * Opens the system chooser with a message about a company: the subject is the app name plus
	  * the company, the text a link made of the site address, the local map timestamp, "/html/"
	  * and the page name.
	  */
	 private void  sendMail (String fname, String companyName) {

		 Intent i = new Intent(Intent.ACTION_SEND);
		 // The MIME type is given as "plain/html", which decides which apps the chooser lists.
		 i.setType("plain/html");
		 i.putExtra(android.content.Intent.EXTRA_SUBJECT, ((String) getResources().getText(R.string.app_name) ) +": "+ companyName);
		 // The link includes the unpacked map's TIMER value, so it points to the page of that map
		 // version.
		 i.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml("<a href=\""+( (String) getResources().getText(R.string.sitename) ) +this.getcurrenttimestamp( MAINMALLNAME )+"/html/"+fname +"\">"+companyName+"</a>"));
		 startActivity(Intent.createChooser(i, "Select email application."));
		
	  }
	
	/**
	 * обертка над методами мультитача MotionEvent (SDK 5 и выше)
	 */
	public static class WrapNew {
		/**
		 * onMyTouch calls these only after checking hasMultiTouch; the class keeps the multi-touch
		 * MotionEvent calls in one place.
		 */
		public static int getPointerCount(MotionEvent event) {
			return event.getPointerCount();
		}
		
		public static double getP(MotionEvent event, int i) {
			return event.getPointerId(i);
		}
		
		/**
		 * i is a pointer index, from 0 to getPointerCount()-1, not a pointer id.
		 */
		public static double getX(MotionEvent event, int i) {
			return event.getX(i);
		}
		
		public static double getY(MotionEvent event, int i) {
			return event.getY(i);
		}
		
		public static int getACTION_MASK() {
			return MotionEvent.ACTION_MASK;
		}
		
		public static int getACTION_POINTER_DOWN() {
			return MotionEvent.ACTION_POINTER_DOWN;
		}
		
		public static int getACTION_POINTER_UP() {
			return MotionEvent.ACTION_POINTER_UP;
		}
		
		public static int getACTION_POINTER_ID_SHIFT() {
			return MotionEvent.ACTION_POINTER_ID_SHIFT;
		}
	}

}
