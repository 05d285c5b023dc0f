/*
 * Drives a USB mass-storage browser. onResume calls openDrive, which asks for permission or goes
 * straight to mount; mount opens a SCSI block device, picks a partition's file system and seeds
 * the folders stack with its root. showFolder lists the top of that stack into entries, which one
 * adapter shares between the list and grid views, and a tap either pushes a folder or opens a
 * file. Opening a file first starts a localhost server over the current folder's files, then hands
 * names to the photo viewer, the bound music service or another app. Playback state comes back
 * through local broadcasts and a one-second progress loop.
 */
package com.caldeto.usbotg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.disk.device.ScsiBlockDevice;
import app.disk.volume.FileSystem;
import app.disk.volume.FsEntry;
import app.disk.volume.PartitionEntry;
import app.disk.volume.PartitionTable;
import app.disk.volume.PartitionView;
import app.server.ConnectionAcceptor;
import app.storage.StorageUtils;
import com.caldeto.showimage.PhotoViewerActivity;
import com.caldeto.showimage.SquareImageView;
import com.caldeto.showimage.ThumbnailDownloader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The USB device screen: finds the mass-storage drive, reads its partitions and file system, and
 * browses its folders as a list or a grid. Its media is served over HTTP on localhost:55756 to
 * the music service, the photo viewer and other apps.
 */
public class UsbStorageFragment extends Fragment {
	/**
	 * Action of the broadcast the permission dialog sends back; the PendingIntent built in
	 * openDrive uses it and permissionReceiver listens for it.
	 */
	private static final String ACTION_USB_PERMISSION = "com.caldeto.usbotg.USB_PERMISSION";
	/**
	 * Fixed port the local server binds on; url() builds its links with the same constant, so the
	 * two always agree.
	 */
	private static final int PORT = 55756;

	private View rootView;
	private ListView listView;
	private GridView gridView;
	private TextView pathText;
	private TextView emptyText;
	private int viewMode = 0;	// 0 list view, 1 grid view
	/**
	 * Reread from preferences on each resume; thumbnails load only when this is true and the grid
	 * is shown.
	 */
	private boolean showThumbnails = true;

	private UsbDeviceConnection connection;
	/**
	 * Set once permissionReceiver is registered, which is how onDestroy knows whether to
	 * unregister it.
	 */
	private boolean permissionAsked = false;
	// the open folders from the root down to the current one
	private final ArrayList<FsEntry> folders = new ArrayList<>();
	/**
	 * Children of the current folder in display order. The adapter, the click listener, openFile
	 * and playMusic all index or scan this same list, so positions in the views match it.
	 */
	private final ArrayList<FsEntry> entries = new ArrayList<>();
	private ThumbnailDownloader<SquareImageView> thumbnailLoader;
	/**
	 * Cleared whenever a folder is shown, so it only holds images of the folder in view.
	 */
	private final Map<FsEntry, Bitmap> thumbnailCache = Collections.synchronizedMap(new HashMap<FsEntry, Bitmap>());
	/**
	 * "1" makes a tap on a file show the play/open-with menu; any other value opens it directly.
	 */
	private String listClickAction = "0";

	private ConnectionAcceptor server;
	/**
	 * Folder whose files the running server exposes; startServer restarts the server only when the
	 * current folder is a different object.
	 */
	private FsEntry servedFolder;
	private MusicPlayServiceUSB musicService;
	private ServiceConnection serviceConnection;
	private ImageButton playPauseButton;
	private ImageButton shuffleButton;
	private ImageButton repeatButton;
	private SeekBar progressSeekBar;
	private final Handler uiHandler = new Handler();
	/**
	 * Reschedules itself every second while musicService is set, updating the seek bar and both
	 * time labels; it stops on its own once musicService is null.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (musicService != null) {
				progressSeekBar.setMax(musicService.getDuration());
				progressSeekBar.setProgress(musicService.getCurrentPosition());
				((TextView) rootView.findViewById(R.id.curPosOfSongTextView)).setText(StorageUtils.formatDuration(musicService.getCurrentPosition()));
				((TextView) rootView.findViewById(R.id.totalDurationOfSongTextView)).setText(StorageUtils.formatDuration(musicService.getDuration()));
				uiHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Handles the music service's local broadcasts, each identified by its action string.
	 */
	private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action string doubles as the extra's key for the file name.
			if ("UPDATE AUDIO FILE NAME_USB".equals(action)) {
				((TextView) rootView.findViewById(R.id.playingFileNameLocal)).setText(intent.getStringExtra(action));
			} else if ("START_PROGRESSBAR_TIMER_USB".equals(action)) {
				// Removing first keeps a single updater loop running even if the start broadcast
				// arrives twice.
				uiHandler.removeCallbacks(progressUpdater);
				uiHandler.post(progressUpdater);
			} else if ("STOP_PROGRESSBAR_TIMER_USB".equals(action)) {
				uiHandler.removeCallbacks(progressUpdater);
			} else if ("UPDATE_PLAYNPAUSE_IMAGE_USB".equals(action)) {
				playPauseButton.setImageResource(musicService != null && musicService.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
			} else if ("STOP_MUSIC_PLAYER_USB".equals(action)) {
				Toast.makeText(getActivity(), R.string.str_error_occurred, Toast.LENGTH_SHORT).show();
				stopMusic();
			} else if ("EXIT_FROM_NOTIFICATION_USB".equals(action)) {
				stopMusic();
			}
		}
	};

	/**
	 * Receives the answer to the request made in openDrive. A grant mounts the device carried in
	 * the intent; a refusal or a missing device shows a message in the empty view.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
				mount(device);
			} else {
				showMessage(getString(R.string.str_usb_permission_denied));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_localstorage, container, false);
		pathText = (TextView) rootView.findViewById(R.id.currentPathForLocal);
		emptyText = (TextView) rootView.findViewById(R.id.textviewEmptyLocal);
		listView = (ListView) rootView.findViewById(R.id.listview_layoutLocal);
		gridView = (GridView) rootView.findViewById(R.id.gridview_layoutLocal);
		// The shared layout's loading spinner and music bar start hidden; playMusic shows the bar
		// when needed.
		rootView.findViewById(R.id.loadingFilesProgressLocal).setVisibility(View.GONE);
		rootView.findViewById(R.id.musicLayoutLocal).setVisibility(View.GONE);
		listView.setEmptyView(emptyText);
		gridView.setNumColumns(4);
		gridView.setVisibility(View.GONE);

		// One listener serves both views, since both show the same entries list.
		AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FsEntry entry = entries.get(position);
				if (entry.isDirectory()) {
					// Entering a folder pushes it onto the stack; showFolder always lists the last
					// element.
					folders.add(entry);
					showFolder();
				} else if ("1".equals(listClickAction)) {
					showSelectionMenu(entry);
				} else {
					openFile(entry);
				}
			}
		};
		listView.setOnItemClickListener(click);
		gridView.setOnItemClickListener(click);

		setupMusicControls();
		IntentFilter filter = new IntentFilter("UPDATE AUDIO FILE NAME_USB");
		for (String action : new String[] {"START_PROGRESSBAR_TIMER_USB", "STOP_PROGRESSBAR_TIMER_USB",
				"UPDATE_PLAYNPAUSE_IMAGE_USB", "STOP_MUSIC_PLAYER_USB", "EXIT_FROM_NOTIFICATION_USB"}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(playbackReceiver, filter);

		// The root view takes focus so its key listener receives Back presses.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back stops the music, else leaves the current folder; at the drive's root the
				// activity handles it.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && musicService != null) {
					stopMusic();
					return true;
				}
				// A size above one keeps the root on the stack; at the root the key is left
				// unconsumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && folders.size() > 1) {
					folders.remove(folders.size() - 1);
					showFolder();
					return true;
				}
				return false;
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reread on every resume, so changes made while the screen was hidden apply on return.
		showThumbnails = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("secondCheckBoxPref", true);
		listClickAction = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("listClickMediaFilePref",
				getString(R.string.str_pref_list_default));
		// The ready flag stays true after a successful mount, so returning to the screen does not
		// reopen the drive; onDestroy clears it.
		if (!MyApplication.isUsbReady()) {
			openDrive();
		}
	}

	@Override
	public void onDestroy() {
		// Music and the server are stopped before the USB connection is closed, so nothing reads
		// through the connection after it closes.
		stopMusic();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(playbackReceiver);
		stopServer();
		stopThumbnailLoader();
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// hence the flag check.
		if (permissionAsked) {
			getActivity().unregisterReceiver(permissionReceiver);
		}
		if (connection != null) {
			connection.close();
		}
		MyApplication.setUsbReady(false);
		super.onDestroy();
	}

	/** Finds the first USB mass-storage drive and opens it, asking for its permission first. */
	public void openDrive() {
		// Only the first device with a mass-storage interface counts: the return inside the loop
		// ends the search whether it mounted, asked for permission, or had already asked.
		UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (massStorageInterface(device) == null) {
				continue;
			}
			if (manager.hasPermission(device)) {
				mount(device);
			} else if (!permissionAsked) {
				// asked once a visit to the screen: a refusal stands until the screen is opened again
				permissionAsked = true;
				getActivity().registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
				// FLAG_MUTABLE lets the system add the device and grant-result extras that
				// permissionReceiver reads; the explicit package keeps the broadcast within this
				// app.
				manager.requestPermission(device, PendingIntent.getBroadcast(getActivity(), 0,
						new Intent(ACTION_USB_PERMISSION).setPackage(getActivity().getPackageName()), PendingIntent.FLAG_MUTABLE));
			}
			return;
		}
		// Reached only when no attached device has a mass-storage interface.
		showMessage(getString(R.string.str_no_usb_device));
	}

	/**
	 * Retries opening the drive unless one is already mounted.
	 */
	public void handleStoragePermissionResult() {
		if (!MyApplication.isUsbReady()) {
			openDrive();
		}
	}

	/**
	 * Returns the first mass-storage interface, or null if there is none; openDrive uses null to
	 * skip a device, and mount uses the result to find its endpoints.
	 */
	private static UsbInterface massStorageInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
				return usbInterface;
			}
		}
		return null;
	}

	/** Reads the partition table (MBR, else GPT) and mounts the first partition it can read. */
	private void mount(UsbDevice device) {
		UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		UsbInterface usbInterface = massStorageInterface(device);
		UsbEndpoint in = null;
		UsbEndpoint out = null;
		// Among bulk endpoints, the last IN and the last OUT found are kept; if either is missing
		// it stays null and is passed on unchecked.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
				else out = endpoint;
			}
		}
		FileSystem fileSystem = null;
		try {
			// Any exception from here on, including a failed open or read, ends with fileSystem
			// null and the unknown-file-system message.
			connection = manager.openDevice(device);
			// force = true detaches any kernel driver bound to the interface so this app can claim
			// it.
			connection.claimInterface(usbInterface, true);
			ScsiBlockDevice blockDevice = new ScsiBlockDevice(connection, in, out);

			ByteBuffer mbr = ByteBuffer.allocate(512);
			blockDevice.read(0, mbr);
			// Sector 0 is parsed as an MBR first; when the result marks the disk as GPT, the table
			// is parsed again from the GPT through the block device.
			PartitionTable table = PartitionTable.parseMbr(mbr);
			if (table != null && table.gpt) {
				table = PartitionTable.parseGpt(blockDevice);
			}
			if (table != null) {
				// Partitions are tried in table order. The first one whose file system has a root
				// is used, and an error on one partition just moves on to the next.
				for (PartitionEntry entry : table.getPartitions()) {
					try {
						PartitionView partition = PartitionView.open(entry, blockDevice);
						// A file system with a null root, such as an NtfsFileSystem whose boot
						// sector failed its check, is passed over.
						if (partition != null && partition.getFileSystem() != null && partition.getFileSystem().getRoot() != null) {
							fileSystem = partition.getFileSystem();
							break;
						}
					} catch (Exception e) {
						// a partition that cannot be read is passed over
					}
				}
			}
		} catch (Exception e) {
			fileSystem = null;
		}
		if (fileSystem == null) {
			showMessage(getString(R.string.str_unknown_file_system));
			return;
		}
		// The stack is reset so that a remount starts at the new root.
		MyApplication.setUsbReady(true);
		folders.clear();
		folders.add(fileSystem.getRoot());
		showFolder();
	}

	/**
	 * Emptying the list makes the active view show its empty view, which now carries this message.
	 */
	private void showMessage(String message) {
		emptyText.setText(message);
		entries.clear();
		showEntries();
	}

	/** Lists the current folder: folders first, then files, each by name. */
	private void showFolder() {
		// The stack is never empty here: mount seeds it with the root, and Back never pops below
		// one.
		FsEntry folder = folders.get(folders.size() - 1);
		entries.clear();
		try {
			// A failure while loading the children leaves entries cleared and shows the error
			// message instead.
			folder.listChildren();
			entries.addAll(folder.getSubdirectories());
			entries.addAll(folder.getFiles());
		} catch (Exception e) {
			showMessage(getString(R.string.str_error_occurred));
			return;
		}
		// Example: folders "b" and "A" plus file "a.txt" sort as A, b, a.txt, directories first
		// and then by case-insensitive name.
		Collections.sort(entries, new Comparator<FsEntry>() {
			@Override
			public int compare(FsEntry a, FsEntry b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// Index 0 is the root and is skipped: root, Music, Live gives /Music/Live/.
		StringBuilder path = new StringBuilder(PATH_SEPARATOR);
		for (int i = 1; i < folders.size(); i++) {
			path.append(folders.get(i).getName()).append(PATH_SEPARATOR);
		}
		pathText.setText(path.toString());
		// Restores the empty-folder text, which showMessage may have replaced with an error.
		emptyText.setText(R.string.str_empty_folder);
		// Cached thumbnails belong to the previous folder's entries, so they are dropped.
		thumbnailCache.clear();
		showEntries();
	}

	private static final String PATH_SEPARATOR = "/";

	private void showEntries() {
		// The loader is rebuilt on every display, so requests queued for old views are dropped; it
		// runs only for the grid with thumbnails enabled.
		stopThumbnailLoader();
		if (viewMode == 1 && showThumbnails) {
			startThumbnailLoader();
		}
		// Both views get the same new adapter over entries; only the visible one is drawn.
		EntryAdapter adapter = new EntryAdapter(getActivity(), entries);
		listView.setAdapter(adapter);
		gridView.setAdapter(adapter);
	}

	public void switchToList() {
		switchView(0, listView, gridView);
	}

	public void switchToGrid() {
		switchView(1, gridView, listView);
	}

	/**
	 * The shared emptyText is detached from the hidden view so that only the shown view controls
	 * it.
	 */
	private void switchView(int mode, android.widget.AbsListView shown, android.widget.AbsListView hidden) {
		viewMode = mode;
		hidden.setEmptyView(null);
		hidden.setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
		shown.setEmptyView(emptyText);
		showEntries();
	}

	private void startThumbnailLoader() {
		thumbnailLoader = new ThumbnailDownloader<>(new Handler(), true);
		thumbnailLoader.setBitmapListener(new ThumbnailDownloader.BitmapListener<SquareImageView>() {
			@Override
			public void onBitmapDownloaded(SquareImageView imageView, Bitmap thumbnail, FsEntry entry) {
				// isAdded ignores results that arrive after the fragment has left its activity;
				// the cached bitmap lets a later getView for the same entry show it without
				// queueing again.
				if (isAdded() && thumbnail != null) {
					thumbnailCache.put(entry, thumbnail);
					imageView.setImageBitmap(thumbnail);
				}
			}
		});
		thumbnailLoader.start();
		thumbnailLoader.createRequestHandler();
	}

	private void stopThumbnailLoader() {
		if (thumbnailLoader != null) {
			// Pending requests are cleared before quitting, and the field is nulled so getView
			// stops queueing.
			thumbnailLoader.clearQueue();
			thumbnailLoader.quit();
			thumbnailLoader = null;
		}
	}

	/** Serves the current folder's files on localhost, each under its name. */
	private boolean startServer() {
		// A server already serving this same folder object is reused rather than restarted.
		FsEntry folder = folders.get(folders.size() - 1);
		if (server != null && servedFolder == folder) {
			return true;
		}
		stopServer();
		servedFolder = folder;
		try {
			ServerSocket socket = new ServerSocket();
			// Reuse lets the fixed port be bound again right after the previous socket closed.
			socket.setReuseAddress(true);
			// Binding to the loopback address keeps the server reachable only from this device.
			socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("localhost"), PORT));
			server = new ConnectionAcceptor(socket, null, 1024, folder.getFiles(), true);
			server.start();
			return true;
		} catch (IOException e) {
			// A failure to bind or start shows a toast and returns false, so callers open nothing.
			Toast.makeText(getActivity(), R.string.str_error_occurred, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private void stopServer() {
		if (server != null) {
			server.shutdown();
			server = null;
		}
	}

	/**
	 * Form-style encoding turns spaces into '+', so "My Song.mp3" becomes "My+Song.mp3"; UTF-8 is
	 * always supported on the platform, so the fallback to the raw name is not reached in
	 * practice.
	 */
	private static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (IOException e) {
			return name;
		}
	}

	/**
	 * The link is the fixed port followed by the encoded name as the path.
	 */
	private static String url(String name) {
		return "http://localhost:" + PORT + "/" + encode(name);
	}

	/** Audio plays in the music service, images open in the photo viewer, the rest in another app. */
	private void openFile(FsEntry entry) {
		// The server has to be serving this folder before any handler is given a file name from
		// it.
		if (!startServer()) {
			return;
		}
		String name = entry.getName();
		if (StorageUtils.hasAudioExtension(name)) {
			playMusic(entry);
		} else if (StorageUtils.hasImageExtension(name)) {
			// The viewer gets every image name in the folder in display order, plus the tapped
			// image's position in that list.
			ArrayList<String> names = new ArrayList<>();
			for (FsEntry e : entries) {
				if (!e.isDirectory() && StorageUtils.hasImageExtension(e.getName())) names.add(e.getName());
			}
			Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
			intent.putExtra("strIsUsbDevice", 1);
			intent.putStringArrayListExtra("strAllPhotoFileNamesArray", names);
			intent.putExtra("strSelectedPhotoPosition", names.indexOf(name));
			startActivity(intent);
		} else {
			openWith(entry);
		}
	}

	private void openWith(FsEntry entry) {
		if (!startServer()) {
			return;
		}
		// Uri.encode keeps spaces or '#' in a name from cutting the extension lookup short, and
		// lowercasing matches the case-sensitive MIME table: "Clip.MP4" gives "mp4". An unknown
		// extension falls back to the wildcard type.
		String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.encode(entry.getName())).toLowerCase();
		String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url(entry.getName())), mime == null ? "*/*" : mime);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.str_no_app_for_running_msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shown when listClickAction is "1": item 0 plays or opens the file as a direct tap would, and
	 * item 1 hands it to another app.
	 */
	private void showSelectionMenu(final FsEntry entry) {
		new android.app.AlertDialog.Builder(getActivity())
				.setTitle(entry.getName())
				.setItems(new String[] {getString(R.string.str_play), getString(R.string.str_open_with)},
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								if (which == 0) openFile(entry);
								else openWith(entry);
							}
						})
				.show();
	}

	/** Binds and starts MusicPlayServiceUSB on the folder's audio files, from the tapped one. */
	private void playMusic(FsEntry entry) {
		// Example: entries cover.jpg, a.mp3 and b.mp3 with b.mp3 tapped give a playlist of the two
		// encoded names and index 1.
		final ArrayList<String> playlist = new ArrayList<>();
		int index = 0;
		for (FsEntry e : entries) {
			if (!e.isDirectory() && StorageUtils.hasAudioExtension(e.getName())) {
				// The identity test matches the exact tapped entry, and since the index is taken
				// before adding, it equals that song's position.
				if (e == entry) index = playlist.size();
				playlist.add(encode(e.getName()));
			}
		}
		// An already bound service just gets the new playlist and song, and nothing is rebound.
		if (musicService != null) {
			musicService.setPlaylist(playlist);
			musicService.selectSong(index);
			return;
		}
		final int first = index;
		final Intent musicIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceUSB.class);
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				musicService = ((MusicPlayServiceUSB.LocalBinder) binder).getService();
				musicService.setCurrentIndex(first);
				musicService.setPlaylist(playlist);
				playPauseButton.setImageResource(R.drawable.ic_media_pause);
				// The service is started only once binding succeeds, so it keeps running apart
				// from the binding; stopMusic undoes both.
				getActivity().getApplicationContext().startService(musicIntent);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				musicService = null;
			}
		};
		getActivity().getApplicationContext().bindService(musicIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		// The music bar shows at once, before the connection arrives; the buttons ignore taps
		// until the service is bound and prepared.
		rootView.findViewById(R.id.musicLayoutLocal).setVisibility(View.VISIBLE);
	}

	/**
	 * Can be called repeatedly: with no connection it only cancels the updater and hides the bar.
	 */
	public void stopMusic() {
		uiHandler.removeCallbacks(progressUpdater);
		// Releases the player, then unbinds and stops the service; nulling serviceConnection keeps
		// a second call from unbinding twice, which would throw.
		if (serviceConnection != null) {
			if (musicService != null) {
				musicService.releasePlayer();
			}
			Context context = getActivity().getApplicationContext();
			context.unbindService(serviceConnection);
			context.stopService(new Intent(context, MusicPlayServiceUSB.class));
			serviceConnection = null;
		}
		musicService = null;
		rootView.findViewById(R.id.musicLayoutLocal).setVisibility(View.GONE);
	}

	private void setupMusicControls() {
		playPauseButton = (ImageButton) rootView.findViewById(R.id.btn_playnpauseLocal);
		shuffleButton = (ImageButton) rootView.findViewById(R.id.btn_shuffleLocal);
		repeatButton = (ImageButton) rootView.findViewById(R.id.btn_repeatLocal);
		progressSeekBar = (SeekBar) rootView.findViewById(R.id.playMusicProgressBarLocal);
		playPauseButton.setImageResource(R.drawable.ic_media_pause);
		shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
		View.OnClickListener controls = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until a bound service reports that it is prepared.
				MusicPlayServiceUSB service = musicService;
				if (service == null || !service.isPrepared()) {
					return;
				}
				int id = v.getId();
				if (id == R.id.btn_playnpauseLocal) {
					// The icon shows the state after the toggle, so music that is playing now gets
					// the play icon.
					playPauseButton.setImageResource(service.isPlaying() ? R.drawable.ic_media_play : R.drawable.ic_media_pause);
					service.togglePlayPause();
				} else if (id == R.id.btn_prevLocal) {
					service.playPrevious();
				} else if (id == R.id.btn_nextLocal) {
					service.playNext();
				} else if (id == R.id.btn_forwardLocal) {
					// ten seconds on, unless that passes the end
					if (service.getCurrentPosition() + 10000 < service.getDuration()) service.seekTo(service.getCurrentPosition() + 10000);
				} else if (id == R.id.btn_replayLocal) {
					// Example: at 25 s replay seeks to 15 s; at 8 s it does nothing, because 8000
					// - 10000 is not above 0.
					if (service.getCurrentPosition() - 10000 > 0) service.seekTo(service.getCurrentPosition() - 10000);
				} else if (id == R.id.btn_shuffleLocal) {
					// Shuffle and repeat-one exclude each other: toggling either clears the other
					// and resets its icon.
					service.isShuffle = !service.isShuffle;
					service.isRepeatOne = false;
					shuffleButton.setImageResource(service.isShuffle ? R.drawable.ic_media_shuffle_on : R.drawable.ic_media_shuffle);
					repeatButton.setImageResource(R.drawable.ic_media_repeat);
				} else if (id == R.id.btn_repeatLocal) {
					service.isRepeatOne = !service.isRepeatOne;
					service.isShuffle = false;
					repeatButton.setImageResource(service.isRepeatOne ? R.drawable.ic_media_repeat_on : R.drawable.ic_media_repeat);
					shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
				}
			}
		};
		for (int id : new int[] {R.id.btn_playnpauseLocal, R.id.btn_prevLocal, R.id.btn_nextLocal, R.id.btn_forwardLocal,
				R.id.btn_replayLocal, R.id.btn_shuffleLocal, R.id.btn_repeatLocal}) {
			rootView.findViewById(id).setOnClickListener(controls);
		}
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser skips the changes made by the progress updater, so only the user's
				// drags seek.
				if (fromUser && musicService != null) {
					musicService.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Rows are built from scratch and convertView is ignored, because list rows use different
	 * layouts for folders and files and the grid uses another.
	 */
	private class EntryAdapter extends ArrayAdapter<FsEntry> {
		EntryAdapter(Context context, ArrayList<FsEntry> items) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FsEntry entry = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(getContext());
			SquareImageView icon;
			TextView name;
			if (viewMode == 1) {
				convertView = inflater.inflate(R.layout.grid_entry, parent, false);
				icon = (SquareImageView) convertView.findViewById(R.id.grid_icon);
				name = (TextView) convertView.findViewById(R.id.grid_name);
			} else {
				// The size is shown only for files; folder rows use a layout without it.
				convertView = inflater.inflate(entry.isDirectory() ? R.layout.list_entry_for_folder : R.layout.list_entry, parent, false);
				icon = (SquareImageView) convertView.findViewById(R.id.imageView);
				name = (TextView) convertView.findViewById(R.id.name_entry);
				if (!entry.isDirectory()) {
					((TextView) convertView.findViewById(R.id.size_entry)).setText(StorageUtils.formatFileSize(entry.getLength()));
				}
			}
			name.setText(entry.getName());
			boolean grid = viewMode == 1;
			if (entry.isDirectory()) {
				icon.setImageResource(grid ? R.drawable.ic_folder_for_grid : R.drawable.ic_folder);
			} else if (StorageUtils.hasVideoExtension(entry.getName())) {
				icon.setImageResource(grid ? R.drawable.ic_video_for_grid : R.drawable.ic_video);
			} else if (StorageUtils.hasAudioExtension(entry.getName())) {
				icon.setImageResource(grid ? R.drawable.ic_audio_for_grid : R.drawable.ic_audio);
			} else if (StorageUtils.hasImageExtension(entry.getName())) {
				// An image shows its cached thumbnail if one is loaded; otherwise it shows a
				// placeholder and queues a request, which happens only while a loader exists, that
				// is, in the grid with thumbnails on.
				Bitmap thumbnail = thumbnailCache.get(entry);
				if (thumbnail != null) {
					icon.setImageBitmap(thumbnail);
				} else {
					icon.setImageResource(grid ? R.drawable.ic_photo_for_grid : R.drawable.ic_photo);
					if (thumbnailLoader != null) {
						thumbnailLoader.queueBitmap(icon, entry);
					}
				}
			} else {
				icon.setImageResource(grid ? R.drawable.ic_file_for_grid : R.drawable.ic_file);
			}
			return convertView;
		}
	}
}
