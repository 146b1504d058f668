/*
 * Runs the player's single screen: it goes full screen, keeps the display on, builds the quick
 * list, browse list, option and PDS panels, and adds a MIDISurfaceView that draws playback. It
 * starts one MidiDriver that is shared with the surface view for the activity's lifetime. Other
 * classes change the screen by sending message codes to m_hHandler, which calls the matching show
 * method. Each show method hides every panel but one and records that panel in m_nCurrentView.
 * showDisplayView leaves that value alone, so playMIDI, the back key and the refresh message still
 * know which list started playback. Options are loaded in onCreate, and saved on pause and before
 * the back-key and Exit process kills.
 */
package com.obvirix.funanimidiplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.billthefarmer.mididriver.MidiDriver;

public class MainActivity extends Activity{
	
	QuickListViewControl m_QuickListViewControl;
	BrowseListViewControl m_BrowseListViewControl;
	StartupControl m_StartupControl;
	OptionControl m_OptionControl;
	PDSControl m_PDSControl = null;
	MIDISurfaceView m_CMainDisplayView;
	FrameLayout m_CMainFrameView;
    LinearLayout m_CLinearLayoutFile; 
	AdView m_CAdView;
	ImageView m_CImageViewButton;
	ListView m_QuickListViewFolders;
	ListView m_QuickListViewFiles;
	ListView m_BrowseListView;
	ProgressDialog m_progressMIDIScan = null;
	
	LinearLayout m_LinearLayoutOption;
	
	Handler m_hHandler;
	
	LinearLayout m_LinearLayoutQuick;
	LinearLayout m_LinearLayoutStartup;
	FrameLayout m_FrameLayoutPDS;
	/**
	 * While true, onBackPressed skips panel navigation and goes straight to the double-press exit
	 * check.
	 */
	boolean m_bIsDirectFile = false;
	int m_nCurrentView = 0; //0:Top 1:Quick 2:Browse 3:Option 4:PDS
	FrameLayout m_FrameLayoutStartup;
	
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Fully qualified because the package's own Manifest class would otherwise take the simple
	 * name Manifest and hide android.Manifest.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
    /**
     * Set by the first back press that reaches the exit check and cleared again 2000 ms later; a
     * second press while it is set kills the process.
     */
    boolean m_doubleBackToExitPressedOnce = false;

	MidiDriver m_MidiDriver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.main); 

        		
        //load class
        Utility.getInstance().setContext(this);
        Utility.getInstance().setResource(getResources());
        //load option
        Option.getInstance().loadOption();
        
        // The handler is created first because the MIDISurfaceView built below is given m_hHandler
        // and would otherwise receive null.
        setCommunicationHandler();
        setBannerImage();
        // These two calls must run before showStartup, which sets the visibility of
        // m_CImageViewButton and m_CAdView.
        setToGraphButtonOnList();
        addAds();
        
        
        // One driver serves the whole activity; it is started here, handed to the surface view,
        // and stopped only in onDestroy.
        m_MidiDriver = new MidiDriver();
        m_MidiDriver.start();
        
        
        m_CMainFrameView = (FrameLayout)this.findViewById(R.id.MainFrameLayout);
        m_CLinearLayoutFile = (LinearLayout)this.findViewById(R.id.LinearLayoutFile);
        
        
        m_CMainDisplayView = new MIDISurfaceView(this, m_hHandler, m_MidiDriver);
        m_FrameLayoutStartup = (FrameLayout)this.findViewById(R.id.layoutforstartup);
        m_LinearLayoutStartup = (LinearLayout)this.findViewById(R.id.viewStartup);
        m_LinearLayoutQuick = (LinearLayout)this.findViewById(R.id.layoutQuick);
        m_QuickListViewFolders =  (ListView)this.findViewById(R.id.listViewQuickFolders);
        m_QuickListViewFiles =  (ListView)this.findViewById(R.id.listViewQuickFiles);
        m_BrowseListView =  (ListView)this.findViewById(R.id.listViewBrowse);
        m_LinearLayoutOption = (LinearLayout)this.findViewById(R.id.viewOption);
        m_FrameLayoutPDS = (FrameLayout)this.findViewById(R.id.viewPDS);

        m_StartupControl = new StartupControl(this); 
        m_OptionControl = new OptionControl(this); 
        m_PDSControl = new PDSControl(this);


        // The surface view sits in the main frame but stays hidden until showDisplayView is
        // called.
        m_CMainFrameView.addView(m_CMainDisplayView);
        
        m_QuickListViewFolders.setFastScrollEnabled(true);
        m_QuickListViewFiles.setFastScrollEnabled(true);
        // One control listens to clicks from both quick lists.
        m_QuickListViewControl = new QuickListViewControl(m_QuickListViewFolders, m_QuickListViewFiles);
        m_QuickListViewFolders.setOnItemClickListener(m_QuickListViewControl);
        m_QuickListViewFiles.setOnItemClickListener(m_QuickListViewControl);
   
        m_BrowseListView.setFastScrollEnabled(true);
        m_BrowseListViewControl = new BrowseListViewControl(m_BrowseListView);
        m_BrowseListView.setOnItemClickListener(m_BrowseListViewControl);
        
        //first startup
        showStartup();

        // Asked after the startup panel is shown; a grant leads to the restart dialog in
        // onRequestPermissionsResult.
        verifyStoragePermissions(this);
    }
	
	private void setCommunicationHandler()
	{
        // Message codes: 0 startup, 1 quick list, 2 browse list from its start folder, 3 options,
        // 4 PDS, 8 refresh the current list, 10 show the playback view, 20 play the selected file;
        // any other code is ignored.
        m_hHandler = new Handler() {
        	@Override 
        	public void handleMessage(Message msg)
        	{
        		switch(msg.what)
        		{
                case 0:  
                	showStartup();
                    break; 
        		case 1:
        			showQuickListView();
        			break;
        		case 2:
        			showBrowseList(true);
        			break;
        		case 3:
        			showOption();
        			break;
        		case 4:
        			showPDS();
        			break;
        		case 8:
        			//refresh
        			if(m_nCurrentView == 1) showQuickListView();
        			else 
        			{
        				// Any view other than the quick list reloads the browse list here; an arg1
        				// of 1 restarts it from the start folder, and any other value keeps the
        				// current folder.
        				if(msg.arg1 == 1)
        					showBrowseList(true);
        				else
        					showBrowseList(false);
        			}
        			break;
        		case 10:
        			showDisplayView();
        			break;
        		case 20:
        			playMIDI();
        			break;
        		}
        	}
        };  
	}
	
	private void setBannerImage()
	{
        Bitmap bmBannerBack = Utility.getInstance().loadImage("bannerback.jpg");
        ImageView bannerBackView  = (ImageView)this.findViewById(R.id.ImageViewBannerBack);
        bannerBackView.setImageBitmap(bmBannerBack);
        bannerBackView.bringToFront();
	}
	
	private void setToGraphButtonOnList()
	{
        Bitmap bmButton = Utility.getInstance().loadImage("tograph.png");
        m_CImageViewButton = (ImageView)this.findViewById(R.id.ImageViewButton);
        m_CImageViewButton.setImageBitmap(bmButton);
        m_CImageViewButton.bringToFront();
	}
	private void addAds()
	{
        m_CAdView =  new AdView(this);
        m_CAdView.setAdSize(AdSize.BANNER);
        m_CAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // The banner sits at the top centre of its own frame, outside the panels that the show
        // methods switch.
        FrameLayout FrameLayoutForBanner  = (FrameLayout)this.findViewById(R.id.layoutforbanner);
        FrameLayoutForBanner.addView(m_CAdView);

        AdRequest adRequest = new AdRequest.Builder().build();
		m_CAdView.loadAd(adRequest);

		m_CAdView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        m_CAdView.setVisibility(View.VISIBLE);
        m_CAdView.bringToFront();
	}
	
    /**
     * Each show method follows the same pattern: it hides the playback view and shows only its own
     * panel. It then brings the ad, the file layout and the panel to the front in that order, so
     * the panel ends on top. The graph button is shown only on the quick and browse lists, the two
     * views that onTouchEvent reacts to.
     */
    public void showStartup()
    {
    	 m_CMainDisplayView.setVisibility(View.INVISIBLE);
    	 m_CLinearLayoutFile.setVisibility(View.VISIBLE);
    	 m_LinearLayoutStartup.setVisibility(View.VISIBLE);
    	 m_LinearLayoutQuick.setVisibility(View.INVISIBLE);
    	 m_BrowseListView.setVisibility(View.INVISIBLE);
    	 m_LinearLayoutOption.setVisibility(View.INVISIBLE);
    	 m_FrameLayoutPDS.setVisibility(View.INVISIBLE);
    	 m_CImageViewButton.setVisibility(View.INVISIBLE);
    	 m_CAdView.setVisibility(View.VISIBLE);
    	 //bring to front
    	 m_CAdView.bringToFront();
    	 m_CLinearLayoutFile.bringToFront();
    	 m_LinearLayoutStartup.bringToFront(); 
    	 m_nCurrentView = 0;
    }
       
    private void showQuickListView()
    {
    	// The quick lists are rebuilt on every visit, including a refresh through message 8.
    	m_QuickListViewControl.getQuickList(this);
        m_CMainDisplayView.setVisibility(View.INVISIBLE);
        m_CLinearLayoutFile.setVisibility(View.VISIBLE);
        m_LinearLayoutStartup.setVisibility(View.INVISIBLE);
   	 	m_LinearLayoutQuick.setVisibility(View.VISIBLE);
        m_BrowseListView.setVisibility(View.INVISIBLE);
   	 	m_LinearLayoutOption.setVisibility(View.INVISIBLE);
   	 	m_FrameLayoutPDS.setVisibility(View.INVISIBLE);
   	 	m_CImageViewButton.setVisibility(View.VISIBLE);
   	    m_CAdView.setVisibility(View.VISIBLE);
   	    //bring to front
   	 	m_CAdView.bringToFront();
	   	m_CLinearLayoutFile.bringToFront();
   	 	m_LinearLayoutQuick.bringToFront(); 
   	 	
   	 	m_nCurrentView = 1;
    }
    
    private void showBrowseList(boolean p_bFromTop)
    {
    	// With p_bFromTop the browser resets to its start folder before listing; back from
    	// playback passes false, so the folder the user left is listed again.
    	if(p_bFromTop) m_BrowseListViewControl.setStartUpFolder();	
    	m_BrowseListViewControl.getFileList();
        m_CMainDisplayView.setVisibility(View.INVISIBLE);
        m_CLinearLayoutFile.setVisibility(View.VISIBLE);
        m_LinearLayoutStartup.setVisibility(View.INVISIBLE);
   	 	m_LinearLayoutQuick.setVisibility(View.INVISIBLE);
        m_BrowseListView.setVisibility(View.VISIBLE);
   	 	m_LinearLayoutOption.setVisibility(View.INVISIBLE);
   	 	m_FrameLayoutPDS.setVisibility(View.INVISIBLE);
   	 	m_CImageViewButton.setVisibility(View.VISIBLE);
   	    m_CAdView.setVisibility(View.VISIBLE);
   	    //bring to front
   	 	m_CAdView.bringToFront();
	   	m_CLinearLayoutFile.bringToFront();
	   	m_BrowseListView.bringToFront();
   	 	 
   	 	m_nCurrentView = 2;
    }
    
    private void showOption()
    {
        m_CMainDisplayView.setVisibility(View.INVISIBLE);
        m_CLinearLayoutFile.setVisibility(View.VISIBLE);
        m_LinearLayoutStartup.setVisibility(View.INVISIBLE);
   	 	m_LinearLayoutQuick.setVisibility(View.INVISIBLE);
        m_BrowseListView.setVisibility(View.INVISIBLE);
   	 	m_LinearLayoutOption.setVisibility(View.VISIBLE);
   	 	m_FrameLayoutPDS.setVisibility(View.INVISIBLE);
   	 	m_CImageViewButton.setVisibility(View.INVISIBLE);
   	    m_CAdView.setVisibility(View.VISIBLE);
   	    //bring to front
   	 	m_CAdView.bringToFront();
	   	m_CLinearLayoutFile.bringToFront();
	   	m_LinearLayoutOption.bringToFront(); 
	   	m_OptionControl.refresh();
	   	
	   	m_nCurrentView = 3;
    }
    
    private void showPDS()
    {
        m_CMainDisplayView.setVisibility(View.INVISIBLE);
        m_CLinearLayoutFile.setVisibility(View.VISIBLE);
        m_LinearLayoutStartup.setVisibility(View.INVISIBLE);
   	 	m_LinearLayoutQuick.setVisibility(View.INVISIBLE);
        m_BrowseListView.setVisibility(View.INVISIBLE);
   	 	m_LinearLayoutOption.setVisibility(View.INVISIBLE);
   	 	m_FrameLayoutPDS.setVisibility(View.VISIBLE);
   	 	m_CImageViewButton.setVisibility(View.INVISIBLE);
   	    m_CAdView.setVisibility(View.VISIBLE);
   	    //bring to front
   	 	m_CAdView.bringToFront();
	   	m_CLinearLayoutFile.bringToFront();
	   	m_FrameLayoutPDS.bringToFront();
	   	// The PDS panel is reset to its top level and its list reloaded each time it is shown.
	   	m_PDSControl.showTop();
	   	m_PDSControl.loadList();
	   	
	   	m_nCurrentView = 4;
    }
    
    private void showDisplayView()
    {
	   	// The banner is removed while playback is shown; every show method makes it visible again.
	   	m_CAdView.setVisibility(View.GONE);
        m_CMainDisplayView.setVisibility(View.VISIBLE);
        m_CMainDisplayView.bringToFront();
        // The animation set follows the type chosen on the option screen or before
        m_CMainDisplayView.setChangeAniType();
    }
    
    public void playMIDI()
    {
    	// m_nCurrentView still holds 1 or 2 here, so it selects which list's selection is played;
    	// any other value plays the browse list's selection.
    	showDisplayView();
    	if(m_nCurrentView == 1) m_CMainDisplayView.playMIDI(m_QuickListViewControl.getSelected());
    	else  m_CMainDisplayView.playMIDI(m_BrowseListViewControl.getSelected());
    }
    
    @Override 
    protected void onResume() {		
    	super.onResume();
    	m_CAdView.resume();
    	m_CMainDisplayView.resume(); 
    }
    
    @Override 
    protected void onPause() {
    	m_CAdView.pause();
    	super.onPause();
    	m_CMainDisplayView.pause();
    	
		// Saving here covers the normal lifecycle; the process-kill paths save on their own.
		Option.getInstance().saveOption();
    }
    
    @Override
    public void onDestroy() {
    	m_MidiDriver.stop();
    	m_CAdView.destroy();
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
    	// From the playback view, back returns to the quick or browse list that started it and
    	// does nothing for other views. From a panel, it goes up one folder or level where
    	// possible, else to startup. Only the startup view falls through to the exit check.
    	if(!m_bIsDirectFile)
    	{
    		if(m_CMainDisplayView.isShown())
    		{
    			if(m_nCurrentView == 1) showQuickListView();
    			else if(m_nCurrentView == 2) showBrowseList(false);
    			return;
    		}
    		else
    		{
    			if(m_nCurrentView == 1)
    			{
    				showStartup();
    				return;
    			}
    			else if(m_nCurrentView == 2)
    			{
    				// If goHigherFolder reports false, back leaves the browser for the startup
    				// panel instead.
    				if(!m_BrowseListViewControl.goHigherFolder()) showStartup();
    				return;
    			}
    			else if(m_nCurrentView == 3)
    			{
    				showStartup();
    				return;
    			}
    			else if(m_nCurrentView == 4)
    			{
    				if(!m_PDSControl.goHigher()) showStartup();
    				return;
    			}
    		}
    	}
    	
        // killProcess skips onPause and onDestroy, so the music is stopped, its temp file deleted
        // and the options saved first.
        if (m_doubleBackToExitPressedOnce)
        {
            // stop current midi
        	m_CMainDisplayView.setVisibility(View.INVISIBLE);
        	m_CMainDisplayView.stopMusicAndDeleteTempFile();
        	
        	//save option
        	Option.getInstance().saveOption();
            
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else
        {
        	m_doubleBackToExitPressedOnce = true;
        	Toast.makeText(this, "Press back one more time to exit", Toast.LENGTH_SHORT).show();
        	// The new Handler is bound to the main thread, so the flag is cleared there 2000 ms
        	// later, closing the window for a second press.
        	new Handler().postDelayed(new Runnable() {
        		@Override
        		public void run() {
        			m_doubleBackToExitPressedOnce = false;
        		}
        	}, 2000);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	if(m_CMainFrameView == null || m_CImageViewButton == null) return true;
    	
    	// The touch zone is a right-hand strip as wide as the button is tall; with a 1080-pixel
    	// frame and a 120-pixel button, any x above 960 counts.
    	int nBannerImageStartX = m_CMainFrameView.getWidth() - m_CImageViewButton.getHeight();
        int nAction = event.getAction();
        int nX = (int) event.getX();

        switch (nAction) {
	        case MotionEvent.ACTION_DOWN:  
	        	// Only a press in that zone on the quick or browse list, while music plays and the
	        	// playback view is hidden, switches back to playback; every event is consumed.
	        	if(!m_CMainDisplayView.isShown() && (m_nCurrentView == 1 || m_nCurrentView == 2))
	        	{
		        	if(m_CMainDisplayView.isPlaying() && nX > nBannerImageStartX)
		        	{
		        		Utility.getInstance().showDisplayView();
		        	}
	        	}
	            break;
        }
        return true;
    }
    
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
 		// Menu.NONE is 0, so the order values run from 0 to 4, and the ids Menu.FIRST to
 		// Menu.FIRST + 4 match the cases in onOptionsItemSelected.
 		menu.add(Menu.FIRST, Menu.FIRST, Menu.NONE, "Play").setIcon(R.drawable.menu_play);
 		menu.add(Menu.FIRST, Menu.FIRST+1, Menu.NONE + 1, "Pause").setIcon(R.drawable.menu_pause);
 		menu.add(Menu.FIRST, Menu.FIRST+2, Menu.NONE + 2, "Stop").setIcon(R.drawable.menu_stop);

 		menu.add(Menu.NONE, Menu.FIRST+3, Menu.NONE + 3, "Home").setIcon(R.drawable.menu_home); 
 		menu.add(Menu.NONE, Menu.FIRST+4, Menu.NONE + 4, "Exit").setIcon(R.drawable.menu_exit);

 		return super.onCreateOptionsMenu(menu);
 	}

 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		switch (item.getItemId()) {
 		case Menu.FIRST: // Play
 			// Each transport item uses the post variant while the playback view is shown, and the
 			// direct call otherwise.
 			if(m_CMainDisplayView.isShown()) m_CMainDisplayView.postPlay();
 			else m_CMainDisplayView.playPausedMusic();
 			break;
 		case Menu.FIRST + 1: // Pause
 			if(m_CMainDisplayView.isShown()) m_CMainDisplayView.postPause();
 			else m_CMainDisplayView.pauseMusic();
 			break;
 		case Menu.FIRST + 2: // Stop
 			if(m_CMainDisplayView.isShown()) m_CMainDisplayView.postStop();
 			else m_CMainDisplayView.stopMusic(false);
 			break;
 		case Menu.FIRST + 3: // Home
 			showStartup();
 			break;
 		case Menu.FIRST + 4: // Exit
 		{
 			// As on a double back: killProcess skips onPause and onDestroy
 			m_CMainDisplayView.stopMusicAndDeleteTempFile();
 			Option.getInstance().saveOption();
            android.os.Process.killProcess(android.os.Process.myPid());
 		}
 			break;
 		}

 		return super.onOptionsItemSelected(item);
 	}
 	
 	public void reloadUIButton()
 	{
 		m_CMainDisplayView.reloadUIButton();
 	}

 	/**
 	 * Permissions are requested only when write access is missing and no rationale is due; in
 	 * every other case nothing is asked.
 	 */
 	public static void verifyStoragePermissions(Activity activity) {
 		// Check if we have write permission
 		int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

 		if (permission != PackageManager.PERMISSION_GRANTED) {
 			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
 												android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
 				// We don't have permission so prompt the user
 				ActivityCompat.requestPermissions(
 						activity,
 						PERMISSIONS_STORAGE,
 						REQUEST_EXTERNAL_STORAGE
 				);
 			}
 		}
 	}

 	@Override
 	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
                                           int[] grantResults) {
 		switch (requestCode) {
 		// Only the first result, read access, is checked, and a denial does nothing.
 		case REQUEST_EXTERNAL_STORAGE: {
 			// If request is cancelled, the result arrays are empty.
 			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

 				// Shown only on a grant; choosing Restart relaunches the activity so the new
 				// access applies.
 				AlertDialog restartAlert = new AlertDialog.Builder(this).create();
 				restartAlert.setTitle("Restart");
 				restartAlert.setMessage("Please Restart to take effect the allow.");
 				restartAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Restart", new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dlg, int which) {
 	                    // restart application
 	                    Intent intent = getIntent();
 	                    // The intent is read before finish, the same activity is started again,
 	                    // and then the old process is killed.
 	                    finish();
 	                    startActivity(intent);
 	                    android.os.Process.killProcess(android.os.Process.myPid());
 					}
 				});
 				restartAlert.show();
 			}
 			return;
 		}
 		}
 	}
}
