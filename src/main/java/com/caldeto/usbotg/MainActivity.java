/*
 * Hosts the main screen: a toolbar, a navigation drawer and one fragment container that shows the
 * local storage, USB device or SD card browser. The current screen is an integer display mode kept
 * through MyApplication (0 local, 1 USB, 2 SD card, 3 titled only). Startup preferences, drawer
 * picks and permission results each set that mode, build a new fragment and then refresh the title
 * and free-space subtitle. On API 23 and later the storage screens need write access, so a pick
 * made without it is remembered in a pending flag and finished when the permission result arrives.
 * Toolbar actions for list view, grid view and new folder go to the fragment field that matches
 * the current mode.
 */
package com.caldeto.usbotg;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import app.storage.StorageUtils;
import app.storage.StorageVolumes;
import com.caldeto.localstorage.LocalStorageFragment;
import com.caldeto.localstorage.LocalStorageFragment2;

/**
 * Also acts as the drawer's item listener; onCreate registers it on the navigation view.
 */
public class MainActivity extends AppCompatActivity 
		implements NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * Shared by the startup request and the local and SD card drawer picks, so the result handler
	 * tells them apart only through the pending flags.
	 */
	private static final int REQUEST_STORAGE_PERMISSIONS = 1340;
	/**
	 * Nothing in this class asks with this code; its result is only passed on to the USB screen.
	 */
	private static final int REQUEST_USB_STORAGE_PERMISSIONS = 2000;
	/**
	 * Tags give each screen's fragment a name in the fragment manager when it replaces the
	 * container contents.
	 */
	private static final String TAG_LOCALFRAGMENT = "TAG_LOCALFRAGMENT";
	private static final String TAG_USBFRAGMENT = "TAG_USBFRAGMENT";
	private static final String TAG_MICROSD_FRAGMENT = "TAG_MICROSD_FRAGMENT";

	private static final String[] WRITE_STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	// set when a storage screen is waiting for the permission request result
	private boolean pendingLocalStorage = false;
	/**
	 * The drawer sets at most one of the two flags and clears the other; startup sets only the
	 * local one.
	 */
	private boolean pendingSdCard = false;

	/**
	 * Null until onCreateOptionsMenu runs; onPrepareOptionsMenu relies on it being set by then.
	 */
	public MenuItem	 		newFolderItem 			= null;
	/**
	 * Each of these three holds the last fragment built for its screen, and the option handlers
	 * cast the one matching the display mode.
	 */
	public Fragment 	localFragment 			= null;
	public Fragment 	usbFragment 			= null;
	public Fragment 	sdCardFragment 			= null;        
    /**
     * Reset to 0 whenever a screen fragment is built, so a list request right after a screen
     * change is ignored until grid is chosen.
     */
    private int                       	viewMode = 0;	// 0 list view, 1 grid view            
	public SharedPreferences 	prefs=null;
	/**
	 * Holds the starting display mode as text, parsed in onCreate; for example "1" opens on the
	 * USB screen.
	 */
	public String			 	listPref="0";
    /**
     * Decides whether the SD card item stays in the drawer.
     */
    private boolean sdCardAvailable = false;

    private boolean hasStoragePermission() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermission(String permission) {
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        if (!StorageUtils.isAtLeastApi23()) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    //*****************************************************************************************
    public void updateTitle()
    {
    	// Returns early if no toolbar has been installed as the action bar yet.
    	if(getSupportActionBar() == null) return;
    	
    	// update title	        	       
        if( MyApplication.getDisplayMode() == 0) {
    		getSupportActionBar().setTitle(this.getString( R.string.str_local_storage));
        } else if(MyApplication.getDisplayMode() == 1) {
    		getSupportActionBar().setTitle(this.getString( R.string.str_usb_device));
        } else if(MyApplication.getDisplayMode() == 2) {
    		getSupportActionBar().setTitle(this.getString( R.string.str_sdcard));
        } else if(MyApplication.getDisplayMode() == 3) {
    		getSupportActionBar().setTitle(this.getString( R.string.str_google_drive));
        }
    }
    
    //*****************************************************************************************
    // update free space subtitle in app bar
    public void updateFreeSpaceSubtitle()
    {
    	// Stays empty in USB mode, and in SD card mode before Lollipop, so those cases fall into
    	// the success branch without setting any subtitle but still re-enable the UI.
    	String totalFreeExternalSpace="";
    	
    	if(MyApplication.getDisplayMode() == 0)
    	{
    		// get free external space
    		totalFreeExternalSpace=StorageUtils.getAvailableExternalSpace();
    	} else if( StorageUtils.isLollipopOrLater() && MyApplication.getDisplayMode() == 2)
    	{
    		totalFreeExternalSpace=StorageUtils.getAvailableDataSpace();
    	}
    	    	
    	// The storage helpers report failure with the text "error" instead of a size.
    	if(totalFreeExternalSpace.equalsIgnoreCase("error"))
    	{
    		if (MyApplication.getDisplayMode() == 0) {
				getSupportActionBar().setSubtitle("(" + this.getString(R.string.str_access_denied) + ")");
    		} else if (MyApplication.getDisplayMode() == 2) {
				getSupportActionBar().setSubtitle("(" + this.getString(R.string.str_access_denied) + ")");
    		}
    		
    		// set playback active to disable ui controls
    		MyApplication.setPlaybackActive( true);
    	} else 
    	{ 
    		if(MyApplication.getDisplayMode() == 0)
    		{
    			// For example a size string of "3.1 GB" gives the subtitle "(Free 3.1 GB)".
    			getSupportActionBar().setSubtitle("(Free " + totalFreeExternalSpace + ")");
    		} else if(MyApplication.getDisplayMode() == 2)
    		{
    			getSupportActionBar().setSubtitle("(Free " + totalFreeExternalSpace + ")");
    		}
    		
    		// enable UI
    		MyApplication.setPlaybackActive( false);    		
    	}
    }
	
    //*****************************************************************************************
    // handle drawer menu selection
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft=null;
        
        if (id == R.id.nav_localstorage) 
        {
        	// Without write access the screen is not switched yet; the pending flag makes
        	// onRequestPermissionsResult finish the switch once access is granted.
        	if (!hasStoragePermission()) {
        		pendingLocalStorage = true;
        		pendingSdCard = false;
        		ActivityCompat.requestPermissions(this, WRITE_STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSIONS);
        	} else {
        		// Picking the screen already shown builds nothing, so the current folder and view
        		// mode are kept.
        		if ( MyApplication.getDisplayMode() != 0) {
        			localFragment = new LocalStorageFragment();

        			MyApplication.setDisplayMode( 0);
        			viewMode = 0;
        			updateTitle();
        			updateFreeSpaceSubtitle();

        			ft = fm.beginTransaction();
        			ft.replace(R.id.fragmentContainer, localFragment, TAG_LOCALFRAGMENT);
        			ft.commit();
        		}
        	}
        } else if (id == R.id.nav_usbdevice) 
        {
        	pendingLocalStorage = false;
        	pendingSdCard = false;
        	// The USB screen asks for no permission here, and picking it cancels any storage
        	// screen still waiting for a permission result.
        	if ( MyApplication.getDisplayMode() != 1) {
        		usbFragment = new UsbStorageFragment();
        		MyApplication.setDisplayMode( 1);
        		viewMode = 0;
        		// Marks the USB side as not ready so the new fragment starts from a clean state,
        		// and the empty subtitle hides any free-space text left from the local screens.
        		MyApplication.setUsbReady(false);
        		updateTitle();
        		getSupportActionBar().setSubtitle("");

        		ft = fm.beginTransaction();
        		ft.replace(R.id.fragmentContainer, usbFragment, TAG_USBFRAGMENT);
        		ft.commit();
        	}
        } else if (id == R.id.nav_sdcard) {
        	if (!hasStoragePermission()) {
        		pendingSdCard = true;
        		pendingLocalStorage = false;
        		ActivityCompat.requestPermissions(this, WRITE_STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSIONS);
        	} else {
        		if ( MyApplication.getDisplayMode() != 2) {
        			sdCardFragment = new LocalStorageFragment2();
        			MyApplication.setDisplayMode( 2);
        			viewMode = 0;
        			updateTitle();
        			updateFreeSpaceSubtitle();

        			ft = fm.beginTransaction();
        			ft.replace(R.id.fragmentContainer, sdCardFragment, TAG_MICROSD_FRAGMENT);
        			ft.commit();
        		}
        	}
        }

        // The drawer closes on every pick, including one that waits for a permission result;
        // returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
                
        return true;
    }
  
	//*****************************************************************************************
	@Override
    public void onBackPressed()
    {
    	// close the navigation drawer if open, otherwise process event normally
    	DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
    	// Back first closes an open drawer and only leaves the activity when the drawer is already
    	// shut.
    	if( drawer.isDrawerOpen(Gravity.START))
    	{
    		// close the navigation drawer
    		drawer.closeDrawer(Gravity.START);
    	} else
    	{
			super.onBackPressed();
  		} 	
    } 
    
    //*****************************************************************************************
    @Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

		// An instance that is not the root of its task closes at once, before touching any shared
		// state or layout, so launching it from elsewhere does not stack a second main screen.
		if (!isTaskRoot()) {
			finish();
			return;
		}
    	
        setContentView(R.layout.activity_main);

        // Clearing the USB ready flag here is what makes the USB branch below always build a fresh
        // fragment.
        MyApplication.setUsbReady( false);
		MyApplication.setActivityVisible(false);

    	// get default preferences
    	prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

    	// The stored preference sets the starting screen; a missing value falls back to the
    	// default string resource.
    	listPref=prefs.getString("listPref", this.getString(R.string.str_pref_list_default));                       
		MyApplication.setDisplayMode( Integer.parseInt( listPref) );
    	
    	try {
			// Removable volumes are only looked up on Lollipop and later; a NoSuchFieldException
			// from that lookup counts as no SD card.
			if (StorageUtils.isLollipopOrLater()) {
    	    	sdCardAvailable = StorageVolumes.useRemovableVolume(this.getApplicationContext());
			} else {
				sdCardAvailable = false;
			}
		} catch (NoSuchFieldException e) {
			sdCardAvailable = false;
		}
        
        // enable toolbar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // Must come before updateTitle, which does nothing while there is no action bar.
        setSupportActionBar(toolbar);                                

        // update title
        updateTitle();
        
		if(sdCardAvailable)
		{
			MyApplication.setUsbConnected(true);
		}
        
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
        										drawer, 
        										toolbar, 
        										R.string.navigation_drawer_open, 
        										R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
       
        // setup navigation view
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Without an SD card the item is removed, so nav_sdcard can never reach
        // onNavigationItemSelected.
        if( sdCardAvailable == false)
		{
			Menu navMenu = navigationView.getMenu();
			navMenu.removeItem( R.id.nav_sdcard);
		}
        
        navigationView.setNavigationItemSelectedListener(this);                    
        
		if(MyApplication.getDisplayMode() == 0)
		{	
			// create new fragment
			FragmentManager fm = getSupportFragmentManager();
            localFragment = new LocalStorageFragment();                            
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragmentContainer, localFragment, TAG_LOCALFRAGMENT);
			ft.commit();
			
            // setup navigation view
          	Menu navMenu = navigationView.getMenu();  
        	
          	// check the item
        	navMenu.getItem(0).setChecked( true);	//local storage
        
			updateFreeSpaceSubtitle();
		} else if(MyApplication.getDisplayMode() == 1)
		{	
			// The ready flag was cleared at the top of onCreate, so this branch runs on every
			// creation in USB mode.
			if( MyApplication.isUsbReady() == false)
			{
				FragmentManager fm = getSupportFragmentManager();
				// check if a fragment already exists in the container
                 Fragment existingFragment = fm.findFragmentById(R.id.fragmentContainer);
                // A fragment already in the container is removed first, so that adding the new USB
                // fragment does not leave two screens stacked in it.
                if (existingFragment == null) {
					usbFragment = new UsbStorageFragment();
                } else {
                    // remove the existing fragment
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(existingFragment);
                    ft.commit();
					usbFragment = new UsbStorageFragment();
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.fragmentContainer, usbFragment, TAG_USBFRAGMENT);
                ft.commit();                
			}
			
	        // setup navigation view
	      	Menu navMenu = navigationView.getMenu();  
        	
	      	// check the item
        	navMenu.getItem(1).setChecked( true);	// usb device
        
        	getSupportActionBar().setSubtitle("");
		} 
		
		// Startup asks with the same request code. On local storage the screen is marked pending,
		// so the result handler reloads it once access is granted; otherwise it returns without
		// changing screens.
		if (StorageUtils.isAtLeastApi23() && ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The SD card flag is left as it is, so in any other mode a grant only returns from
			// the result handler.
			pendingLocalStorage = MyApplication.getDisplayMode() == 0;
			ActivityCompat.requestPermissions(this, 
					WRITE_STORAGE_PERMISSIONS, 
					REQUEST_STORAGE_PERMISSIONS);
		}
    }
   
    //*****************************************************************************************
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        // find menu items
        // note: the menu is empty until you call inflate
        newFolderItem = menu.findItem( R.id.action_new_folder);
        
        return true;
    }

	//*****************************************************************************************
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
	}
	   
    //*****************************************************************************************
    @Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        
        if (id == R.id.action_settings) {                
            // Settings open through an implicit intent with this action string.
            startActivity(new Intent("com.caldeto.usbotg.AppPreferenceActivity"));
           return true;
        } else if (id == R.id.action_list){
        	// switch from grid view to list view
        	if( this.viewMode != 0)
        	{
                this.viewMode = 0;
            	
                // Only the fragment for the current mode is told; in mode 3 only viewMode changes.
                if( MyApplication.getDisplayMode() == 0)
            	{
          			LocalStorageFragment localStorageFragment = (LocalStorageFragment) localFragment;
          			localStorageFragment.showListView();	
            	} else if( MyApplication.getDisplayMode() == 1)
            	{
          			UsbStorageFragment usbStorageFragment = (UsbStorageFragment) usbFragment;
          			usbStorageFragment.switchToList();
            	} else if( MyApplication.getDisplayMode() == 2)
            	{
					LocalStorageFragment2 localStorageFragment = (LocalStorageFragment2) sdCardFragment;
					localStorageFragment.showListView();
            	} 
        	}
           	return true;
        } else if (id == R.id.action_grid){
        	// switch from list view to grid view
        	if( this.viewMode != 1)
        	{
				this.viewMode = 1;
				
            	if( MyApplication.getDisplayMode() == 0)
            	{
          			LocalStorageFragment localStorageFragment = (LocalStorageFragment) localFragment;
          			localStorageFragment.showGridView();
            	} else if( MyApplication.getDisplayMode() == 1)
            	{
          			UsbStorageFragment usbStorageFragment = (UsbStorageFragment) usbFragment;
          			usbStorageFragment.switchToGrid();
            	} else if( MyApplication.getDisplayMode() == 2)
            	{
					LocalStorageFragment2 localStorageFragment = (LocalStorageFragment2) sdCardFragment;
					localStorageFragment.showGridView();
            	}
        	}
           	return true;
        } else if (id == R.id.action_new_folder){
       		// Local folders can be created only while the UI is enabled, and SD card folders only
       		// on Lollipop or later, matching the item's visibility in onPrepareOptionsMenu.
       		if ( (!MyApplication.isPlaybackActive() &&
					MyApplication.getDisplayMode() == 0) ) {
       			LocalStorageFragment localStorageFragment = (LocalStorageFragment) localFragment;
       			localStorageFragment.showNewFolderDialog();
       		} else if (StorageUtils.isLollipopOrLater() &&
					MyApplication.getDisplayMode() == 2) {
				LocalStorageFragment2 localStorageFragment = (LocalStorageFragment2) sdCardFragment;
				localStorageFragment.showNewFolderDialog();
       		}
           	// The action counts as handled even when neither branch applies.
           	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    //*****************************************************************************************
	@Override
	protected void onPause() 
    {
		super.onPause();
    }

    //*****************************************************************************************
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		// check what screen is active
		if( MyApplication.getDisplayMode() == 0) {
			// enable and disable as needed
			newFolderItem.setVisible(true);
		} else if(MyApplication.getDisplayMode() == 1) {
			newFolderItem.setVisible(false);
		} else if (MyApplication.getDisplayMode() == 2) {
			if (StorageUtils.isLollipopOrLater()) {
				newFolderItem.setVisible(true);
			} else {
				newFolderItem.setVisible(false);
			}
		}
		
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
												 int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
    	// Access is judged by checking the permission again rather than by reading grantResults.
    	if (requestCode == REQUEST_STORAGE_PERMISSIONS) {
			FragmentManager fm;
			FragmentTransaction ft;
			Fragment newFragment;
			String tag;
				// A denial returns at once and leaves the current screen as it is.
				if (pendingLocalStorage) {
					if (!hasStoragePermission()) {
						return;
					}

			// Every path that reaches the transaction below has set newFragment and tag; all the
			// others return before it.
			if (MyApplication.getDisplayMode() != 0) {
				localFragment = new LocalStorageFragment();
				newFragment = localFragment;

				MyApplication.setDisplayMode( 0);
				viewMode = 0;
				updateTitle();
				updateFreeSpaceSubtitle();

				tag = TAG_LOCALFRAGMENT;
					} else {
						// the local screen is already shown, without access until now
						updateFreeSpaceSubtitle();
						((LocalStorageFragment) localFragment).refreshFolder();
						return;
					}
				} else if (pendingSdCard) {
					if (!hasStoragePermission()) {
						return;
					}

					// If the SD card screen is already shown there is nothing to rebuild.
					if (MyApplication.getDisplayMode() != 2) {
						sdCardFragment = new LocalStorageFragment2();
						newFragment = sdCardFragment;

						MyApplication.setDisplayMode( 2);
						viewMode = 0;
						updateTitle();
						updateFreeSpaceSubtitle();

						tag = TAG_MICROSD_FRAGMENT;
					} else {
						return;
					}
				} else {
					// With no pending screen, as after startup outside local mode, a result
					// changes nothing.
					return;
				}

				// One replace serves both pending cases, with the fragment and tag chosen above.
				fm = getSupportFragmentManager();
				ft = fm.beginTransaction();
				ft.replace(R.id.fragmentContainer, newFragment, tag);
				ft.commit();
    	} else if (requestCode == REQUEST_USB_STORAGE_PERMISSIONS) {
			// Passed on only when access was granted and a USB fragment has been built.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
					PackageManager.PERMISSION_GRANTED && usbFragment != null) {
				((UsbStorageFragment) usbFragment).handleStoragePermissionResult();
			}
		}
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onStart() {
    	// The lifecycle overrides here only call the superclass; no state is saved or released in
    	// them.
    	super.onStart();
	}

	//*****************************************************************************************
    @Override
	protected void onStop()
    {

    	super.onStop();
    }

}
