/*
 * Browses one storage folder tree in a list or a grid, runs copy, move, delete, rename and
 * new-folder actions on its entries, plays audio in place and hands images to a photo viewer.
 * State is shared through static fields (the listings, currentDir, selectedFile, the copy, move
 * and delete lists, targetPath, pendingAction and the running tasks), which the nested static
 * dialogs and AsyncTasks read and write directly. Dialogs and tasks report back by posting codes
 * to the static UiHandler, which calls the matching fragment method on the main thread. Each write
 * first calls checkWritable. When no usable document tree URI is saved, it shows the SAF guide;
 * the tree picker then returns through onActivityResult with request code 1, and
 * handlePendingAction replays the action recorded in pendingAction. Listing runs in ListFilesTask,
 * and every load ends in onListLoaded, which builds a new FileListAdapter over fileList.
 */
package com.caldeto.localstorage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.DocumentPathResolver;
import app.storage.FolderSelectionDialog;
import app.storage.StorageUtils;

import com.caldeto.showimage.SquareImageView;
import com.caldeto.showimage.ThumbnailDownloader;
import com.caldeto.usbotg.MainActivity;
import com.caldeto.usbotg.MyApplication;
import com.caldeto.usbotg.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class LocalStorageFragment2 extends Fragment implements FolderSelectionDialog.FolderCallback {
	// Used on the main thread to schedule progressUpdater every 100 ms. The forward, replay and
	// seek-bar handlers remove pending callbacks before posting again, so each of them leaves a
	// single update chain.
	public Handler handler = new Handler(); // for music

	// Orders files by name ignoring case, by lowercasing both names in the default locale: "A.txt"
	// and "b.txt" compare as "a.txt" and "b.txt", so A.txt sorts first. Names equal apart from
	// case compare as 0, and Collections.sort, being stable, keeps them in listing order.
	private static class FileNameComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	}

	// Root of the inflated layout; startMusicPlayback and stopMusicPlayback look up the player
	// area and the file name view through it.
	public View rootView = null;
	// The list and the grid share one adapter field, and viewMode decides which of them is live.
	// setupListView and setupGridView give both their listeners when the view is created.
	public ListView listView = null;
	public GridView gridView = null;
	// Static so that the nested static dialogs and tasks can post to it. onCreateView creates it
	// once and afterwards only retargets it at the current fragment with setOuter.
	public static UiHandler uiHandler;
	// The listing the adapter shows: folders sorted by name, then files sorted by name.
	// FileListAdapter wraps this same list object, so clearing it or removing from it changes what
	// the adapter holds.
	public static ArrayList<File> fileList;
	// Plain files of the current listing only; ListFilesTask sorts it and appends it to fileList
	// after the folders.
	public static ArrayList<File> allFileList;
	// Browsing root, taken from MyApplication.getRemovableStoragePath() in onCreateView. The Back
	// key stops here, and ListFilesTask leaves parentPath unchanged when it lists this folder.
	public static String rootPath;
	public static File currentDir;
	// Parent of the folder listed last, used by the Back key. Comparisons with rootPath ignore
	// case, so a path that differs from rootPath only in case also counts as the root.
	public static String parentPath;
	public FileListAdapter adapter = null;
	// The entry the current dialog or action works on. Item taps, a single checked rename and the
	// context menu set it; the copy tasks, the progress dialogs, RenameDialog and
	// NoSpaceErrorDialog read it.
	public static File selectedFile;
	// Destination of a CopyTask: targetPath plus selectedFile's name. startCopyOperation creates
	// it as an empty file before the task starts.
	public static File copyTargetFile;
	// Destination document of a DocCopyTask, which startCopyOperation resolves, and creates if
	// needed, through the saved tree URI.
	public static DocumentFile docTargetFile;
	// Progress maximum in units of 100 bytes, the same unit CopyTask publishes: a 1,000,000-byte
	// file gives 10000.
	public static int copyTotalSize;
	// Same unit as copyTotalSize, read by DocCopyProgressDialog as its bar maximum.
	public static int docCopyTotalSize;
	public TextView pathTextView = null;
	// Entries for DeleteTask. The list is built from a selection, starting at the last position,
	// or as a one-item list from the context menu, or copied from moveList after the copy step of
	// a move.
	public static ArrayList<File> deleteList;
	// Sources for MultiCopyTask; for a move it is a fresh copy of moveList.
	public static ArrayList<File> copyList;
	public static ArrayList<File> moveList;
	// True while the multi-choice action mode is open. The Back key clears it first, and the copy,
	// delete and cancel paths reset it along the way.
	public static boolean isActionModeActive;
	// isCopy true means the checked selection is copied with MultiCopyTask. isCopy false with
	// isMove false means the single selectedFile is copied with CopyTask or DocCopyTask.
	// startCopy, startCopySelection, startMove, item taps and action-mode creation set these
	// flags.
	public boolean isCopy = false;
	public boolean isMove = false;
	// Destination folder path chosen in the folder picker; startCopyOperation and MultiCopyTask
	// read it.
	public static String targetPath = "";
	// Bytes free on the destination volume as last measured by startCopyOperation or
	// MultiCopyTask; NoSpaceErrorDialog prints it.
	public static long freeSpaceBytes;
	// Running tasks are held statically so that the progress dialogs' cancel buttons,
	// cancelCopyTasks, cancelMultiCopy and onDestroy can reach them.
	public static CopyTask copyTaskRef;
	public static DocCopyTask docCopyTaskRef;
	public static MultiCopyTask multiCopyTaskRef;
	public static DeleteTask deleteTaskRef;
	// File that MultiCopyTask is writing at the moment: destDir plus the source's name.
	public static File currentCopyTarget;
	// Destination File for a single copy to SDCARD; startCopyOperation resolves docTargetFile from
	// it.
	public File targetFile = null;
	// These values serve both as UiHandler message codes and as pendingAction values. Codes up to
	// 32 name user actions from the menus; the larger ones report task results or ask for UI
	// steps.
	private static final int ACTION_COPY = 1;
	private static final int ACTION_MOVE = 2;
	private static final int ACTION_DELETE = 4;
	private static final int ACTION_RENAME = 8;
	private static final int ACTION_OPEN_WITH = 16;
	// ACTION_CREATE_FOLDER has the same value as ACTION_OPEN_WITH, so the two can never be labels
	// of one switch. In this code 16 is only posted as ACTION_OPEN_WITH and only stored in
	// pendingAction as ACTION_CREATE_FOLDER.
	private static final int ACTION_CREATE_FOLDER = 16;
	private static final int ACTION_PLAY_MEDIA = 32;
	// Codes that report the end of background work or ask for a UI step; UiHandler maps each one
	// it handles to a fragment method.
	private static final int OPERATION_DELETE_FINISH = 64;
	private static final int OPERATION_MOVE_FINISH = 128;
	private static final int OPERATION_DOC_COPY_CANCELED = 256;
	private static final int OPERATION_DOC_COPY_FINISH = 512;
	private static final int OPERATION_COPY_CANCELED = 1024;
	private static final int OPERATION_COPY_FINISH = 2048;
	private static final int OPERATION_DELETE_START = 4096;
	private static final int OPERATION_LIST_LOAD_FINISH = 8192;
	private static final int OPERATION_REFRESH_LIST = 16384;
	private static final int PREPARE_COPY_MOVE = 32768;
	// SAF_LOCATION_REQUEST opens the tree picker, and SAF_GUIDE_DIALOG_POPUP shows the guide that
	// comes before it.
	private static final int SAF_LOCATION_REQUEST = 32769;
	private static final int SAF_GUIDE_DIALOG_POPUP = 32770;
	// Extra key read from the result Intent when onActivityResult gets request code 0.
	private static final String MSG_FOLDER_EXTRA = "selectedfolderintent.FOLDER";
	// storageMode says where the destination lies. STORAGE_DEVICE writes with plain files; SDCARD
	// writes through the document tree on Lollipop and later. showFolderSelect sets it, and it
	// starts as SDCARD.
	public static final int STORAGE_DEVICE = 1;
	private static final int SDCARD = 2;
	public static int storageMode = SDCARD;
	private static int viewMode = 0; // 0=ListView 1=GridView
	// Audio and image files of the current listing in name order, filled by ListFilesTask. The
	// name lists are filled on demand: audioFileNames with names for the player, imageFileNames
	// with absolute paths for the viewer.
	public static ArrayList<File> audioFiles;
	public static ArrayList<String> audioFileNames;
	public static boolean isMusicPlaying;
	// Tells ContextMenuDialog whether to show its play row; the item click handlers set it before
	// they show the menu.
	public static boolean isMediaFile = false;
	// Set when music starts, and item taps are ignored while it is true. The
	// START_PROGRESSBAR_TIMER_SDCARD broadcast, the Back key and stopMusicPlayback clear it.
	private boolean isBusy = false;
	// Position in audioFiles, and in the player's playlist, of the track to play.
	public static int audioIndex;
	public ProgressBar progressBar;
	public static ArrayList<File> imageFiles;
	public static ArrayList<String> imageFileNames;
	// Thumbnails by file. The wrapper makes each get, put and remove synchronized, since the
	// loader's callback writes entries while getView reads them. The cache is cleared whenever the
	// loader stops or the listing changes.
	public static Map<File, Bitmap> thumbnailCache = Collections.synchronizedMap(new HashMap<File, Bitmap>());
	// Read from the "thirdCheckBoxPref" preference; when false, ListFilesTask skips entries whose
	// isHidden() is true.
	public static boolean showHiddenFiles = false;
	public static SharedPreferences prefs = null;
	// True while a move is running. onCopyFinished then deletes the sources, and onDeleteFinished
	// shows the move message instead of the delete message.
	public static boolean isMoveOperation = false;
	// Name typed into NewFolderDialog. It is kept so that a folder creation deferred for the SAF
	// grant can still run in handlePendingAction.
	public static String newFolderName = "";
	// Write action waiting for a document tree grant. It is set just before checkWritable,
	// replayed by handlePendingAction after the picker returns, and then reset to 0.
	public static int pendingAction = 0;
	// A progress dialog's onCancelled sets this before it posts the finish message, so the finish
	// handler skips the completion message; the handler resets it.
	private static boolean copyCancelled = false;
	// Set from worker threads by the copy tasks; onCopyFinished and onDocCopyFinished read it,
	// show the error message and clear it.
	private static boolean copyError = false; // a copy stopped on a read or write error

	// 1: writable through the saved document tree, 2: SAF guide requested, 0: not applicable
	public static int checkWritable(File file, Uri prevSavedUri, Context context) {
		// Returns 0 on devices before Lollipop and for a file that is missing or not a folder.
		// Callers carry out the write only on 1, so both 0 and 2 stop the action at the call site.
		if (StorageUtils.isLollipopOrLater() && file.exists() && file.isDirectory()) {
			// A saved URI counts only when DocumentPathResolver.isDirectory accepts it; the folder
			// argument itself is not compared with the tree.
			if (prevSavedUri != null && DocumentPathResolver.isDirectory(prevSavedUri, context)) {
				return 1;
			}
			// Showing the guide is a side effect of this check, so callers must set pendingAction
			// before they call it. The guide leads to the tree picker, and the picker's result
			// runs handlePendingAction.
			if (uiHandler != null ) {
				Message showSafGuideDialogMsg = uiHandler.obtainMessage(SAF_GUIDE_DIALOG_POPUP);
				uiHandler.sendMessage(showSafGuideDialogMsg);
			}
			return 2;
		}
		return 0;
	}
	// Runs on SAF_LOCATION_REQUEST when the guide's OK is pressed. It closes the guide, then
	// starts the system tree picker with request code 1, which onActivityResult checks and stores.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void openDocumentTreePicker() {
		if (safGuideDialog != null) {
			safGuideDialog.dismiss();
			safGuideDialog = null;
		}

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult( intent, 1);
	}

	// Can be called from worker threads and listeners: the toast is posted to the UI thread, and
	// nothing happens once the fragment is detached and getActivity() returns null.
	private void showToast(final String message) {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						Toast.makeText( activity, message, Toast.LENGTH_SHORT ).show();
					}
				} );
		}
	}

	@Override public void onStart() {
		super.onStart();
	}
	@Override public void onPause() {
		super.onPause();
	}

	private NewFolderDialog newFolderDialog = null;
	// The dialog is kept in newFolderDialog so that refreshList can dismiss it after OK.
	public void showNewFolderDialog() {
		newFolderDialog = NewFolderDialog.newInstance();
		newFolderDialog.show( getActivity().getSupportFragmentManager(), "NewFolderDialogSdCard" );
	}

	// Asks for a folder name and creates the folder in currentDir through the document tree. It
	// uses the same dialog_edit_text layout as RenameDialog.
	@SuppressLint("InflateParams")
	public static class NewFolderDialog extends DialogFragment {
		private EditText nameInput;
		private Button okButton;
		private Button cancelButton;
		public static NewFolderDialog newInstance() {
			NewFolderDialog dialog = new NewFolderDialog();
			return dialog; }
		@Override public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated( view, savedInstanceState );

			TextView title = (TextView)view.findViewById(R.id.dialog_edit_textTitle);
			title.setText(getString( R.string.str_menu_new_folder ));

			nameInput = (EditText) view.findViewById( R.id.editName );
			nameInput.setHint(R.string.str_menu_new_folder);

			cancelButton = (Button) view.findViewById( R.id.btn_edit_text_cancel );
			okButton = (Button) view.findViewById( R.id.btn_edit_text_ok );
			cancelButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getDialog().dismiss();
					}
				} );
			okButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name is taken as typed. An empty name gives currentDir plus a
						// separator, which java.io.File normalizes to currentDir itself; that
						// folder exists, so nothing is created.
						newFolderName = nameInput.getText().toString();
						// Recorded before checkWritable, so that if the guide appears and the user
						// grants a tree, handlePendingAction creates the folder from
						// newFolderName.
						pendingAction = ACTION_CREATE_FOLDER;
						// The folder is created here only when the saved tree already works;
						// otherwise checkWritable has queued the SAF guide.
						if (checkWritable(
										  currentDir,
										  MyApplication.getSavedUri(getActivity().getApplication()),
										  getActivity().getApplicationContext()) == 1) {
							File newFolder = new File(
													  currentDir.getAbsolutePath() + File.separator + newFolderName);
							// An existing folder of that name is left alone and no message is
							// shown.
							if (!newFolder.exists()) {
								DocumentPathResolver.resolvePathCreatingDirs(
																			 newFolder, MyApplication.getSavedUri(getActivity().getApplication()),
																			 getActivity().getApplicationContext());
							}
						}
						// The refresh runs in every case, and refreshList also dismisses this
						// dialog through newFolderDialog.
						if (uiHandler != null) {
							Message refreshlistMsg = uiHandler.obtainMessage( OPERATION_REFRESH_LIST );
							uiHandler.sendMessage(refreshlistMsg);
						}
					}
				} );
		}

		@Override public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			View view = inflator.inflate( R.layout.dialog_edit_text, container, false );
			return view; }

		/**
		 * requestFeature must be called before the window gets its content, so the title bar is
		 * removed here, while the dialog is being created.
		 */
		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog; }

		/**
		 * The size is set in onResume, once the window exists, so the dialog spans the screen
		 * width while its height wraps the content.
		 */
		@Override public void onResume() {
			super.onResume();
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									   WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	// Deletes every entry of deleteList through the saved tree URI on a worker thread. The
	// parameter is currentDir, which is passed through as the result on success. Any entry that
	// fails or is not found turns the result into null, which onDeleteFinished reports as an
	// error.
	private static class DeleteTask extends AsyncTask<File, Void, File> {
		private WeakReference<Activity> activityRef;
		private WeakReference<UiHandler> uiHandlerRef;
		/**
		 * Both references are weak, so the task holds neither the activity nor the handler
		 * strongly.
		 */
		public DeleteTask(UiHandler handler, Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
			uiHandlerRef = new WeakReference<UiHandler>(handler);
		}
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override protected File doInBackground(File...dummy) {
			// The saved URI is read once and used for the whole run.
			Uri savedUri = MyApplication.getSavedUri(activityRef.get().getApplicationContext());
			// The entries are handled from last to first, and each is resolved through the saved
			// tree URI.
			// A delete that fails, or finds no document, makes the run report an error.
			File result = dummy[0];
			for (int i= deleteList.size() -1; i>= 0; i--) {
				DocumentFile doc = DocumentPathResolver.findExistingDocument(
																			   deleteList.get(i), savedUri, activityRef.get().getApplicationContext());
				// A failure on one entry does not stop the loop; later entries are still deleted,
				// and the result stays null.
				if (doc == null || !doc.delete()) result = null;
			}
			return result;
		}
		/**
		 * Runs on the main thread and hands the result to onDeleteFinished through
		 * OPERATION_DELETE_FINISH.
		 */
		@Override protected void onPostExecute(File targetDir) {
			if (uiHandlerRef != null) {
				Message deleteFinish = uiHandlerRef.get().obtainMessage(OPERATION_DELETE_FINISH);
				deleteFinish.obj = targetDir;
				uiHandlerRef.get().sendMessage(deleteFinish);
			}
		}
		@Override protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	// deleteList must be filled and currentDir set before this runs. It closes the confirmation
	// dialog found by its tag, shows the spinner and starts DeleteTask; onDeleteFinished hides the
	// spinner again.
	public void startDelete() {
		Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("Confirm File Deletion SdCard");
		if (dialog != null) {
			((DialogFragment) dialog).dismiss();
		}
		if (progressBar != null) progressBar.setVisibility( View.VISIBLE );
		deleteTaskRef = new DeleteTask( uiHandler, getActivity() );
		deleteTaskRef.execute( currentDir );
	}

	// Cancels only the single-copy task that matches storageMode: CopyTask for device storage,
	// DocCopyTask for SDCARD.
	public void cancelCopyTasks() {
		if (storageMode == STORAGE_DEVICE) {
			if( copyTaskRef != null ) {
				copyTaskRef.cancel( true );
				copyTaskRef = null;
			}
		} else if (storageMode == SDCARD) {
			if( docCopyTaskRef != null ) {
				docCopyTaskRef.cancel( true );
				docCopyTaskRef = null;
			}
		}
	}
	
	// Cancels the running MultiCopyTask and drops the static reference, so a later run starts from
	// null.
	public void cancelMultiCopy() {
		if( multiCopyTaskRef != null ) {
			multiCopyTaskRef.cancel( true );
			multiCopyTaskRef = null;
		}
	}

	// Copies selectedFile to copyTargetFile with plain file streams on a worker thread and reports
	// progress through a CopyProgressDialog listener. The constructor keeps only the activity; it
	// does not store the handler or the file.
	private static class CopyTask extends AsyncTask<Void, Integer, Void> {
		private WeakReference<Activity> activityRef ;
		private FileInputStream inStream = null;
		private FileOutputStream outStream = null;
		public CopyTask(UiHandler handler, File dummy, Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}
		/**
		 * Set by CopyProgressDialog before execute(); every callback checks it for null.
		 */
		CopyProgressDialog.CopyListener listener;
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override protected Void doInBackground(Void... params) {
			try {
				inStream = new FileInputStream( selectedFile );
				outStream = new FileOutputStream( copyTargetFile );
				// Chunks of 204,800 bytes; each chunk written publishes one progress value.
				byte[] buffer = new byte[1024 * 200];
				int len;
				long copiedSize = 0;
				// read returns -1 at end of file, which ends the loop. A chunk already read when
				// cancellation is seen is not written, so a cancelled copy leaves a partial target
				// file.
				while ((len = inStream.read(buffer)) > 0) {
					if (isCancelled()) {
						break;
					}
					outStream.write(buffer, 0, len);
					copiedSize += len;
					// Progress is in units of 100 bytes to match copyTotalSize. After three full
					// chunks copiedSize is 614,400, and the published value is 6144.
					publishProgress((int) (copiedSize / 100));
				}
				inStream.close();
				outStream.close();
				inStream = null;
				outStream = null;
				// Cleared here on the worker thread as well as later in onPostExecute.
				isActionModeActive = false;
				// Only device-storage copies are handed to the media scanner, and only on API 18
				// and later.
				if (storageMode ==  STORAGE_DEVICE) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						String[] filePath = {copyTargetFile.getAbsolutePath()};
						MediaScannerConnection.scanFile( activityRef.get().getApplicationContext(),
														 filePath, null ,null);
					}
				}

				// After cancel(), AsyncTask calls onCancelled instead of onPostExecute. This
				// listener call, made on the worker thread, is therefore the only report of a
				// cancelled copy.
				if (listener != null) {
					if (isCancelled()) listener.onCancelled();
				}
			} catch (IOException e) {
				// An IOException skips the rest of the body, and onPostExecute closes any stream
				// it left open. The flag makes onDocCopyFinished show the error message instead of
				// the completion message.
				copyError = true;
			}
			return null;
		}
		/**
		 * Closes any stream an exception left open, then lets the dialog post
		 * OPERATION_DOC_COPY_FINISH through onFinished.
		 */
		@Override protected void onPostExecute(Void result) {
			if (inStream != null) { try { inStream.close(); } catch (IOException ignored) {inStream = null; } inStream = null; }
			if (outStream != null) { try { outStream.close(); } catch (IOException ignored) {outStream = null; } outStream = null; }
			isActionModeActive = false;
			if (listener != null) listener.onFinished();
		}
		@Override protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (listener != null) {
				listener.onProgress(values[0]);
			}
		}
		public void setListener(CopyProgressDialog.CopyListener l) {
			listener = l;
		}
		/**
		 * Runs on the main thread before doInBackground; the dialog's onPrepare does nothing.
		 */
		@Override protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) listener.onPrepare();
		}
	}

	// Runs the same copy loop as CopyTask, but the destination is docTargetFile, opened through
	// the ContentResolver in "w" mode, and the output stream writes to that file descriptor. The
	// descriptor is closed both on success and in the error path.
	private static class DocCopyTask extends AsyncTask<Void, Integer, Void> {
		private WeakReference<Activity> activityRef ;
		private FileInputStream inStream = null;
		private FileOutputStream outStream = null;
		public DocCopyTask(UiHandler handler, File dummy, Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}
		DocCopyProgressDialog.DocCopyListener listener;
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override protected Void doInBackground(Void... params) {
			ParcelFileDescriptor descriptor = null;
			try {
				inStream = new FileInputStream( selectedFile );
				// startCopyOperation must have resolved docTargetFile before the dialog starts
				// this task.
				descriptor = activityRef.get().getContentResolver()
					.openFileDescriptor(docTargetFile.getUri(), "w" );
				outStream = new FileOutputStream(descriptor.getFileDescriptor());
				byte[] buffer = new byte[1024 * 200];
				int len;
				long copiedSize = 0;
				while ((len = inStream.read(buffer)) > 0) {
					if (isCancelled()) {
						break;
					}
					// A write error ends the copy, which then reports the error.
					try {
						outStream.write(buffer, 0, len);
					} catch (IOException e) {
						throw e;
					}
					copiedSize += len;
					// Same unit as docCopyTotalSize: one step per 100 bytes copied.
					publishProgress((int) (copiedSize / 100));
				}
				inStream.close();
				outStream.close();
				inStream = null;
				outStream = null;
				if (descriptor != null) {
					descriptor.close();
				}
				isActionModeActive = false;
				if (listener != null) {
					if (isCancelled()) listener.onCancelled();
				}
			} catch (IOException e) {
				copyError = true;
				try {
					if (descriptor != null) descriptor.close();
				} catch (IOException closeError) {}
			}
			return null;
		}
		/**
		 * Main-thread end of the task: leftover streams are closed, then the dialog posts the
		 * finish message.
		 */
		@Override protected void onPostExecute(Void result) {
			if (inStream != null) { try { inStream.close(); } catch (IOException ignored) {inStream = null; } inStream = null; }
			if (outStream != null) { try { outStream.close(); } catch (IOException ignored) {outStream = null; } outStream = null; }
			isActionModeActive = false;
			if (listener != null) listener.onFinished();
		}
		@Override protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (listener != null) {
				listener.onProgress(values[0]);
			}
		}
		public void setListener(DocCopyProgressDialog.DocCopyListener l) {
			listener = l;
		}
		@Override protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) listener.onPrepare();
		}
	}

	// Copies each entry of copyList into targetPath, recursing into folders, checks free space
	// before every file and reports per-file progress to MultiCopyProgressDialog. For SDCARD on
	// Lollipop and later the files are written through the saved document tree; in all other cases
	// through plain streams.
	private static class MultiCopyTask extends AsyncTask<Void, Integer, Void> {
		private WeakReference<Activity> activityRef ;
		/**
		 * Per-run state: storagePath and statFs are set up in onPreExecute, and onPostExecute
		 * reads failed. The streams are fields so that the cleanup code can close whatever an
		 * exception left open.
		 */
		private String currentName = "";
		private StatFs statFs = null;
		private String storagePath = "";
		private boolean failed = false;
		private FileInputStream inStream = null;
		private FileOutputStream outStream = null;
		public MultiCopyTask(UiHandler handler, Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}
		MultiCopyProgressDialog.MultiCopyListener listener;
		/**
		 * Returns false when a file does not fit or a nested entry returned false, which ends the
		 * run. Returns true for copied entries and after cancellation. Listing and stream errors
		 * are thrown to doInBackground.
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		private boolean copyFileOrDir(File source, File destDir) throws IOException {
			// Cancellation counts as success here so the caller does not mark the run failed;
			// doInBackground sees isCancelled on its next pass.
			if (isCancelled()) return true;
			if (source.isDirectory()) {
				// On device storage folders are made with mkdirs. For SDCARD no folder is made at
				// this step: only empty folders are created explicitly below, and files go through
				// resolvePathCreatingFile.
				if (storageMode == STORAGE_DEVICE) {
					if(!destDir.exists()) {
						destDir.mkdirs();
					}
				}
				// The copy nests under destDir: copying /a/Photos into /b gives /b/Photos, and its
				// children are copied into that folder.
				File newDestDir = new File(destDir, source.getName());
				if (storageMode == STORAGE_DEVICE) {
					if(!newDestDir.exists()) {
						newDestDir.mkdirs();
					}
				}
					
				File[] contents = source.listFiles();
				// listFiles returns null when the folder cannot be read. The exception reaches
				// doInBackground, which sets copyError and goes on with the next top-level entry.
				if (contents == null) throw new IOException("Cannot list " + source);
				boolean copyFailed = false;
				// An empty source folder still gets a folder at the destination.
				if (contents.length == 0) {
					if (storageMode == STORAGE_DEVICE) {
						// placeholder file so that the empty folder shows up in the media store
						File tmpFile = new File( newDestDir.getAbsolutePath() + File.separator + ".tmp" );
						try {
							tmpFile.createNewFile();
							String[] srcFileName = { tmpFile.getAbsolutePath() };
							if (storageMode == STORAGE_DEVICE) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
									MediaScannerConnection.scanFile( activityRef.get().getApplicationContext(),
																	 srcFileName, null, null );
								}
							}
						} catch (IOException e) {}
					} else if (storageMode == SDCARD) {
						// For SDCARD the empty folder is created through the document tree.
						DocumentPathResolver.resolvePathCreatingDirs(newDestDir, MyApplication.getSavedUri(activityRef.get().getApplicationContext()),
																			  activityRef.get().getApplicationContext());
					}
				} else if (contents.length > 0) {
					// Children are copied depth first; the first false result stops this folder
					// and is passed up.
					for (File file : contents) {
						if (!copyFileOrDir(file, newDestDir)) {
							copyFailed = true;
							break;
						}
					}
				}
				// Streams are closed before the failure is reported, so none stays open when the
				// run ends.
				if (copyFailed) {
					if (inStream != null) { inStream.close(); inStream = null; }
					if (outStream != null) { outStream.close(); outStream = null; }
					return false;
				}
			} else if ((!source.isDirectory())) {
				// restat refreshes the numbers for each file, so space used by earlier copies in
				// the same run is counted. Before API 18 free bytes are available blocks times
				// block size: 1000 blocks of 4096 bytes give 4,096,000.
				freeSpaceBytes = 0;
				statFs.restat(storagePath);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					long blockSize = statFs.getBlockSize();
					long freeBlocks = statFs.getAvailableBlocks();
					freeSpaceBytes = blockSize * freeBlocks;
				} else {
					freeSpaceBytes = statFs.getAvailableBytes();
				}
				
				// The comparison is >=, so a file exactly as large as the free space is refused.
				// Returning false sets failed, which the dialog turns into code 170.
				if (source.length() >= freeSpaceBytes) {
					if (inStream != null) { inStream.close(); inStream= null; }
					if (outStream != null) { outStream.close(); outStream = null; }
					return false;
				}
				// currentCopyTarget is static and names the file in flight.
				currentName = source.getName();
				currentCopyTarget = new File(destDir, source.getName());
				// Per-file maximum in 100-byte units. onStart is called on the worker thread,
				// which is why the dialog's onStart moves its view changes to the UI thread.
				int progressMax = (int) (source.length() / 100);
				if (listener != null) {
					listener.onStart(progressMax, currentName);
				}
				inStream = new FileInputStream(source);
				ParcelFileDescriptor descriptor = null;
				// Plain streams are used for device storage and for any storage before Lollipop;
				// only SDCARD on Lollipop and later goes through the document tree.
				if (storageMode == STORAGE_DEVICE || !StorageUtils.isLollipopOrLater() )  {
					outStream = new FileOutputStream(currentCopyTarget);
				} else if (storageMode == SDCARD) {
					// The destination document is resolved, and created if needed, then opened for
					// writing through its file descriptor.
					DocumentFile docCurrentCopyTarget = DocumentPathResolver
						.resolvePathCreatingFile(currentCopyTarget, MyApplication.getSavedUri(activityRef.get().getApplicationContext()),
											activityRef.get().getApplicationContext());
					descriptor
						= activityRef.get().getContentResolver().openFileDescriptor(docCurrentCopyTarget.getUri(), "w");
					outStream = new FileOutputStream(descriptor.getFileDescriptor());
				}
					
				byte[] buffer = new byte[1024 * 200];
				int len;
				long copiedSize = 0;
				// Same chunked loop as CopyTask: on cancellation the loop breaks and the partial
				// file stays.
				while ((len = inStream.read(buffer)) > 0) {
					if (isCancelled()) {
						break;
					}
					outStream.write(buffer, 0, len);
					copiedSize += len;
					publishProgress((int) (copiedSize / 100));
				}
				if (inStream != null) { inStream.close(); inStream = null; }
				if (outStream != null) { outStream.close(); outStream = null; }
				if (descriptor != null) { descriptor.close(); }
				// Only device-storage files are passed to the media scanner.
				if (storageMode == STORAGE_DEVICE) {
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						String[] filePath = {currentCopyTarget.getAbsolutePath()};
						MediaScannerConnection.scanFile( activityRef.get().getApplicationContext(),
														 filePath, null ,null);
					}
				}
				return true;
			}
			return true;
		}
		/**
		 * Walks copyList in order on the worker thread. For device storage the destination root is
		 * made with mkdirs; for SDCARD no folder is made here.
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override protected Void doInBackground(Void... params) {
			File targetDir = new File(targetPath);
			if (storageMode == STORAGE_DEVICE) {
				if(!targetDir.exists()) {
					targetDir.mkdirs();
				}
			}
			// An IOException on one entry sets copyError and the loop goes on. Only a false
			// return stops the run and sets failed.
			for (int i= 0; i < copyList.size(); i++) {
				// Cancellation is checked between top-level entries as well as inside each copy.
				if (isCancelled()) {
					isActionModeActive = false;
					break;
				}
				try {
					if( !copyFileOrDir(copyList.get(i), targetDir)) {
						failed = true;
						break;
					}
				} catch (IOException e) {
					copyError = true;
				}
			}
			// Cleanup for streams that a thrown exception left open.
			isActionModeActive = false;
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					inStream = null;
				}
				inStream = null;
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					outStream = null;
				}
				outStream = null;
			}
			// As in CopyTask, a cancelled task skips onPostExecute, so the listener is told here,
			// from the worker thread.
			if (listener != null) {
				if (isCancelled()) listener.onCancelled();
			}
			return null;
		}
		/**
		 * Passes failed to the dialog, which turns true into code 170 and false into 0 for
		 * onCopyFinished.
		 */
		@Override protected void onPostExecute(Void result) {
			isActionModeActive = false;
			if (inStream != null) { try { inStream.close(); } catch (IOException ignored) {inStream = null; } inStream = null; }
			if (outStream != null) { try { outStream.close(); } catch (IOException ignored) {outStream = null; } outStream = null; }
			if (listener != null) listener.onFinished(failed);
		}
		@Override protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (listener != null) {
				listener.onProgress(values[0]);
			}
		}
		public void setListener(MultiCopyProgressDialog.MultiCopyListener l) {
			listener = l;
		}
		/**
		 * Runs on the main thread before the copy. It picks the volume to measure from
		 * storageMode, creates one StatFs for the whole run, and lets the dialog set its title
		 * from isMoveOperation.
		 */
		@Override protected void onPreExecute() {
			super.onPreExecute();
			if(storageMode == STORAGE_DEVICE) {
				storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else if (storageMode == SDCARD) {
				storagePath = MyApplication.getRemovableStoragePath();
			}
			statFs = new StatFs(storagePath);
			failed = false;
			if (listener != null) {
				listener.onPrepare(isMoveOperation);
			}
		}
	}

	// Lists one folder on a worker thread into the shared static lists and posts
	// OPERATION_LIST_LOAD_FINISH when done. onPreExecute empties the four lists on the main thread
	// first, so the list the adapter wraps is empty while loading.
	private static class ListFilesTask extends AsyncTask<File, Void, File> {
		private WeakReference<UiHandler> listenerRef;
		private File targetDir;
		/**
		 * Only a weak reference to the handler is kept.
		 */
		public ListFilesTask(UiHandler handler) { listenerRef = new WeakReference<UiHandler>(handler); }
		@Override protected File doInBackground(File...dir) {
			targetDir = dir[0];
			File directory = targetDir;
			// listFiles returns null for an unreadable folder; the loop then throws, the catch
			// below swallows the exception, and the listing stays empty.
			File[] files = directory.listFiles();
			try {
				for( File file : files ) {
					// Folders go to fileList and files to allFileList; hidden entries are kept
					// only when showHiddenFiles is true.
					if( file.isDirectory() ) {
						if( showHiddenFiles ) {
							fileList.add( file );
						}else if (!showHiddenFiles && !file.isHidden()) {
							fileList.add(file);
						}
					} else if (file.isFile()) {
						if (showHiddenFiles) {
							allFileList.add(file);
							// A file can also be added to audioFiles or imageFiles, based on its
							// extension.
							if (StorageUtils.hasAudioExtension(file.getName())) audioFiles.add(file);
							if (StorageUtils.hasImageExtension( file.getName() )) imageFiles.add(file);
						} else if (!showHiddenFiles && !file.isHidden()) {
							allFileList.add(file);
							if (StorageUtils.hasAudioExtension(file.getName())) audioFiles.add(file);
							if (StorageUtils.hasImageExtension( file.getName() )) imageFiles.add(file);
						}
					}
				}
			} catch( Exception e) {}
			// Each list is sorted by name on its own; a list with fewer than two entries is left
			// as it is.
			if (fileList != null && fileList.size() >= 2) Collections.sort(fileList, new FileNameComparator() );
			if (allFileList != null && allFileList.size() >= 2) Collections.sort(allFileList, new FileNameComparator() );
			if ( audioFiles != null && audioFiles.size() >= 2) Collections.sort(audioFiles, new FileNameComparator() );
			if ( imageFiles != null && imageFiles.size() >= 2) Collections.sort(imageFiles, new FileNameComparator() );
			// Folders stay ahead of files: folders [music, Docs] and files [b.mp3, A.jpg] become
			// Docs, music, A.jpg, b.mp3.
			fileList.addAll( allFileList );
			// At the root parentPath is not updated; the Back handler does not read it there.
			if( !targetDir.getAbsolutePath().equalsIgnoreCase( rootPath )) {
				parentPath = targetDir.getParent();
			}
			return dir[0];
		}
		/**
		 * Hands the listed folder to onListLoaded on the main thread.
		 */
		@Override protected void onPostExecute(File targetDir) {
			if (listenerRef != null) {
				Message listLoadFinish = listenerRef.get().obtainMessage(OPERATION_LIST_LOAD_FINISH);
				listLoadFinish.obj = targetDir;
				listenerRef.get().sendMessage(listLoadFinish);
			}
		}
		@Override protected void onPreExecute() {
			super.onPreExecute();
			fileList.clear();
			allFileList.clear();
			audioFiles.clear();
			imageFiles.clear();
		}
	}
	// Sets storageMode from the drive choice, true for device storage and false for SDCARD, and
	// opens the folder picker; storageMode later decides between plain and document-tree writes.
	// The two newInstance calls differ only in their third argument, which is false for a move.
	// The fragment is the picker's target with request code 0, matching the branch in
	// onActivityResult, and it also receives onFolderChosen.
	public void showFolderSelect( boolean isLocal ) {
		// Dismisses the drive choice dialog that posted PREPARE_COPY_MOVE.
		if (driveSelectDialog != null) {
			driveSelectDialog.dismiss();
			driveSelectDialog = null;
		}
		if (isLocal) {
			storageMode = STORAGE_DEVICE;
		} else if (!isLocal) {
			storageMode = SDCARD;
		}
	    
		if (isMove) {
			folderSelectDialog = FolderSelectionDialog
				.newInstance( "", 0, false, isLocal );
		} else if( !isMove ) {
			folderSelectDialog = FolderSelectionDialog
				.newInstance( "", 0, true, isLocal );
		}
		folderSelectDialog.setTargetFragment( this, 0 );
		folderSelectDialog.show( getActivity().getSupportFragmentManager(), "Folder_Selection_Dialog" );
	}
	// The single-copy progress dialogs are kept in copyTask and docCopyTask, and the multi-copy
	// one here, so the finish handlers can dismiss them.
	private MultiCopyProgressDialog multiCopyProgressDialog = null;
	private CopyProgressDialog copyTask = null;
	private DocCopyProgressDialog docCopyTask = null;
	// Asks for confirmation before deleting deleteList. The message names at most the first two
	// entries and adds "..." when there are more. Because selections are collected starting at the
	// last position, these are the two checked entries lowest in the list.
	public static class DeleteConfirmDialog extends DialogFragment {
		@Override public Dialog onCreateDialog( Bundle state ) {
			MainActivity activity = (MainActivity)getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( getString(R.string.str_delete) );
			// For five entries the message shows two quoted names and a line of three dots; an
			// empty list leaves the message unset.
			if ( deleteList.size() > 2) {
				builder.setMessage( "\r\n" + getString(R.string.str_confirm_deletion) + "\r\n\r\n"
									+ "\"" + deleteList.get( 0 ).getName() + "\"" + "\r\n"
									+ "\"" + deleteList.get( 1 ).getName() + "\"" + "\r\n"
									+ "." + "." + "." + "\r\n" );
			} else if (deleteList.size() == 2) {
				builder.setMessage( "\r\n" + getString(R.string.str_confirm_deletion) + "\r\n\r\n"
									+ "\"" + deleteList.get( 0 ).getName() + "\"" + "\r\n"
									+ "\"" + deleteList.get( 1 ).getName() + "\"" + "\r\n" );
			} else if (deleteList.size() == 1) {
				builder.setMessage( "\r\n" + getString(R.string.str_confirm_deletion) + "\r\n\r\n"
									+ "\""+ deleteList.get( 0 ).getName() + "\"" + "\r\n" );
			} 
			// OK does not delete directly. OPERATION_DELETE_START reaches startDelete through the
			// handler, and startDelete also dismisses this dialog by its tag.
			builder.setPositiveButton( getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						if (uiHandler != null) {
							Message startDeleteMsg = uiHandler.obtainMessage( OPERATION_DELETE_START );
							uiHandler.sendMessage(startDeleteMsg);
						}
					}
				} );
			// Cancel only clears the action-mode flag; deleteList stays filled until the next
			// action replaces it.
			builder.setNegativeButton( getString( R.string.str_cancel ), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						isActionModeActive = false;
						dialog.dismiss();
					}
				} );
			builder.setCancelable( false );
			return builder.create();
		}
	}

	// Progress dialog that also starts the single plain-file copy. onViewCreated builds a CopyTask
	// whose listener drives the bar and posts OPERATION_DOC_COPY_FINISH on both finish and cancel,
	// so onDocCopyFinished closes the dialog and reports. The cancel button cancels the task and
	// drops copyTaskRef.
	public static class CopyProgressDialog extends DialogFragment {
		private ProgressBar progressBar;
		private TextView titleView;
		private TextView fileNameView;
		private TextView progressText;
		private Button cancelButton;
		public static CopyProgressDialog newInstance() {
			CopyProgressDialog dialog = new CopyProgressDialog();
			return dialog; }

		@Override public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			titleView.setText(getActivity().getResources().getString(R.string.str_downloading));
			fileNameView.setText( selectedFile.getName() );
			// Because the task is created in onViewCreated, showing this dialog is what starts the
			// copy; copyTargetFile and copyTotalSize must be set first.
			copyTaskRef = new CopyTask(uiHandler, selectedFile, getActivity());
			copyTaskRef.setListener( new CopyListener() {
					@Override public void onProgress(int progress) {
						progressBar.setProgress(progress);
						// Shows units of 100 bytes: "6144/10000" for a 1,000,000-byte file after
						// 614,400 bytes are copied.
						progressText.setText(String.valueOf(progress) + "/" + String.valueOf(copyTotalSize));
					}
					// copyCancelled is set before the message is posted, so onDocCopyFinished
					// shows no completion message.
					@Override public void onCancelled() {
						copyCancelled = true;
						if (uiHandler != null) {
							Message operationCanceledMsg = uiHandler.obtainMessage( OPERATION_DOC_COPY_FINISH );
							uiHandler.sendMessage(operationCanceledMsg);
						}
					}
					@Override public void onPrepare() {}
					@Override public void onFinished() {
						if (uiHandler != null) {
							Message finishCopyMessage = uiHandler.obtainMessage( OPERATION_DOC_COPY_FINISH );
							uiHandler.sendMessage(finishCopyMessage);
						}
					}
				} );
			copyTaskRef.execute();

			cancelButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (copyTaskRef != null) {
							copyTaskRef.cancel( true );
							copyTaskRef = null;
						}
					}
				});
		}
		@Override public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			View view = inflator.inflate( R.layout.task_progress, container, false );
			progressBar = (ProgressBar)view.findViewById( R.id.progressBar );
			progressBar.setProgress( 0 );
			// The maximum is read here, before onViewCreated starts the task.
			progressBar.setMax(copyTotalSize);
			titleView = (TextView) view.findViewById( R.id.taskProgressTitle );
			fileNameView = (TextView)view.findViewById( R.id.curFileName);
			progressText = (TextView)view.findViewById( R.id.progress);
			cancelButton = (Button)view.findViewById( R.id.taskCancel );
			return view; }

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog; }

		/**
		 * Back presses and outside touches cannot dismiss the dialog, so it closes only through
		 * the finish message.
		 */
		@Override public void onResume() {
			super.onResume();
			getDialog().setCancelable(false);
			getDialog().setCanceledOnTouchOutside(false);
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									   WindowManager.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * Callbacks from CopyTask: onPrepare, onProgress and onFinished run on the main thread,
		 * and onCancelled runs on the worker thread.
		 */
		public interface CopyListener {
			void onPrepare();
			void onProgress(int progress);
			void onCancelled();
			void onFinished();
		}
	}

	// Same as CopyProgressDialog, but it drives a DocCopyTask that writes to docTargetFile, with
	// docCopyTotalSize as the maximum.
	public static class DocCopyProgressDialog extends DialogFragment {
		private ProgressBar progressBar;
		private TextView titleView;
		private TextView fileNameView;
		private TextView progressText;
		private Button cancelButton;
		public static DocCopyProgressDialog newInstance() {
			DocCopyProgressDialog dialog = new DocCopyProgressDialog();
			return dialog; }

		@Override public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			titleView.setText(getActivity().getResources().getString(R.string.str_downloading));
			fileNameView.setText( selectedFile.getName() );
			// Showing the dialog starts the task; startCopyOperation must already have set
			// docTargetFile and docCopyTotalSize.
			docCopyTaskRef = new DocCopyTask(uiHandler, selectedFile, getActivity());
			docCopyTaskRef.setListener( new DocCopyListener() {
					@Override public void onProgress(int progress) {
						progressBar.setProgress(progress);
						progressText.setText(String.valueOf(progress) + "/" + String.valueOf(docCopyTotalSize));
					}
					@Override public void onCancelled() {
						copyCancelled = true;
						if (uiHandler != null) {
							Message operationCanceledMsg = uiHandler.obtainMessage( OPERATION_DOC_COPY_FINISH );
							uiHandler.sendMessage(operationCanceledMsg);
						}
					}
					@Override public void onPrepare() {}
					@Override public void onFinished() {
						if (uiHandler != null) {
							Message finishCopyMessage = uiHandler.obtainMessage( OPERATION_DOC_COPY_FINISH );
							uiHandler.sendMessage(finishCopyMessage);
						}
					}
				} );
			docCopyTaskRef.execute();

			cancelButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (docCopyTaskRef != null) {
							docCopyTaskRef.cancel( true );
							docCopyTaskRef = null;
						}
					}
				});
		}

		@Override public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			View view = inflator.inflate( R.layout.task_progress, container, false );
			progressBar = (ProgressBar)view.findViewById( R.id.progressBar );
			progressBar.setProgress( 0 );
			progressBar.setMax(docCopyTotalSize);
			titleView = (TextView) view.findViewById( R.id.taskProgressTitle );
			fileNameView = (TextView)view.findViewById( R.id.curFileName);
			progressText = (TextView)view.findViewById( R.id.progress);
			cancelButton = (Button)view.findViewById( R.id.taskCancel );
			return view; }

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog; }

		@Override public void onResume() {
			super.onResume();
			getDialog().setCancelable(false);
			getDialog().setCanceledOnTouchOutside(false);
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									   WindowManager.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * Same threading as CopyListener: onCancelled comes from the worker thread, and the other
		 * callbacks from the main thread.
		 */
		public interface DocCopyListener {
			void onPrepare();
			void onProgress(int progress);
			void onCancelled();
			void onFinished();
		}
	}

	// Progress dialog that starts MultiCopyTask on copyList and shows one file at a time, with
	// each onStart resetting the bar to that file's size. Its listener turns the end of the task
	// into OPERATION_COPY_FINISH with arg1 170 for a failed run and 0 otherwise.
	public static class MultiCopyProgressDialog extends DialogFragment {
		private ProgressBar progressBar;
		private TextView titleView;
		private TextView currentFileView;
		private TextView progressText;
		private Button cancelButton;
		/**
		 * Static so that the onStart runnable, posted from the worker thread, can read the values
		 * written just before it.
		 */
		public static int maxProgress;
		public static String currentName;
		public static MultiCopyProgressDialog newInstance() {
			MultiCopyProgressDialog dialog = new MultiCopyProgressDialog();
			return dialog; }

		@Override public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			multiCopyTaskRef = new MultiCopyTask(uiHandler, getActivity());
			multiCopyTaskRef.setListener(new MultiCopyListener() {
					// Called on the worker thread, so the view changes are posted to the UI
					// thread.
					@Override public void onStart(int max, String name) {
						maxProgress = max;
						currentName = name;
						getActivity().runOnUiThread( new Runnable() {
							@Override public void run() {
								progressBar.setProgress(0);
								progressBar.setMax(maxProgress);
								currentFileView.setText(currentName);
							}
						} );
					}
					@Override public void onProgress(int progress) {
						progressBar.setProgress(progress);
						progressText.setText(String.valueOf(progress) + "/" + String.valueOf(maxProgress));
					}
					// A cancel reports 0 with copyCancelled set. onCopyFinished treats that as a
					// quiet end and, for a move, does not delete the sources.
					@Override public void onCancelled() {
						copyCancelled = true;
						if (uiHandler != null) {
							Message operationCopyFinishMsg = uiHandler.obtainMessage( OPERATION_COPY_FINISH );
							operationCopyFinishMsg.arg1 = 0;
							uiHandler.sendMessage(operationCopyFinishMsg);
						}
					}
					@Override public void onFinished(boolean failed) {
						if (uiHandler != null) {
							Message operationCopyFinishMsg = uiHandler.obtainMessage( OPERATION_COPY_FINISH );
							operationCopyFinishMsg.arg1 = failed ? 170 : 0;
							uiHandler.sendMessage(operationCopyFinishMsg);
						}
					}
					// The title shows moving or copying according to isMoveOperation, which
					// onPreExecute passes in.
					@Override public void onPrepare(boolean isMoveOperation) {
						if(!isMoveOperation) {
							titleView.setText(getActivity().getResources().getString(R.string.str_downloading));
						} else if (isMoveOperation) {
							titleView.setText(getActivity().getResources().getString(R.string.str_moving_local));
						}
					}
				});
			multiCopyTaskRef.execute();
			cancelButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (multiCopyTaskRef != null) {
							multiCopyTaskRef.cancel( true );
							multiCopyTaskRef = null; }
					}
				});
		}
		/**
		 * No maximum is set here; onStart sets it for each file.
		 */
		@Override public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			View view = inflator.inflate( R.layout.task_progress, container, false );
			progressBar = (ProgressBar)view.findViewById( R.id.progressBar );
			progressBar.setProgress( 0 );
			titleView = (TextView) view.findViewById( R.id.taskProgressTitle );
			currentFileView = (TextView)view.findViewById( R.id.curFileName);
			progressText = (TextView)view.findViewById( R.id.progress);
			cancelButton = (Button)view.findViewById( R.id.taskCancel );
			return view; }

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog; }

		@Override public void onResume() {
			super.onResume();
			getDialog().setCancelable(false);
			getDialog().setCanceledOnTouchOutside(false);
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									   WindowManager.LayoutParams.WRAP_CONTENT);
		}

		public interface MultiCopyListener {
			void onProgress(int progress);
			void onCancelled();
			void onFinished(boolean failed);
			void onStart(int max, String fileName);
			void onPrepare(boolean isMoveOperation);
		}
	}

	// Shown by startCopyOperation when the single file does not fit. It prints selectedFile's size
	// and freeSpaceBytes, both set just before it is shown.
	public static class NoSpaceErrorDialog extends DialogFragment {
		@Override public Dialog onCreateDialog( Bundle state ) {
			MainActivity activity = (MainActivity)getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( getString(R.string.str_download_lack_warning_title) );
			builder.setIcon( R.drawable.ic_error );
			builder.setMessage( getString( R.string.str_free_space_error_msg ) + "\r\n\r\n"
								+ getString(R.string.str_source_file_length) + " " + StorageUtils.formatFileSize(selectedFile.length()) + "\r\n"
								+ getString(R.string.str_device_free_space) + " " + StorageUtils.formatFileSize(freeSpaceBytes));
			builder.setPositiveButton( getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				} );
			builder.setCancelable( false );
			return builder.create();
		}
	}

	// Shown by onCopyFinished for code 170, with only the general message and no sizes.
	public static class FreeSpaceErrorDialog extends DialogFragment {
		@Override public Dialog onCreateDialog( Bundle state ) {
			MainActivity activity = (MainActivity)getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( getString(R.string.str_download_lack_warning_title) );
			builder.setIcon( R.drawable.ic_error );
			builder.setMessage( "\r\n" + getString( R.string.str_free_space_error_msg ) + "\r\n\r\n");
			builder.setPositiveButton( getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				} );
			builder.setCancelable( false );
			return builder.create();
		}
	}

	// Shown when the chosen folder equals currentDir, compared ignoring case.
	public static class SameFolderErrorDialog extends DialogFragment {
		@Override public Dialog onCreateDialog( Bundle state ) {
			MainActivity activity = (MainActivity)getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( getString(R.string.str_same_folder_error_title) );
			builder.setIcon( R.drawable.ic_error );
			builder.setMessage( "\r\n" + getString( R.string.str_same_folder_error_msg ) + "\r\n\r\n");
			builder.setPositiveButton( getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
					}
				} );
			builder.setCancelable( false );
			return builder.create();
		}
	}

	// Starts the single-file copy of selectedFile. With a USB device connected on Lollipop and
	// later, the user first picks a drive, and the choice reaches showFolderSelect through
	// PREPARE_COPY_MOVE; otherwise the picker opens for device storage.
	public void startCopy() {
		if (contextMenuDialog != null) {
			contextMenuDialog.dismiss();
			contextMenuDialog = null;
		}
		isCopy = false;
		isMove = false;
		if (MyApplication.isUsbConnected() && StorageUtils.isLollipopOrLater()) {
			driveSelectDialog = DriveSelectDialog.newInstance();
			driveSelectDialog.show( getActivity().getSupportFragmentManager(), "DriveSelecionDialogSdCard" );
		} else {
			showFolderSelect(true);
		}
	}

	// Showing this dialog starts MultiCopyTask, so copyList, targetPath, storageMode and
	// isMoveOperation must already be set.
	public void showMultiCopyProgress() {
		multiCopyProgressDialog = MultiCopyProgressDialog.newInstance();
		multiCopyProgressDialog.show( getActivity().getSupportFragmentManager(), "Progress MultiCopyTask" );
	}

	// Single-file copy: measures free space, creates the destination, then shows the progress
	// dialog that runs the copy. Device storage and any storage before Lollipop take the
	// plain-file branch; SDCARD on Lollipop and later takes the document-tree branch.
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void startCopyOperation() {
		if (storageMode == STORAGE_DEVICE || !StorageUtils.isLollipopOrLater()) {
			// For device storage the space is measured on the external storage root. For SDCARD it
			// is measured on MyApplication.getRemovableStoragePath(), which is also rootPath.
			StatFs statFs = new StatFs( Environment.getExternalStorageDirectory().getAbsolutePath());
			// Before API 18 free space is block size times available blocks; later versions give
			// the byte count directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				long blockSize = statFs.getBlockSize();
				long freeBlocks = statFs.getAvailableBlocks();
				freeSpaceBytes = blockSize * freeBlocks;
			} else {
				freeSpaceBytes = statFs.getAvailableBytes();
			}
				
			// A 5,000,000-byte file with 4,000,000 bytes free shows NoSpaceErrorDialog and stops;
			// a file exactly as large as the free space is refused too.
			if (selectedFile.length() >= freeSpaceBytes) {
				DialogFragment dialog = new NoSpaceErrorDialog();
				dialog.show( getActivity().getSupportFragmentManager(), "File Download Error SdCard");
				return; }

			// The destination folder and an empty target file are created before the task starts;
			// an error from createNewFile is ignored here.
			File file = new File( targetPath );
			if (!file.exists()) file.mkdirs();
			copyTargetFile = new File(targetPath + File.separator + selectedFile.getName());
			try {
				copyTargetFile.createNewFile();
			} catch (IOException e) {}
			
			// The thumbnail thread is stopped and the cache emptied before the copy runs.
			stopThumbnailLoader();
			thumbnailCache.clear();
				
			// 1,000,000 bytes gives 10000; the dialog reads this as its bar maximum.
			copyTotalSize = (int) (selectedFile.length() / 100);

			CopyProgressDialog progress = CopyProgressDialog.newInstance();
			copyTask = progress;
			progress.show( getActivity().getSupportFragmentManager(), "Progress CopyTask" );
		} else if (storageMode == SDCARD) {
			// Free space is measured on the removable volume's path.
			String savePath = MyApplication.getRemovableStoragePath();
			StatFs statFs = new StatFs( savePath);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				long blockSize = statFs.getBlockSize();
				long freeBlocks = statFs.getAvailableBlocks();
				freeSpaceBytes = blockSize * freeBlocks;
			} else {
				freeSpaceBytes = statFs.getAvailableBytes();
			}
			
			if (selectedFile.length() >= freeSpaceBytes) {
				DialogFragment dialog = new NoSpaceErrorDialog();
				dialog.show( getActivity().getSupportFragmentManager(), "File Download Error SdCard");
				return; }

			// The target document is created through the saved tree before the dialog starts
			// DocCopyTask.
			targetFile = new File(targetPath + File.separator + selectedFile.getName());
			docTargetFile = DocumentPathResolver.resolvePathCreatingFile(
														  targetFile, MyApplication.getSavedUri(getActivity().getApplicationContext()),
														  getActivity().getApplicationContext());

			stopThumbnailLoader();
			thumbnailCache.clear();

			docCopyTotalSize = (int) (selectedFile.length() / 100);

			DocCopyProgressDialog progress = DocCopyProgressDialog.newInstance();
			docCopyTask = progress;
			progress.show( getActivity().getSupportFragmentManager(), "Progress CopyTaskDoc" );
		}
	}
	// Receives OPERATION_COPY_FINISH from MultiCopyProgressDialog, with the result code in arg1.
	public void onCopyFinished(int error) {
		if (multiCopyProgressDialog != null) {
			multiCopyProgressDialog.dismiss();
			multiCopyProgressDialog = null;
		}
		// 170 is the code MultiCopyProgressDialog puts in arg1 when the task reports failed, which
		// means not enough space or a failed branch inside a folder. A read or write error
		// (copyError) is reported as such. Any other value, including the 0 sent on cancel,
		// takes the success path below, where a cancelled move deletes nothing.
		if (error == 170) {
			// The dialog reports lack of space for any false return, including a nested folder
			// that stopped.
			DialogFragment dialog = new FreeSpaceErrorDialog();
			dialog.show( getActivity().getSupportFragmentManager(), "Free Space Lack Error SdCard");
		} else if (copyError) {
			copyError = false;
			showToast(getString(R.string.str_error_occurred));
		} else {
			// A completed copy shows its message; a cancelled copy only resets the flag.
			if (!isMoveOperation) {
				if ( !copyCancelled ) {
					showToast(getString(R.string.str_copy_complete));
				} else {
					copyCancelled = false;
				}
			} else if (copyCancelled) {
				copyCancelled = false;
			} else if (isMoveOperation)   {
				// For a completed move the sources are deleted: deleteList becomes a copy of
				// moveList, and startDelete runs DeleteTask, which resolves each source through
				// the saved tree URI. isMoveOperation stays true, so onDeleteFinished shows the
				// move message.
				if (deleteList != null) {
					deleteList.clear();
					deleteList = null;
				}
				deleteList = new ArrayList<File>(moveList);
				startDelete();
			}
		}
		// Cleared here so the next picker result is not treated as part of this run.
		isCopy = false;
		isMove = false;
		// The subtitle is refreshed after every multi-copy end, error or not.
		updateFreeSpaceTitle();
		multiCopyTaskRef = null;
	}

	// Receives OPERATION_DOC_COPY_FINISH from either single-copy dialog, for both finish and
	// cancel. It closes whichever progress dialog is open, drops both task references and shows
	// one message: the error first, else completion, and nothing for a cancel.
	public void onDocCopyFinished() {
		if (copyTask != null) {
			copyTask.dismiss();
			copyTask = null;
		}
		if (docCopyTask != null) {
			docCopyTask.dismiss();
			docCopyTask = null;
		}
		copyTaskRef = null;
		docCopyTaskRef = null;
		isActionModeActive = false;
		updateFreeSpaceTitle();
		if (copyError) {
			copyError = false;
			showToast(getString(R.string.str_error_occurred));
		} else if ( !copyCancelled ) {
			showToast(getString(R.string.str_copy_complete));
		} else {
			copyCancelled = false;
		}
	}

	// deleteList must already be filled. isMoveOperation is cleared so onDeleteFinished shows the
	// delete message, not the move message.
	public void showDeleteConfirm() {
		if (contextMenuDialog != null) {
			contextMenuDialog.dismiss();
			contextMenuDialog = null;
		}
		isMoveOperation = false;
		DialogFragment dialog = new DeleteConfirmDialog();
		dialog.show( getActivity().getSupportFragmentManager(), "Confirm File Deletion SdCard" );
	}

	// Receives OPERATION_DELETE_FINISH. Every entry of deleteList is dropped from the shown data
	// even if its delete failed; a null targetDir then only adds the error message.
	public void onDeleteFinished(File targetDir) {
		for (int i= deleteList.size() -1; i>= 0; i--) {
			// imageFileNames holds absolute paths and audioFileNames holds plain names, matching
			// how openPhotoViewer and startMusicPlayback fill them, so each is searched with the
			// matching key.
			if (StorageUtils.hasImageExtension(deleteList.get( i ).getName())) {
				thumbnailCache.remove(deleteList.get(i));
				imageFiles.remove( deleteList.get( i ) );
				imageFileNames.remove( deleteList.get( i ).getAbsolutePath() );
			} else if (StorageUtils.hasAudioExtension(deleteList.get( i ).getName())) {
				audioFiles.remove( deleteList.get( i ) );
				audioFileNames.remove( deleteList.get( i ).getName() );
			}
			// adapter.remove works on fileList itself, since the adapter wraps that list.
			adapter.remove( deleteList.get( i ) );
			fileList.remove( deleteList.get( i ) );
		}
		if (progressBar != null) progressBar.setVisibility( View.INVISIBLE );
		// On error the method returns here, so deleteTaskRef, deleteList and the action-mode flag
		// keep their values.
		if ( targetDir == null ) {
			showToast(getString(R.string.str_error_occur_on_delete));
			return;
		}
		if (!isMoveOperation) {
			showToast(getString(R.string.str_delete_complete));
		} else if (isMoveOperation) {
			showToast(getString(R.string.str_move_complete));
		}
		updateFreeSpaceTitle();
		deleteTaskRef = null;
		if (deleteList != null ) {
			deleteList.clear();
			deleteList = null;
		}
		// The redraw is posted to the UI thread.
		getActivity().runOnUiThread( new Runnable() {
				@Override public void run() {
					adapter.notifyDataSetChanged();
				} });
		isActionModeActive = false;
	}

	// Renames selectedFile in currentDir through the saved tree URI, using the name typed into a
	// field that starts with the current name.
	@SuppressLint("InflateParams")
	public static class RenameDialog extends DialogFragment {

		public static RenameDialog newInstance() {
			RenameDialog dialog = new RenameDialog();
			return dialog; }

		@Override public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			TextView title = (TextView)view.findViewById(R.id.dialog_edit_textTitle);
			title.setText(getString( R.string.str_rename_for_dialog ));
			final EditText name = (EditText) view.findViewById( R.id.editName );
			name.setText(selectedFile.getName());
			Button cancelBtn = (Button) view.findViewById( R.id.btn_edit_text_cancel );
			Button okBtn = (Button) view.findViewById( R.id.btn_edit_text_ok );
			cancelBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getDialog().dismiss();
					}
				} );
			okBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The document is looked up as currentDir plus selectedFile's name, so
						// selectedFile must be an entry of the current listing.
						String newname = name.getText().toString();
						if(currentDir.exists()) {
							DocumentPathResolver.findExistingDocument(
													 new File( currentDir, selectedFile.getName() ),
													 MyApplication.getSavedUri(getActivity().getApplicationContext()),
													 getActivity().getApplicationContext())
								.renameTo( newname );
						}
						// The refresh also dismisses this dialog through renameDialog.
						if (uiHandler != null) {
							Message refreshlistMsg = uiHandler.obtainMessage( OPERATION_REFRESH_LIST );
							uiHandler.sendMessage(refreshlistMsg);
						}
					}
				} );
		}
		@Override public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			View view = inflator.inflate( R.layout.dialog_edit_text, container, false );
			return view; }

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog; }

		@Override public void onResume() {
			super.onResume();
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									   WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	private RenameDialog renameDialog = null;
	// Closes the context menu first, then keeps the dialog in renameDialog so that refreshList can
	// dismiss it.
	public void showRenameDialog() {
		if (contextMenuDialog != null) {
			contextMenuDialog.dismiss();
			contextMenuDialog = null;
		}
		renameDialog = RenameDialog.newInstance();
		renameDialog.show( getActivity().getSupportFragmentManager(), "RenameDialogSdCard" );
	}

	// Per-file menu for selectedFile. Each row only prepares shared state and posts a UiHandler
	// code, and the methods those codes reach dismiss this menu through contextMenuDialog. Delete
	// and rename first pass checkWritable on the file's parent folder.
	public static class ContextMenuDialog extends DialogFragment {
		public static ContextMenuDialog newInstance() {
			ContextMenuDialog dialog = new ContextMenuDialog();
			return dialog; }

		@Override public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			TextView title = (TextView)view.findViewById(R.id.ContextMenuLocalTitle);
			title.setText(selectedFile.getName());
			View diveder = view.findViewById(R.id.last_divider_in_dialog);
			LinearLayout playMedia = (LinearLayout) view.findViewById( R.id.lastLayout_BuiltIn );
			
			playMedia.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (uiHandler != null) {
							Message playMedia = uiHandler.obtainMessage( ACTION_PLAY_MEDIA );
							uiHandler.sendMessage(playMedia);
						}
					}
				});
			
			// The play row and its divider show only for files the tap handler marked as media.
			if (!isMediaFile) {
				diveder.setVisibility( View.GONE );
				playMedia.setVisibility( View.GONE );
			} else if (isMediaFile) {
				diveder.setVisibility( View.VISIBLE );
				playMedia.setVisibility( View.VISIBLE );
			}
			
			
			LinearLayout move = (LinearLayout) view.findViewById( R.id.move_local_layout );
			move.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						// Moving one file uses a one-item moveList, since startMove's later steps
						// read moveList.
						if (moveList != null ) {
							moveList.clear();
							moveList = null;
						}
						moveList = new ArrayList<File>();
						moveList.add( selectedFile );
						if (uiHandler != null) {
							Message move = uiHandler.obtainMessage( ACTION_MOVE );
							uiHandler.sendMessage(move);
						}
					}
				} );
			LinearLayout copy = (LinearLayout) view.findViewById( R.id.copy_local_layout );
			// Copy needs no list, because startCopy takes the single-file path with selectedFile.
			copy.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (uiHandler != null) {
							Message copy = uiHandler.obtainMessage( ACTION_COPY );
							uiHandler.sendMessage(copy);
						}
					}
				} );
			LinearLayout delete = (LinearLayout) view.findViewById( R.id.delete_local_layout );
			// deleteList becomes just selectedFile. On 1 the confirmation opens at once; on 2 the
			// guide appears and handlePendingAction posts ACTION_DELETE after a grant; on 0
			// nothing happens.
			delete.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) { 						
						if (deleteList != null) {
							deleteList.clear();
							deleteList = null;
						}
						deleteList = new ArrayList<File>();
						deleteList.add( selectedFile );
						pendingAction = ACTION_DELETE;
						if (checkWritable(
									   selectedFile.getParentFile(),
									   MyApplication.getSavedUri(getActivity().getApplicationContext()),
									   getActivity().getApplicationContext()) == 1) {
							if (uiHandler != null ) {
								Message delete = uiHandler.obtainMessage( ACTION_DELETE );
								uiHandler.sendMessage(delete);
							}
						}
					}
				} );

			LinearLayout rename = (LinearLayout) view.findViewById( R.id.rename_local_layout );
			// Same flow as delete: the rename dialog opens at once when the tree works, or after a
			// grant through handlePendingAction.
			rename.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pendingAction = ACTION_RENAME;
						if (checkWritable(
									   selectedFile.getParentFile(),
									   MyApplication.getSavedUri(getActivity().getApplicationContext()),
									   getActivity().getApplicationContext()) == 1) {
							if (uiHandler != null) {
								Message rename = uiHandler.obtainMessage( ACTION_RENAME );
								uiHandler.sendMessage(rename);
							}
						}
					}
				} );
			LinearLayout openWith = (LinearLayout) view.findViewById( R.id.open_with_local_layout );
			openWith.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (uiHandler != null) {
							Message open = uiHandler.obtainMessage( ACTION_OPEN_WITH );
							uiHandler.sendMessage(open);
						}
					}
				} );

		}
		@Override public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			View view = inflator.inflate( R.layout.dialog_selection_local, container, false );
			return view; }

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog; }

		@Override public void onResume() {
			super.onResume();
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									   WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}
	private ContextMenuDialog contextMenuDialog = null;

	// Registers the receiver for the player's broadcasts with the app-wide LocalBroadcastManager,
	// and reads the display rotation that onConfigurationChanged compares against.
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// These action strings must match the checks in musicStateReceiver. The receiver is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("UPDATE AUDIO FILE NAME_SDCARD");
		filter.addAction("START_PROGRESSBAR_TIMER_SDCARD");
		filter.addAction("STOP_PROGRESSBAR_TIMER_SDCARD");
		filter.addAction("EXIT_FROM_NOTIFICATION_SDCARD");
		filter.addAction("UPDATE_PLAYNPAUSE_IMAGE_SDCARD");
		filter.addAction("STOP_MUSIC_PLAYER_SDCARD");
		LocalBroadcastManager.getInstance( getActivity().getApplicationContext() ).registerReceiver(musicStateReceiver, filter);
		WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		displayRotation = windowManager.getDefaultDisplay().getRotation();
	}

	// currentDir and uiHandler are already set, because onCreateView runs before this. The first
	// listing is skipped while MyApplication reports playback as active.
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		if (!MyApplication.isPlaybackActive()) {
			stopThumbnailLoader();
			thumbnailCache.clear();
			
			if (progressBar != null) progressBar.setVisibility( View.VISIBLE );
			listFilesTask = new ListFilesTask( uiHandler );
			listFilesTask.execute(currentDir);
		}
		super.onActivityCreated(savedInstanceState);
	}

	// Starts the thumbnail loader when the listing has images and thumbnails are enabled; its
	// callback draws each bitmap, redraws the list and fills thumbnailCache. In that case the
	// method returns early and keeps the cache. With a loader already running it falls through and
	// clears the cache; with no images or thumbnails off it stops the loader and clears the cache.
	public void updateThumbnails() {
		if (imageFiles != null && imageFiles.size() > 0 && showThumbnails) {
			if (thumbnailLoader == null) {
				thumbnailLoader = new ThumbnailDownloader<SquareImageView>(new Handler(), false);
				thumbnailLoader.setFileListener(new ThumbnailDownloader.FileListener<SquareImageView>() {
						@Override
						public void onFileDownloaded(SquareImageView target, Bitmap bitmap, File file) {
							// Results that arrive after the fragment is detached, or without a
							// bitmap, are dropped.
							if (isAdded() && bitmap != null) {
								target.setImageBitmap(bitmap);
								target.startFadeAnimation();
								getActivity().runOnUiThread( new Runnable() {
										@Override public void run() {
											adapter.notifyDataSetChanged();
										}
									}
								);
								thumbnailCache.put(file, bitmap);
							}
						}
					});
				thumbnailLoader.start();
				thumbnailLoader.createRequestHandler(); 
				return;
			}
		} else {
			stopThumbnailLoader();
		}
		thumbnailCache.clear();
	}

	// Handles request code 0, a folder chosen in FolderSelectionDialog with the same flow as
	// onFolderChosen, and request code 1, a document tree from the system picker. Any result other
	// than RESULT_OK is ignored, so a cancelled picker leaves pendingAction set.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
		Uri targetUri;
		if( requestCode == 0 ) {
			targetPath = (String) resultData.getSerializableExtra( MSG_FOLDER_EXTRA );
			// A target equal to currentDir, compared ignoring case, is refused before anything is
			// copied.
			if (currentDir.getAbsolutePath().equalsIgnoreCase(targetPath)) {
				DialogFragment dialog = new SameFolderErrorDialog();
				dialog.show( getActivity().getSupportFragmentManager(), "Same Folder Error");
				return;
			}
			if( !isMove ) {
				// Copies to device storage, or on any storage before Lollipop, skip the tree
				// check; SDCARD copies need it.
				if (storageMode == STORAGE_DEVICE || !StorageUtils.isLollipopOrLater()) {
					if (!isCopy) {
						startCopyOperation();
					} else if (isCopy) {
						isMoveOperation = false;
						showMultiCopyProgress();
					}
				}else if (storageMode == SDCARD) {
					pendingAction = ACTION_COPY;
					int result = checkWritable(
											   new File(targetPath),
											   MyApplication.getSavedUri(getActivity().getApplicationContext()),
											   getActivity().getApplicationContext());
					if (result ==  1) {
						if (!isCopy) {
							startCopyOperation();
						} else if (isCopy) {
							isMoveOperation = false;
							showMultiCopyProgress();
						}
					}
				}
			} else if( isMove ) {
				File file = new File( targetPath );
				// Unlike copies, moves always go through checkWritable, so on Lollipop and later a
				// move to device storage also waits for a saved tree URI.
				if (storageMode == STORAGE_DEVICE || !StorageUtils.isLollipopOrLater()) {
					pendingAction = ACTION_MOVE;
					int result = checkWritable(
											   file,
											   MyApplication.getSavedUri(getActivity().getApplicationContext()),
											   getActivity().getApplicationContext());
					if (result == 1) {
						if (copyList != null) {
							copyList.clear();
							copyList = null;
						}
						// copyList gets its own copy of moveList, so the copy step and the later
						// delete each have a separate list.
						copyList = new ArrayList<File>( moveList );
						isMoveOperation = true;
						showMultiCopyProgress();
					}
				} else if (storageMode == SDCARD) {
					pendingAction = ACTION_MOVE;
					int result = checkWritable(
											   file,
											   MyApplication.getSavedUri(getActivity().getApplicationContext()),
											   getActivity().getApplicationContext());
					if (result == 1) {
						if (copyList != null) {
							copyList.clear();
							copyList = null;
						}
						copyList = new ArrayList<File>(moveList);
						isMoveOperation = true;
						showMultiCopyProgress();
					}
				}
			}
		} else if (requestCode == 1) {
			if (StorageUtils.isLollipopOrLater()) {
				// targetUri is the tree the user picked.
				targetUri = resultData.getData();

				// only the root of a volume (nothing after the second ':') is accepted
				String uriString = Uri.decode(targetUri.toString());
				// The URI check works on the decoded string. The first cut drops everything up to
				// the scheme's ':', and the second keeps everything from the next ':' on. A tree
				// picked at a volume root ends in "<volume>:" and leaves just ":" (length 1), so
				// it is accepted. One picked at "<volume>:Music" leaves ":Music" (length 6), and
				// the guide is shown again. If the decoded string has no second ':', indexOf gives
				// -1, nothing is left, and the guide is shown again too.
				uriString = uriString.substring( uriString.indexOf(":") + 1);
				uriString = uriString.indexOf(":") < 0 ? "" : uriString.substring(uriString.indexOf(":"));
				if ( uriString.length() != 1 ) {
					showSafGuide();
				} else {
					// The URI is stored under the "URI" preference key, and the persistable grant
					// keeps read and write access across restarts; only then is the deferred
					// action replayed.
					if (targetUri != null) prefs.edit().putString( "URI", targetUri.toString()).apply();
					getActivity().getContentResolver().takePersistableUriPermission( targetUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
																			 | Intent.FLAG_GRANT_READ_URI_PERMISSION );

					handlePendingAction();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
    }

	// Replays the write action stored in pendingAction after a tree grant, then clears it. A value
	// that matches no case returns without clearing.
	public void handlePendingAction() {
		switch (pendingAction) {
		// A copy resumes in its single or multi form according to isCopy.
		case ACTION_COPY:
			if (!isCopy) {
				startCopyOperation();
			} else if (isCopy) {
				isMoveOperation = false;
				showMultiCopyProgress();
			}
			break;
		// A move resumes from moveList, as in onFolderChosen.
		case ACTION_MOVE:
			if (copyList != null) {
				copyList.clear();
				copyList = null;
			}
			copyList = new ArrayList<File>( moveList );
			isMoveOperation = true;
			showMultiCopyProgress();
			break;
		case ACTION_DELETE:
			if (uiHandler != null) {
				Message delete = uiHandler.obtainMessage( ACTION_DELETE );
				uiHandler.sendMessage(delete);
			}
			break;
		case ACTION_RENAME:
			if (uiHandler != null) {
				Message rename = uiHandler.obtainMessage( ACTION_RENAME );
				uiHandler.sendMessage(rename);
			}
			break;
		// Folder creation uses newFolderName and reloads the listing with the view disabled until
		// onListLoaded; if a folder of that name exists, the listing is left as it is.
		case ACTION_CREATE_FOLDER:
			File newFolder = new File(
									currentDir.getAbsolutePath() + File.separator + newFolderName);
			if (!newFolder.exists()) {
				DocumentPathResolver.resolvePathCreatingDirs(
															newFolder, MyApplication.getSavedUri(getActivity().getApplicationContext()),
															getActivity().getApplicationContext());
				(viewMode == 0 ? listView : gridView).setEnabled(false);
				listFilesTask = new ListFilesTask( uiHandler );
				listFilesTask.execute(currentDir);
			}
			break;
		default:
			return;
		}
		pendingAction = 0;
	}

	// Switches to the grid only when there is something to show. A new adapter over the same
	// fileList is installed, because getView reads viewMode only when it inflates a row.
	public void showGridView() {
		if( fileList != null && fileList.size() > 0 ) {
			viewMode = 1;
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			adapter = new FileListAdapter( getActivity(), R.layout.grid_entry, fileList);
			adapter.updateLayout(screenWidth, screenHeight);
			gridView.setAdapter(adapter);
			updateThumbnails();
		}
	}
	// List counterpart of showGridView.
	public void showListView() {
		if( fileList != null && fileList.size() > 0 ) {
			viewMode = 0;
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter = new FileListAdapter( getActivity(), R.layout.list_entry, fileList);
			listView.setAdapter(adapter);
			updateThumbnails();
		}
	}

	// Reached through OPERATION_MOVE_FINISH; reloads currentDir with the view disabled until the
	// new listing arrives.
	public void onMoveFinished() {
		showToast(getString(R.string.str_move_complete));
		(viewMode == 0 ? listView : gridView).setEnabled(false);
		listFilesTask = new ListFilesTask(uiHandler);
		listFilesTask.execute(currentDir);
	}

	// moveList must be filled before this runs; isCopy is left as it is.
	public void startMove() {

		if (contextMenuDialog != null) {
			contextMenuDialog.dismiss();
			contextMenuDialog = null;
		}

		isMove = true;
		if (MyApplication.isUsbConnected() && StorageUtils.isLollipopOrLater()) {
			driveSelectDialog = DriveSelectDialog.newInstance();
			driveSelectDialog.show( getActivity().getSupportFragmentManager(), "DriveSelecionDialogSdCard" );
		} else {
			showFolderSelect(true);
		}
	}

	// copyList must be filled before this runs; isCopy makes the later folder choice run
	// MultiCopyTask.
	public void startCopySelection() {

		isCopy = true;
		isMove = false;
		if (MyApplication.isUsbConnected() && StorageUtils.isLollipopOrLater()) {
			driveSelectDialog = DriveSelectDialog.newInstance();
			driveSelectDialog.show( getActivity().getSupportFragmentManager(), "DriveSelecionDialogSdCard" );
		} else {
			showFolderSelect(true);
		}
	}

	// Hands selectedFile to another app with ACTION_VIEW. The MIME type comes from the lowercased
	// extension: text/plain by default, replaced by the system MimeTypeMap's answer, and then by
	// the table below when the extension is listed there.
	public void openFile() {
		if (contextMenuDialog != null) {
			contextMenuDialog.dismiss();
			contextMenuDialog = null;
		}

		Intent intent = new Intent( Intent.ACTION_VIEW );
		String name = selectedFile.getName();
		String ext = null;
		// Only the part after the last dot counts: "clip.backup.MP4" gives "mp4", and "notes"
		// gives no extension.
		final int lastPos = name.lastIndexOf('.');
		if (lastPos != -1) {
			ext = selectedFile.getName().substring(lastPos + 1).toLowerCase();
		}

		// This is the fallback for names without an extension or with one the system does not know.
		String type = "text/plain";
		if (ext != null) {
			// The table overrides the system answer for the extensions it lists; an extension that
			// neither knows stays text/plain.
			String known = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (known != null) type = known;
				
			if      ( ext.equals( "mp4" ) )  type = "video/mp4"; 
			else if ( ext.equals( "avi" ) )  type = "video/x-msvideo"; 
			else if ( ext.equals( "mkv" ) )  type = "video/x-matroska";
			else if ( ext.equals( "wmv" ) )  type = "video/x-ms-wmv";
			else if ( ext.equals( "flv" ) )  type = "video/x-flv";
			else if ( ext.equals( "mov" ) )  type = "video/quicktime";
			else if ( ext.equals( "mpg" ) )  type = "video/mpeg";
			else if ( ext.equals( "mpeg" ) ) type = "video/mpeg";
			else if ( ext.equals( "m4v" ) )  type = "video/x-m4v";
			else if ( ext.equals( "webm" ) ) type = "video/webm";
			else if ( ext.equals( "3gp" ) )  type = "video/3gpp";
			else if ( ext.equals( "ts" ) )   type = "video/mp2t";
			else if ( ext.equals( "mp3" ) )  type = "audio/mpeg";
			else if ( ext.equals( "flac" ) ) type = "audio/flac";
			else if ( ext.equals( "ogg" ) )  type = "audio/ogg";
			else if ( ext.equals( "wav" ) )  type = "audio/x-wav";
			else if ( ext.equals( "mid" ) )  type = "audio/midi";
			else if ( ext.equals( "m4a" ) )  type = "audio/m4a";
			else if ( ext.equals( "jpg" ) )  type = "image/jpeg";
			else if ( ext.equals( "jpeg" ) ) type = "image/jpeg";
			else if ( ext.equals( "png" ) )  type = "image/png";
			else if ( ext.equals( "bmp" ) )  type = "image/bmp";
			else if ( ext.equals( "gif" ) )  type = "image/gif";
			else if ( ext.equals( "tiff" ) ) type = "image/tiff";
			else if ( ext.equals( "pdf" ) )  type = "application/pdf";
			else if ( ext.equals( "txt" ) )  type = "text/plain";
			else if ( ext.equals( "zip" ) )  type = "application/zip";
			else if ( ext.equals( "tar" ) )  type = "application/x-tar";
			else if ( ext.equals( "doc" ) )  type = "application/msword";
			else if ( ext.equals( "ppt" ) )  type = "application/vnd.ms-powerpoint";
			else if ( ext.equals( "xls" ) )  type = "application/vnd.ms-excel";
			else if ( ext.equals( "apk" ) )  type = "application/vnd.android.package-archive";
		} 
		// On Nougat and later a FileProvider content URI is sent with a read grant; older versions
		// get a file URI.
		if (StorageUtils.isNougatOrLater()) {
			// The file is rebuilt from currentDir and the name, which is the same entry as
			// selectedFile when selectedFile comes from this listing.
			File file = new File(currentDir.getAbsolutePath(), selectedFile.getName());
			Uri contentUri = FileProvider.getUriForFile( getActivity().getApplicationContext(),
															  "com.caldeto.usbotg.fileprovider", file);
			
			intent.setDataAndType( contentUri, type );
			intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		} else {
			intent.setDataAndType( Uri.fromFile( selectedFile ), type );
		}

		try {
			startActivity( intent );
		} catch ( ActivityNotFoundException e ) {
			showToast(getString(R.string.str_no_app_for_running_msg));
		}
	}

	// Opens the selected media file inside the app: audio starts the bound player, and images open
	// the photo viewer. In both cases thumbnails stop first.
	public void openMediaFile() {
		if (contextMenuDialog != null) {
			contextMenuDialog.dismiss();
			contextMenuDialog = null;
		}
		stopThumbnailLoader();
		if (StorageUtils.hasAudioExtension( selectedFile.getName() )) {
			// isBusy blocks item taps until the receiver's START_PROGRESSBAR_TIMER_SDCARD branch
			// clears it.
			isMusicPlaying = true;
			isBusy = true;
			startMusicPlayback();
		} else if (StorageUtils.hasImageExtension( selectedFile.getName() )) {
			// This flag makes onResume restart thumbnails when the viewer closes, since they were
			// stopped above.
			MyApplication.setActivityVisible( true );
			openPhotoViewer();
		}
	}

	// Lets the user pick the destination drive. Each row posts PREPARE_COPY_MOVE with TRUE for
	// device storage or FALSE for the SD card, and the handler passes that Boolean to
	// showFolderSelect.
	@SuppressLint("InflateParams")
	public static class DriveSelectDialog extends DialogFragment {
		public static DriveSelectDialog newInstance() {
			DriveSelectDialog dialog = new DriveSelectDialog();
			return dialog; }
		@Override public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			TextView title = (TextView)view.findViewById(R.id.dialogSelectDriveTitle);
			title.setText(getString( R.string.str_select_drive ));

			LinearLayout storage_device = (LinearLayout) view.findViewById( R.id.local_drive_layout );
			storage_device.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						if (uiHandler != null) {
							Message prepareCopyMoveMsg = uiHandler.obtainMessage(PREPARE_COPY_MOVE, Boolean.TRUE);
							uiHandler.sendMessage(prepareCopyMoveMsg);
						}
					}
				} );
			LinearLayout sdcard_device = (LinearLayout) view.findViewById( R.id.sdcard_drive_layout );
			sdcard_device.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						if (uiHandler != null) {
							Message prepareCopyMoveMsg = uiHandler.obtainMessage(PREPARE_COPY_MOVE, Boolean.FALSE);
							uiHandler.sendMessage(prepareCopyMoveMsg);
						}
					}
				} );
		}
		@Override public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			View view = inflator.inflate( R.layout.dialog_select_drive, container, false );
			return view; }

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog; }

		@Override public void onResume() {
			super.onResume();
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									   WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}
	private DriveSelectDialog driveSelectDialog = null;

	// This is the callback path for a chosen folder. It mirrors request code 0 in onActivityResult: it refuses
	// the current folder as target, then starts a single copy, a multi copy or a move.
	@Override public void onFolderChosen(String selectedFolder) {

		// The picker dialog is closed before the target is checked.
		if (folderSelectDialog != null) {
			folderSelectDialog.dismiss();
			folderSelectDialog = null;
		}
		targetPath = selectedFolder;
		if (currentDir.getAbsolutePath().equalsIgnoreCase(targetPath)) {
			DialogFragment dialog = new SameFolderErrorDialog();
			dialog.show( getActivity().getSupportFragmentManager(), "Same Folder Error");
			return;
		}
		if(!isMove) {
			if (storageMode == STORAGE_DEVICE || !StorageUtils.isLollipopOrLater()) {
				if (!isCopy) {
					startCopyOperation();
				} else if (isCopy) {
					isMoveOperation = false;
					showMultiCopyProgress();
				}
			} else if (storageMode == SDCARD) {
				// pendingAction is set before the check, so a later grant resumes the copy.
				pendingAction = ACTION_COPY;
				int result = checkWritable(
										   new File(targetPath),
										   MyApplication.getSavedUri(getActivity().getApplicationContext()),
										   getActivity().getApplicationContext());
				if (result ==  1) {
					if (!isCopy) {
						startCopyOperation();
					} else if (isCopy) {
						isMoveOperation = false;
						showMultiCopyProgress();
					}
				}
			}
		} else if (isMove) {
			File file = new File( targetPath );
			if (storageMode == STORAGE_DEVICE || !StorageUtils.isLollipopOrLater()) {
				pendingAction = ACTION_MOVE;
				int result = checkWritable(
										   file, MyApplication.getSavedUri(getActivity().getApplicationContext()),
										   getActivity().getApplicationContext());
				if (result == 1) {
					if (copyList != null) {
						copyList.clear();
						copyList = null;
					}
					copyList = new ArrayList<File>( moveList );
					isMoveOperation = true;
					showMultiCopyProgress();
				}
			} else if (storageMode == SDCARD) {
				pendingAction = ACTION_MOVE;
				int result = checkWritable(
										   file, MyApplication.getSavedUri(getActivity().getApplicationContext()),
										   getActivity().getApplicationContext());
				if (result == 1) {
					if (copyList != null) {
						copyList.clear();
						copyList = null;
					}
					copyList = new ArrayList<File>( moveList );
					isMoveOperation = true;
					showMultiCopyProgress();
				}
			}
		}
	}

	// Builds the playlist from audioFiles, binds MusicPlayServiceSdCard and shows the player area.
	// onServiceConnected hands the service the index, the playlist and currentDir, and then starts
	// it.
	public void startMusicPlayback() {

		if (audioFiles == null) return;
		audioFileNames.clear();
		if(audioFiles != null && audioFiles.size() > 0) {
			// If no name matches, audioIndex keeps its earlier value.
			for(int i = 0; i < audioFiles.size(); i++) {
				if(selectedFile.getName().equals(audioFiles.get(i).getName())) {
					audioIndex = i;
				}
				audioFileNames.add(audioFiles.get(i).getName());
			}
		}

		playingFileNameText = (TextView)rootView.findViewById(R.id.playingFileNameLocal);

		serviceConnection = new ServiceConnection(){
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					MusicPlayServiceSdCard.MusicBinder binder = (MusicPlayServiceSdCard.MusicBinder)service;
					musicService = binder.getService();
					// The index, the playlist and the folder are handed over before the service is
					// started.
					musicService.setCurrentSongIndex(audioIndex);
					musicService.setPlaylist(audioFileNames);
					musicService.setMusicDirectory(currentDir);
					playPauseButton.setImageResource(R.drawable.ic_media_pause);
					// Starting the service once it is bound keeps it running after an unbind,
					// until stopService in stopMusicPlayback or onDestroy.
					getActivity().getApplicationContext().startService(musicServiceIntent);
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					musicService = null;
				}
			};
		
		musicServiceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceSdCard.class);
		// isServiceBound keeps a second bind from happening while a binding exists;
		// stopMusicPlayback and onDestroy clear it when they unbind.
		if (!isServiceBound) {
			getActivity().getApplicationContext().bindService(musicServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			isServiceBound = true;
		}
		LinearLayout musicControlArea = (LinearLayout)rootView.findViewById(R.id.musicLayoutLocal);
		musicControlArea.setVisibility(View.VISIBLE);

		shuffleButton.setImageResource( R.drawable.ic_media_shuffle );
		repeatButton.setImageResource( R.drawable.ic_media_repeat );

		// audioIndex must lie inside audioFileNames here.
		playingFileNameText.setText(audioFileNames.get(audioIndex));
	}

	public ImageButton playPauseButton = null;
	public ImageButton prevButton = null;
	public ImageButton nextButton = null;
	public ImageButton shuffleButton = null;
	public ImageButton repeatButton = null;
	public ImageButton forwardButton = null;
	public ImageButton replayButton = null;
	public SeekBar seekBar = null;
	public TextView currentPositionText = null;
	public TextView durationText = null;
	public MusicPlayServiceSdCard musicService = null;
	public Intent musicServiceIntent = null;
	public ServiceConnection serviceConnection = null;
	public TextView playingFileNameText = null;
	public boolean isServiceBound = false;
	public int musicDuration = 0;

	// Switches the running player to the tapped track without binding again. The first name match
	// sets audioIndex, and the bar is reset to 0 of 100. The updater stays off until it is posted
	// again, which the receiver's START_PROGRESSBAR_TIMER_SDCARD branch does.
	public void resumeMusicPlayback() {
	
		if (audioFiles != null && audioFiles.size() > 0) {
			for (int i = 0; i < audioFiles.size(); i++) {
				if (selectedFile.getName().equals(audioFiles.get(i).getName())) {
					audioIndex = i;
					break;
				}
			}
		}
		playPauseButton.setImageResource(R.drawable.ic_media_pause);
		handler.removeCallbacks(progressUpdater);
		seekBar.setProgress(0);
		seekBar.setMax(100);
		musicService.playSongAt(audioIndex);
	}

	public int selectedImagePosition = 0;

	// Starts the photo viewer with the absolute paths of every image in the listing and the
	// position of selectedFile among them.
	public void openPhotoViewer() {
		if (imageFiles == null) return;
		
		imageFileNames.clear();
		if(imageFiles != null && imageFiles.size() > 0) {
			for(int i = 0; i < imageFiles.size(); i++) {
				if(selectedFile.getName().equals(imageFiles.get(i).getName())) {
					selectedImagePosition = i; }
				imageFileNames.add( imageFiles.get(i).getAbsolutePath() );
			}
		}
		// The viewer is started by its action string, and the extra keys must match the ones the
		// viewer reads.
		Intent photoViewerIntent = new Intent("com.caldeto.showimage.PhotoViewerActivity");
		photoViewerIntent.putExtra("strIsUsbDevice", 0);
		photoViewerIntent.putExtra("strSelectedPhotoPosition", selectedImagePosition);
		photoViewerIntent.putStringArrayListExtra("strAllPhotoFileNamesArray", imageFileNames);
		startActivity( photoViewerIntent );
	}

	// Static Handler on the main looper that holds only a weak link to the fragment, so dialogs
	// and tasks can post codes without holding the fragment. setOuter points it at the new
	// fragment instance when the view is recreated.
	private static class UiHandler extends Handler {
		private WeakReference<LocalStorageFragment2> outerRef = null;
		UiHandler(LocalStorageFragment2 outer) {
			outerRef = new WeakReference<LocalStorageFragment2>(outer);
		}
		public void setOuter(LocalStorageFragment2 outer) {
			// The old reference is cleared before the new one replaces it.
			outerRef.clear();
			outerRef = new WeakReference<LocalStorageFragment2>(outer);
		}
		@Override public void handleMessage(Message inputMessage) {
			LocalStorageFragment2 outer = outerRef.get();
			switch (inputMessage.what) {
			case ACTION_COPY:
				outer.startCopy();
				break;
			case ACTION_MOVE:
				outer.startMove();
				break;
			case ACTION_DELETE:
				outer.showDeleteConfirm();
				break;
			case ACTION_RENAME:
				outer.showRenameDialog();
				break;
			// Any message with code 16 lands here; ACTION_CREATE_FOLDER has the same value but is
			// only stored in pendingAction, never posted.
			case ACTION_OPEN_WITH:
				outer.openFile();
				break;
			case ACTION_PLAY_MEDIA:
				outer.openMediaFile();
				break;
			case OPERATION_DELETE_FINISH:
				outer.onDeleteFinished((File)inputMessage.obj);
				break;
			case OPERATION_MOVE_FINISH:
				outer.onMoveFinished();
				break;
			case OPERATION_DOC_COPY_CANCELED:
				outer.cancelCopyTasks();
				break;
			case OPERATION_DOC_COPY_FINISH:
				outer.onDocCopyFinished();
				break;
			case OPERATION_COPY_CANCELED:
				outer.cancelMultiCopy();
				break;
			case OPERATION_COPY_FINISH:
				outer.onCopyFinished(inputMessage.arg1);
				break;
			case OPERATION_DELETE_START:
				outer.startDelete();
				break;
			case OPERATION_LIST_LOAD_FINISH:
				outer.onListLoaded((File)inputMessage.obj);
				break;
			case OPERATION_REFRESH_LIST:
				outer.refreshList();
				break;
			// obj carries the Boolean from DriveSelectDialog, true for device storage.
			case PREPARE_COPY_MOVE:
				outer.showFolderSelect((Boolean)inputMessage.obj);
				break;
			case SAF_LOCATION_REQUEST:
				outer.openDocumentTreePicker();
				break;
			case SAF_GUIDE_DIALOG_POPUP:
				outer.showSafGuide();
				break;
			default:
				break;
			}
			super.handleMessage(inputMessage);
		}
	}

	// Screen size in pixels, set in onCreateView and onConfigurationChanged; displayRotation is
	// the rotation the grid layout was last computed for.
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int displayRotation = 0;
	// ArrayAdapter over fileList with two row types, file (0) and folder (1), so a recycled row
	// always has the layout of its type; only file rows in list mode have a size view. Grid rows
	// take their icon size from updateLayout.
	private class FileListAdapter extends ArrayAdapter<File> {
		private Context context;
		private LayoutInflater inflater;
		private List<File> items;
		private int gridColumnsWidth = 0;
		private int gridItemSize = 0;
		private LinearLayout.LayoutParams gridLayoutParams = null;
		/**
		 * Keeps the list itself in items, which getItemViewType and getView index by position.
		 */
		private FileListAdapter( Context context, int itemId, ArrayList<File> objects ) {
			super(context, itemId, objects);
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.items = objects;
		}

		/**
		 * Sets the column count and icon size from the width and displayRotation. In portrait,
		 * 1080 px gives 4 columns of 270 px and an icon of 270 / 3 * 2 = 180 px. In landscape,
		 * 1920 px gives 6 columns of 320 px and 320 / 3 * 2 = 212 px, because the division
		 * truncates first.
		 */
		synchronized private void updateLayout(int width, int height) {
			gridColumnsWidth = width;
			// Rotations 0 and 2 are portrait, 1 and 3 landscape.
			if (displayRotation == 0 || displayRotation == 2) {
				gridView.setNumColumns(4);
				gridItemSize = gridColumnsWidth / 4;
				
			} else if ( displayRotation == 1 || displayRotation == 3) {
				gridView.setNumColumns(6);
				gridItemSize = gridColumnsWidth / 6;
			} 
			// Grid icons inflated after this call all get this one LayoutParams object, centred
			// with 20 px margins.
			gridLayoutParams = new LinearLayout.LayoutParams(gridItemSize / 3 * 2, gridItemSize / 3 * 2);
			gridLayoutParams.gravity = Gravity.CENTER;
			gridLayoutParams.setMargins(20,20,20,20);
		}

		@Override
		public void remove(File object) {
			super.remove(object);
		}

		private static final int TYPE_COUNT = 2;
		@Override public int getViewTypeCount() { return TYPE_COUNT; }
		/**
		 * Folders are type 1 and everything else is 0; getViewTypeCount must stay 2 to match.
		 */
		@Override public int getItemViewType(int position) {
			File file = items.get(position);
			if (!file.isDirectory()) return 0;
			else return 1;
		}

		private File file;
		@Override public View getView(int position, View row, ViewGroup parent) {
			file = items.get( position );
			int type = getItemViewType( position );
			ViewHolder holder;

			// A row is inflated only when none is recycled; the holder caches its views in the
			// row's tag.
			if( row == null ) {
				holder = new ViewHolder();
				if( viewMode == 0 ) {
					if( type == 1 ) {
						row = inflater.inflate( R.layout.list_entry_for_folder, parent, false );
					} else {
						row = inflater.inflate( R.layout.list_entry, parent, false );
						holder.sizeView = (TextView) row.findViewById( R.id.size_entry );
					}
					holder.thumbnailView = (SquareImageView) row.findViewById( R.id.imageView);
					holder.nameView = (TextView) row.findViewById( R.id.name_entry );
					holder.container = (LinearLayout) row.findViewById( R.id.container );
				}else if( viewMode == 1 ) {
					row = inflater.inflate( R.layout.grid_entry, parent, false );
					holder.thumbnailView = (SquareImageView) row.findViewById( R.id.grid_icon );
					holder.thumbnailView.setLayoutParams(gridLayoutParams);
					holder.nameView = (TextView) row.findViewById( R.id.grid_name );
					holder.container = (LinearLayout) row.findViewById( R.id.grid_entry_container );
				}
				row.setTag( holder );
			} else {
				holder = (ViewHolder) row.getTag();
			}
			String name = file.getName();
			holder.nameView.setText( name );

			// Folders only get an icon and return early, so they never touch sizeView or the
			// thumbnails.
			if (file.isDirectory()) {
				if( viewMode == 0 ) {
					holder.thumbnailView.setImageResource( R.drawable.ic_folder );
				} else if( viewMode == 1 ) {
					holder.thumbnailView.setImageResource( R.drawable.ic_folder_for_grid );
				}
				return row; 
			} else if( !file.isDirectory() ) {
				// Size text is set only in list mode, since grid rows have no size view.
				if (viewMode == 0) {
					holder.sizeView.setText( StorageUtils.formatFileSize( file.length() ) );
				}
				// A cached thumbnail takes priority over the type icon. Only image files are
				// queued for loading, and only while a loader exists.
				if (!thumbnailCache.isEmpty() && thumbnailCache.get(file) != null) {
					holder.thumbnailView.setImageBitmap(thumbnailCache.get(file));
				} else {
					if( StorageUtils.hasVideoExtension( file.getName() )) {
						if( viewMode == 0 ) {
							holder.thumbnailView.setImageResource( R.drawable.ic_video );
						} else if( viewMode == 1 ) {
							holder.thumbnailView.setImageResource( R.drawable.ic_video_for_grid );
						}
					} else if (StorageUtils.hasAudioExtension( file.getName() )) {
						if( viewMode == 0 ) {
							holder.thumbnailView.setImageResource( R.drawable.ic_audio );
						} else if( viewMode == 1 ) {
							holder.thumbnailView.setImageResource( R.drawable.ic_audio_for_grid );
						}
					} else if (StorageUtils.hasImageExtension( file.getName() ) ) {
						if( viewMode == 0 ) {
							holder.thumbnailView.setImageResource( R.drawable.ic_photo );
						} else if( viewMode == 1 ) {
							holder.thumbnailView.setImageResource( R.drawable.ic_photo_for_grid );
						}

						// Images are queued to the loader only while thumbnails are on and a
						// loader exists; its callback later swaps the icon for the bitmap and
						// caches it.
						if ( StorageUtils.hasImageExtension( file.getName() ) &&  showThumbnails ) {
							if (thumbnailLoader != null) {
								thumbnailLoader.queueFile(holder.thumbnailView, file);
							}
						}
					}else {
						if( viewMode == 0 ) {
							holder.thumbnailView.setImageResource( R.drawable.ic_file );
						} else if( viewMode == 1 ) {
							holder.thumbnailView.setImageResource( R.drawable.ic_file_for_grid );
						}
					}
				}
			}
			return row;
		}
		/**
		 * Views of one row, cached in the row's tag; sizeView stays null for folder rows and grid
		 * rows.
		 */
		private class ViewHolder {
			public SquareImageView thumbnailView;
			public TextView nameView;
			public TextView sizeView;
			private LinearLayout container;
		}
	}

	// Kept in safGuideDialog so that openDocumentTreePicker can dismiss it.
	public void showSafGuide() {
		safGuideDialog = new SafGuideDialog();
		safGuideDialog.show( getActivity().getSupportFragmentManager(), "GuideDialogOfSAFSdCard" );
	}

	// Explains the tree grant. OK posts SAF_LOCATION_REQUEST, which opens the picker; Cancel only
	// closes the dialog and leaves pendingAction set.
	@SuppressLint("InflateParams")
	public static class SafGuideDialog extends DialogFragment {

		@Override public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			TextView title = (TextView)view.findViewById(R.id.dialogGuideSAFTitle);
			title.setText(getString( R.string.str_guide_saf_title ));
			Button cancelButton = (Button) view.findViewById(R.id.btn_dialogGuideSAF_cancel);
			Button okButton = (Button) view.findViewById(R.id.btn_dialogGuideSAF_ok);
			cancelButton.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						getDialog().dismiss();
					}
				} );
			okButton.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						if (uiHandler != null) {
							Message startSafProcess = uiHandler.obtainMessage(SAF_LOCATION_REQUEST);
							uiHandler.sendMessage(startSafProcess);
						}
					}
				} );
		}

		@Override public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
			View view = inflator.inflate( R.layout.dialog_guide_saf, container, false );
			return view; }

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog; }

		@Override public void onResume() {
			super.onResume();
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
									   WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	private SafGuideDialog safGuideDialog = null;

	private FolderSelectionDialog folderSelectDialog = null;
	
	// Builds the view and fresh shared lists each time, resets browsing to rootPath, reads the
	// preferences and wires the list, the grid and the player controls. Both views start hidden;
	// showListView and showGridView are the methods here that make one visible.
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// A handler from an earlier instance is kept and retargeted, so dialogs that use the
		// static field reach this fragment.
		if (uiHandler == null) uiHandler = new UiHandler( LocalStorageFragment2.this );
		else uiHandler.setOuter(LocalStorageFragment2.this);
		rootView = inflater.inflate( R.layout.fragment_localstorage, container, false );

		// New list objects replace any left by an earlier instance.
		fileList = new ArrayList<File>();
		allFileList = new ArrayList<File>();
		audioFiles = new ArrayList<File>();
		imageFiles = new ArrayList<File>();
		audioFileNames = new ArrayList<String>();
		imageFileNames = new ArrayList<String>();
		rootPath = MyApplication.getRemovableStoragePath();
		parentPath = "";
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// These preference keys are shared with onResume, which reads them again.
		showThumbnails = prefs.getBoolean( "secondCheckBoxPref", true );
		showHiddenFiles = prefs.getBoolean( "thirdCheckBoxPref", false );
		listClickAction = prefs.getString("listClickMediaFilePref", getString(R.string.str_pref_list_default));

		currentDir = new File( rootPath );
		pathTextView = (TextView) rootView.findViewById( R.id.currentPathForLocal );
		pathTextView.setText(currentDir.getPath() + File.separator);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Activity activity = getActivity();
		activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		setupListView();
		setupGridView();
		viewMode = 0;
		gridView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		progressBar =(ProgressBar)rootView.findViewById(R.id.loadingFilesProgressLocal);
		progressBar.setVisibility(View.INVISIBLE);

		LinearLayout musicControlArea = (LinearLayout)rootView.findViewById(R.id.musicLayoutLocal);
		musicControlArea.setVisibility(View.GONE);
		playPauseButton = (ImageButton) rootView.findViewById( R.id.btn_playnpauseLocal );
		playPauseButton.setImageResource( R.drawable.ic_media_pause );
		// The icon is set from the state before the toggle: while playing it shows play, while
		// paused it shows pause. Taps before the track is prepared are ignored.
		playPauseButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (musicService != null) {
						if ( !musicService.isPrepared() ) return;
						if ( musicService.isPlaying() ) {
							playPauseButton.setImageResource( R.drawable.ic_media_play );
						} else if(!musicService.isPlaying()) {
							playPauseButton.setImageResource( R.drawable.ic_media_pause );
						}
						musicService.togglePlayPause();
					}
				}
			} );
		prevButton = (ImageButton) rootView.findViewById( R.id.btn_prevLocal );
		// Previous and next reset the bar and stop the updater; the receiver's
		// START_PROGRESSBAR_TIMER_SDCARD branch is what posts it again.
		prevButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (musicService != null) {
						if ( !musicService.isPrepared() ) return;
						playPauseButton.setImageResource( R.drawable.ic_media_pause );
						handler.removeCallbacks(progressUpdater);
						seekBar.setProgress(0);
						seekBar.setMax(100);
						musicService.playPrevious();
					}
				}
			} );
		nextButton = (ImageButton) rootView.findViewById( R.id.btn_nextLocal );
		nextButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (musicService != null) {
						if ( !musicService.isPrepared() ) return;
						playPauseButton.setImageResource( R.drawable.ic_media_pause );
						handler.removeCallbacks(progressUpdater);
						seekBar.setProgress(0);
						seekBar.setMax(100);
						musicService.playNext();
					}
				}
			} );
		shuffleButton = (ImageButton) rootView.findViewById( R.id.btn_shuffleLocal );
		shuffleButton.setImageResource( R.drawable.ic_media_shuffle );
		// Shuffle and repeat-one exclude each other: pressing either button first turns the other
		// off and resets its icon.
		shuffleButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (musicService != null) {
						musicService.repeatOne = false;
						repeatButton.setImageResource( R.drawable.ic_media_repeat );
						if(!musicService.shuffleEnabled) {
							musicService.shuffleEnabled = true;
							shuffleButton.setImageResource( R.drawable.ic_media_shuffle_on );
							showToast(getString(R.string.str_shuffle_on));
						} else {
							musicService.shuffleEnabled = false;
							shuffleButton.setImageResource( R.drawable.ic_media_shuffle );
							showToast(getString(R.string.str_shuffle_off));
						}
					}
				}
			} );
		repeatButton = (ImageButton) rootView.findViewById( R.id.btn_repeatLocal );
		repeatButton.setImageResource( R.drawable.ic_media_repeat );
		repeatButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (musicService != null) {
						musicService.shuffleEnabled = false;
						shuffleButton.setImageResource( R.drawable.ic_media_shuffle );
						if(!musicService.repeatOne) {
							musicService.repeatOne = true;
							repeatButton.setImageResource( R.drawable.ic_media_repeat_on );
							showToast(getString(R.string.str_repeat_on));
						} else {
							musicService.repeatOne = false;
							repeatButton.setImageResource( R.drawable.ic_media_repeat );
							showToast(getString(R.string.str_repeat_off));
						}
					}
				}
			} );
		forwardButton = (ImageButton) rootView.findViewById( R.id.btn_forwardLocal );
		forwardButton.setImageResource( R.drawable.ic_media_forward );
		// Skips 10000 ahead in the service's position units, only when the result is before the
		// track's end; near the end nothing happens. The updater is posted again either way.
		forwardButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if( musicService != null ) {
						handler.removeCallbacks(progressUpdater);
						int currentPosition = musicService.getPlaybackPosition();
						int skipForwardTime = currentPosition + 10000;
						if (skipForwardTime < musicService.getTrackDuration()) {
							musicService.seekTo(skipForwardTime);
						}
						handler.postDelayed(progressUpdater, 100);
					}
				}
			} );
		replayButton = (ImageButton) rootView.findViewById( R.id.btn_replayLocal );
		replayButton.setImageResource( R.drawable.ic_media_replay );
		// Skips 10000 back only when the result stays above 0: from 4000 the target would be
		// -6000, so no seek happens.
		replayButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (musicService != null) {
						handler.removeCallbacks(progressUpdater);
						int currentPosition = musicService.getPlaybackPosition();
						int skipBackTime = currentPosition - 10000;
						if(skipBackTime > 0) {
							musicService.seekTo(skipBackTime);
						}
						handler.postDelayed(progressUpdater, 100);
					}
				}
			});
		seekBar = (SeekBar) rootView.findViewById( R.id.playMusicProgressBarLocal );
		seekBar.setPadding(0, 0, 0, 0);
		// While the thumb is dragged the updater is stopped so it does not move the bar. On
		// release the 0..100 bar value is scaled to the track length with scaleByPercent, and the
		// updater resumes.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					handler.removeCallbacks(progressUpdater);
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					handler.removeCallbacks(progressUpdater);
					if( musicService != null ) {
						int playDur = musicService.getTrackDuration();
						int newProgress = StorageUtils.scaleByPercent(seekBar.getProgress(), playDur);
						musicService.seekTo( newProgress );
						handler.postDelayed(progressUpdater, 100);
					}
				}
			});
		currentPositionText = (TextView) rootView.findViewById( R.id.curPosOfSongTextView );
		durationText = (TextView) rootView.findViewById( R.id.totalDurationOfSongTextView );

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		// Back handling, in order: clear the action-mode flag, else stop the music, else go up one
		// folder unless currentDir is rootPath. At the root false is returned, so the activity
		// handles Back.
		rootView.setOnKeyListener(new View.OnKeyListener() {
				@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						switch(keyCode) {
						case KeyEvent.KEYCODE_BACK:
							isBusy = false;
							if( isActionModeActive ) {
								isActionModeActive = false;
								return true;
							} else if( isMusicPlaying ) {
								stopMusicPlayback();
								return true;
							}
							if( !currentDir.getAbsolutePath().equalsIgnoreCase( rootPath ) ) {
								listView.smoothScrollBy(0, 0);
								(viewMode == 0 ? listView : gridView).setEnabled(false);
								fileList.clear();
								allFileList.clear();
								// parentPath was stored by the last listing of a folder other than
								// the root.
								currentDir = new File( parentPath );
								pathTextView.setText(currentDir.getPath() + File.separator);
								stopThumbnailLoader();
								thumbnailCache.clear();
								if (progressBar != null) progressBar.setVisibility( View.VISIBLE );
								listFilesTask = new ListFilesTask( uiHandler );
								listFilesTask.execute( currentDir );
								return true;
							}
						}
					}
					return false;
				}
			});

		return rootView;
	}

	// Cancels the copy, multi-copy and delete tasks, stops and unbinds the player if music is
	// playing, and undoes the receiver registration made in onCreate.
	@Override public void onDestroy() {
		if (copyTaskRef != null) copyTaskRef.cancel(true);
		if (multiCopyTaskRef != null) multiCopyTaskRef.cancel(true);
		if (deleteTaskRef != null) deleteTaskRef.cancel(true);
		
		if (isMusicPlaying) {
			if (musicService != null) {
				handler.removeCallbacks(progressUpdater);
				playPauseButton.setImageResource( R.drawable.ic_media_play );
				musicService.releaseResources();
				musicServiceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceSdCard.class);
				getActivity().getApplicationContext().stopService(musicServiceIntent);
				if(isServiceBound && serviceConnection != null) {
					getActivity().getApplicationContext().unbindService(serviceConnection);
					isServiceBound = false;
					serviceConnection = null;
				}
				musicServiceIntent = null;
			}
		}
		isMusicPlaying = false;
		LocalBroadcastManager.getInstance( getActivity().getApplicationContext() ).unregisterReceiver(musicStateReceiver);
		stopThumbnailLoader();
		thumbnailCache.clear();
		super.onDestroy();
	}

	// Ends playback fully: it releases the player, then stops the started service and unbinds it,
	// since a service that is both started and bound only ends after both. Then it resets the
	// controls and hides the player area.
	public void stopMusicPlayback() {
		if (musicService != null) {
			handler.removeCallbacks(progressUpdater);
			playPauseButton.setImageResource( R.drawable.ic_media_play );
			musicService.releaseResources();
			musicServiceIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceSdCard.class);
			getActivity().getApplicationContext().stopService(musicServiceIntent);
			if(isServiceBound && serviceConnection != null) {
				getActivity().getApplicationContext().unbindService(serviceConnection);
				isServiceBound = false;
				serviceConnection = null;
			}
			musicServiceIntent = null;
		}
		isMusicPlaying = false;
		seekBar.setProgress( 0 );
		seekBar.setMax( 100 );
		if (musicService != null) musicService.shuffleEnabled = false;
		shuffleButton.setImageResource( R.drawable.ic_media_shuffle );
		if (musicService != null) musicService.repeatOne = false;
		repeatButton.setImageResource( R.drawable.ic_media_repeat );
		LinearLayout musicControlArea = (LinearLayout)rootView.findViewById(R.id.musicLayoutLocal);
		musicControlArea.setVisibility( View.GONE );
		pathTextView.setText( currentDir.getPath() + File.separator );
		currentPositionText.setText("");
		durationText.setText("");
		isBusy = false;
	}

	// Main-thread end of ListFilesTask: hides the spinner, installs a new adapter over fileList
	// for the current viewMode, enables the view again and restarts thumbnails.
	public void onListLoaded(File targetDir) {
		
		if( progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		listFilesTask = null;
		if( viewMode == 0 ) {
			adapter = new FileListAdapter( getActivity(), R.layout.list_entry, fileList);
			listView.setAdapter(adapter);
			listView.setEnabled(true);
		} else if( viewMode == 1 ) {
			adapter = new FileListAdapter( getActivity(), R.layout.grid_entry, fileList);
			adapter.updateLayout(screenWidth, screenHeight);
			gridView.setAdapter(adapter);
			gridView.setEnabled(true);
		} else {
			return;
		}
		updateThumbnails();
	}

	// Reloads currentDir after a create or a rename. Dismissing newFolderDialog and renameDialog
	// here is how those dialogs close after OK.
	public void refreshList() {
		if (newFolderDialog != null) {
			newFolderDialog.dismiss();
			newFolderDialog = null;
		}
		if (renameDialog != null) {
			renameDialog.dismiss();
			renameDialog = null;
		}
		stopThumbnailLoader();
		thumbnailCache.clear();
		// the load refills the list the view shows, so taps wait for onListLoaded
		(viewMode == 0 ? listView : gridView).setEnabled(false);
		if (progressBar != null) progressBar.setVisibility( View.VISIBLE );
		listFilesTask = new ListFilesTask( uiHandler );
		listFilesTask.execute( currentDir );
	}

	// Receives the player's broadcasts; the action strings must match the filter built in
	// onCreate.
	private BroadcastReceiver musicStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ( "UPDATE AUDIO FILE NAME_SDCARD".equals(action) ) {
					String fileName = intent.getStringExtra("UPDATE AUDIO FILE NAME_SDCARD");
					playingFileNameText.setText( fileName );
					playPauseButton.setImageResource( R.drawable.ic_media_pause );
				} else if ("START_PROGRESSBAR_TIMER_SDCARD".equals(action)) {
					musicDuration = musicService.getTrackDuration();
					String duration = StorageUtils.formatDuration(musicDuration);
					durationText.setText(duration);
					synchronized (this) { isBusy = false; }
					handler.postDelayed(progressUpdater, 100);
				} else if ("STOP_PROGRESSBAR_TIMER_SDCARD".equals(action)) {
					handler.removeCallbacks(progressUpdater);
				} else if ("EXIT_FROM_NOTIFICATION_SDCARD".equals(action)) {
					MyApplication.setUsbReady( false );
					getActivity().finish();
				} else if("UPDATE_PLAYNPAUSE_IMAGE_SDCARD".equals(action)) {
					if ( musicService.isPlaying() ) {
						playPauseButton.setImageResource( R.drawable.ic_media_pause );
					} else if (!musicService.isPlaying()) {
						playPauseButton.setImageResource( R.drawable.ic_media_play );
					}
				} else if ( "STOP_MUSIC_PLAYER_SDCARD".equals( action )) {
					showToast(getString(R.string.str_error_occurred));
					stopMusicPlayback();
				}
			}
		};

	// Written by progressUpdater before it posts its UI runnable, which then reads them.
	public int playbackProgress = 0;
	public String playbackTimeText = "";
	// Runs every 100 ms while musicService exists: it reads the position, formats it, turns it
	// into a percentage of musicDuration with percentUsed and posts the UI update. It reposts
	// itself only after that, so a detached fragment or a null service ends the chain.
	public Runnable progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (musicService != null) {
					long time = musicService.getPlaybackPosition();
					playbackTimeText = StorageUtils.formatDuration(time);
					playbackProgress = StorageUtils.percentUsed( time, musicDuration );
					Activity activity = getActivity();
					if (activity == null ) return;
					getActivity().runOnUiThread( new Runnable() {
							@Override
							public void run() {
								seekBar.setProgress(playbackProgress);
								currentPositionText.setText(playbackTimeText); }
						});
					handler.postDelayed(this, 100);
				}
			}
		};

	// The preferences are read again here, so changes made while the fragment was away take
	// effect. The visibility flag set by openMediaFile for images is used once to restart
	// thumbnails.
	@Override public void onResume() {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		}
		showThumbnails = prefs.getBoolean( "secondCheckBoxPref", true );
		showHiddenFiles = prefs.getBoolean( "thirdCheckBoxPref", false );
		listClickAction = prefs.getString("listClickMediaFilePref", getString( R.string.str_pref_list_default ));
		if( MyApplication.isActivityVisible() ) {
			MyApplication.setActivityVisible( false );
			updateThumbnails();
		}
		super.onResume();
	}

	public ThumbnailDownloader<SquareImageView> thumbnailLoader = null;
	public boolean showThumbnails = true;
	public ListFilesTask listFilesTask = null;

	// Stops and discards the thumbnail thread. The queue is dropped, and when quit() reports true
	// the thread is interrupted and joined, so the caller waits for it to end. The field is null
	// afterwards in every case.
	public void stopThumbnailLoader() {
		if (thumbnailLoader != null) {
			thumbnailLoader.clearQueue();
			if (thumbnailLoader.quit()) {
				if (thumbnailLoader != null) {
					thumbnailLoader.interrupt();
					try {
						thumbnailLoader.join();
					} catch (InterruptedException ignored) {
					}
					if (!thumbnailLoader.isAlive()) {
						thumbnailLoader = null;
					}
				}
			}
			thumbnailLoader = null;
		}
	}

	// Posts the subtitle update to the UI thread; nothing happens once the fragment is detached.
	public void updateFreeSpaceTitle() {
		final Activity activity = getActivity();
		if ( activity != null ) {
			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((AppCompatActivity)activity).getSupportActionBar().setSubtitle("(Free " + StorageUtils.getAvailableDataSpace() + ")");
					}
				});
		}
	}

	// Refreshes the screen size, and on a rotation change recomputes the grid layout and redraws:
	// going from rotation 0 to 1 moves from 4 to 6 columns. It is called only when the activity
	// handles configuration changes itself.
	@Override public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		if (rotation != displayRotation) {
			displayRotation = rotation;

			if (adapter != null) {
				adapter.updateLayout(screenWidth, screenHeight);
				getActivity().runOnUiThread( new Runnable() {
						@Override public void run() {
							adapter.notifyDataSetChanged();
						}
					});
			}
		}
		displayRotation = rotation;
	}

	@Override public void onStop() {
		super.onStop();
	}

	// Preference string parsed on each tap while no music plays: 1 opens the menu for media files,
	// 0 opens them directly. Any other number opens nothing for audio, image or video files: "2"
	// fails both checks and the handler returns.
	public String listClickAction = "1";
	// 1: tapping a media file shows the selection dialog, 0: it opens the file directly
	private static final int LIST_CLICK_SHOW_MENU = 1;
	private static final int LIST_CLICK_OPEN_DIRECTLY = 0;

	// Wires the list. Taps open folders or act on files, and the long-press multi-choice mode
	// collects checked entries for copy, move, delete, rename or select all.
	private void setupListView() {
		listView = (ListView) rootView.findViewById( R.id.listview_layoutLocal );
		TextView emptyTextView = (TextView) rootView.findViewById( R.id.textviewEmptyLocal );
		listView.setEmptyView( emptyTextView );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps are ignored while music is starting.
					if( isBusy ) return;
					selectedFile = adapter.getItem( position );
					if( selectedFile.isDirectory() ) {
						// A folder tap while music plays only stops the music and asks the user to
						// tap again.
						if( isMusicPlaying ) {
							stopMusicPlayback();
							showToast(getString(R.string.str_stop_music_try_again));
						} else {
							// Navigation disables the view and clears the lists until onListLoaded
							// installs the new listing.
							listView.setEnabled(false);
							fileList.clear();
							allFileList.clear();
							currentDir = new File( selectedFile.getAbsolutePath() );
							pathTextView.setText(currentDir.getPath() + File.separator);
							stopThumbnailLoader();
							thumbnailCache.clear();
							if (progressBar != null) progressBar.setVisibility( View.VISIBLE );
							listFilesTask = new ListFilesTask( uiHandler );
							listFilesTask.execute( currentDir );
						}
					} else if( !selectedFile.isDirectory() ) {
						isCopy = false;
						isMove = false;
						// While music plays, another audio file switches tracks, and any other
						// file stops the music and opens the menu.
						if (isMusicPlaying) {
							if( StorageUtils.hasAudioExtension(selectedFile.getName()) ) { 
								if (musicService != null) {
									if( !musicService.isPrepared() ) return;
									resumeMusicPlayback();
								}
								return;
							} else if( StorageUtils.hasImageExtension( selectedFile.getName() ) ) {
								stopMusicPlayback();
								isMediaFile = true;
							} else {
								stopMusicPlayback();
								isMediaFile = false;
							}
						} else {
							// Without music, audio, image and video files follow listClickAction.
							// With 0, audio and image go to openMediaFile and video to openFile;
							// with 1 they fall through to the menu.
							if (StorageUtils.hasAudioExtension(selectedFile.getName()) ||
								StorageUtils.hasImageExtension(selectedFile.getName())) {
								if( Integer.parseInt(listClickAction) != LIST_CLICK_SHOW_MENU ) {
									if (Integer.parseInt(listClickAction) == LIST_CLICK_OPEN_DIRECTLY && uiHandler != null) {
										Message openMessage = uiHandler.obtainMessage( ACTION_PLAY_MEDIA );
										uiHandler.sendMessage(openMessage);
									}
									return;
								}
								isMediaFile = true;
							} else {
								if (StorageUtils.hasVideoExtension(selectedFile.getName()) &&
									Integer.parseInt(listClickAction) != LIST_CLICK_SHOW_MENU) {
									if (Integer.parseInt(listClickAction) == LIST_CLICK_OPEN_DIRECTLY && uiHandler != null) {
										Message openMessage = uiHandler.obtainMessage( ACTION_OPEN_WITH );
										uiHandler.sendMessage(openMessage);
									}
									return;
								}
								isMediaFile = false;
							}
						}
						contextMenuDialog = ContextMenuDialog.newInstance();
						contextMenuDialog.show( getActivity().getSupportFragmentManager(), "SelectionDialogSdCard" );
					}
				}
			});

		// Both setup methods clear this flag.
		isActionModeActive = false;
		listView.setChoiceMode( AbsListView.CHOICE_MODE_MULTIPLE_MODAL );
		listView.setMultiChoiceModeListener( new AbsListView.MultiChoiceModeListener() {
				@Override
				public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
					switch (item.getItemId()) {
					case R.id.menu_copy:
						if (copyList != null) {
							copyList.clear();
							copyList = null;
						}
						copyList = new ArrayList<File>();
						// Checked entries are collected from the last position to the first, so
						// each list is in reverse display order.
						for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
							if( listView.isItemChecked( i ) ) {
								copyList.add( adapter.getItem( i ) ); 
							}
						}
						mode.finish();
						isActionModeActive = false;
						startCopySelection();
						return true;
					case R.id.menu_move:
						if (moveList != null) {
							moveList.clear();
							moveList = null;
						}
						moveList = new ArrayList<File>();
						for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
							if( listView.isItemChecked( i ) ) {
								moveList.add( adapter.getItem( i ) ); 
							}
						}
						mode.finish();
						isActionModeActive = false;
						startMove();
						return true;
					case R.id.menu_delete:
						if (deleteList != null) {
							deleteList.clear();
							deleteList = null;
						}
						deleteList = new ArrayList<File>();
						for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
							if( listView.isItemChecked( i ) ) {
								deleteList.add( adapter.getItem( i ) ); 
							}
						}
						mode.finish();
						isActionModeActive = false;
						// Delete checks the parent of deleteList's first entry, which is the
						// checked entry lowest in the list, as the single-file path does.
						pendingAction = ACTION_DELETE;
						if (checkWritable(
									   deleteList.get(0).getParentFile(),
									   MyApplication.getSavedUri(getActivity().getApplicationContext()),
									   getActivity().getApplicationContext()) == 1) {
							showDeleteConfirm();
						}
						return true;
					case R.id.menu_rename:
						// Rename needs exactly one checked entry: more than one shows a message
						// and keeps the mode open, and none just closes the mode.
						if (listView.getCheckedItemCount() > 1) {
							showToast(getString(R.string.str_rename_error_message));
						} else if (listView.getCheckedItemCount() == 1) {
							for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
								if( listView.isItemChecked( i ) ) {
									selectedFile = adapter.getItem( i );
									break; 
								}
							}
							mode.finish();
							isActionModeActive = false;
							pendingAction = ACTION_RENAME;
							if (checkWritable(
										   selectedFile.getParentFile(),
										   MyApplication.getSavedUri(getActivity().getApplicationContext()),
										   getActivity().getApplicationContext()) == 1) {
								if (uiHandler != null) {
									Message showDialogMessage = uiHandler.obtainMessage( ACTION_RENAME );
									uiHandler.sendMessage(showDialogMessage);
								}
							}
							return true;
						}
						mode.finish();
						isActionModeActive = false;
						return true;
					// Checks every entry unless all are already checked, in which case it unchecks
					// them all.
					case R.id.menu_select_all:
						boolean allChecked = true;
						for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
							if( !listView.isItemChecked( i ) ) {
								allChecked = false;
								break; 
							}
						}
	                    if(!allChecked) {
	                            for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
									listView.setItemChecked( i, true ); 
								}
	                    }else if(allChecked) {
	                            for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
									listView.setItemChecked( i, false ); 
								}
	                    }
						return true;
					}
					return false;
				}
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					if (StorageUtils.isLollipopOrLater()) {
						Window window = getActivity().getWindow();
						window.setStatusBarColor(ContextCompat.getColor( getActivity().getApplicationContext(), R.color.colorPrimaryDark));
					}
					
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate( R.menu.local_context, menu );
					// Before Lollipop move, delete and rename are hidden and only copy remains,
					// since those three go through the document tree check.
					if (!StorageUtils.isLollipopOrLater()) {
						MenuItem moveMenu = menu.findItem(R.id.menu_move);
						MenuItem deleteMenu = menu.findItem(R.id.menu_delete);
						MenuItem renameldMenu = menu.findItem(R.id.menu_rename);
						moveMenu.setVisible( false );
						deleteMenu.setVisible( false );
						renameldMenu.setVisible( false );
					}

                    isActionModeActive = true;
					isCopy = false;
					isMove = false;

					// Starting a selection stops any music.
					if( isMusicPlaying ) {
						stopMusicPlayback();
					}
					return true;
				}
				@Override
				public void onDestroyActionMode(ActionMode mode) {
					if (StorageUtils.isLollipopOrLater()) {
						Window window = getActivity().getWindow();
						window.setStatusBarColor(ContextCompat.getColor( getActivity().getApplicationContext(), R.color.colorPrimaryDark));
					}
					isActionModeActive = false;
				}
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
					final int checkedCount = listView.getCheckedItemCount();
					mode.setTitle(checkedCount + " " + getString(R.string.str_actionmode_selected));
				}
				// Returning false means the menu is not updated after it is created.
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false;}
			});
	}

	// Grid counterpart of setupListView, with the same tap and selection rules, reading checked
	// positions from gridView.
	private void setupGridView() {
		gridView = (GridView) rootView.findViewById( R.id.gridview_layoutLocal );
		TextView emptyTextView = (TextView) rootView.findViewById( R.id.textviewEmptyLocal );
		gridView.setEmptyView( emptyTextView );
		gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if( isBusy ) return;
					selectedFile = adapter.getItem( position );
					if( selectedFile.isDirectory() ) {
						if( isMusicPlaying ) {
							stopMusicPlayback();
							showToast(getString( R.string.str_stop_music_try_again));
						} else {
							// Navigation disables the grid until onListLoaded installs the new
							// listing.
							gridView.setEnabled(false);
							fileList.clear();
							allFileList.clear();
							currentDir = new File( selectedFile.getAbsolutePath() );
							pathTextView.setText(currentDir.getPath() + File.separator);
							stopThumbnailLoader();
							thumbnailCache.clear();
							if (progressBar != null) progressBar.setVisibility( View.VISIBLE );
							listFilesTask = new ListFilesTask( uiHandler );
							listFilesTask.execute( currentDir );
						}
					} else if( !selectedFile.isDirectory() ) {
						isCopy = false;
						isMove = false;
						if (isMusicPlaying) {
							if( StorageUtils.hasAudioExtension(selectedFile.getName()) ) { 
								if (musicService != null) {
									if( !musicService.isPrepared() ) return;
									resumeMusicPlayback();
								}
								return;
							} else if( StorageUtils.hasImageExtension( selectedFile.getName() ) ) {
								stopMusicPlayback();
								isMediaFile = true;
							} else {
								stopMusicPlayback();
								isMediaFile = false;
							}
						} else {
							if (StorageUtils.hasAudioExtension(selectedFile.getName()) ||
								StorageUtils.hasImageExtension(selectedFile.getName())) {
								if( Integer.parseInt(listClickAction) != LIST_CLICK_SHOW_MENU ) {
									if (Integer.parseInt(listClickAction) == LIST_CLICK_OPEN_DIRECTLY && uiHandler != null) {
										Message openMessage = uiHandler.obtainMessage( ACTION_PLAY_MEDIA );
										uiHandler.sendMessage(openMessage);
									}
									return;
								}
								isMediaFile = true;
							} else {
								if (StorageUtils.hasVideoExtension(selectedFile.getName()) &&
									Integer.parseInt(listClickAction) != LIST_CLICK_SHOW_MENU) {
									if (Integer.parseInt(listClickAction) == LIST_CLICK_OPEN_DIRECTLY && uiHandler != null) {
										Message openMessage = uiHandler.obtainMessage( ACTION_OPEN_WITH );
										uiHandler.sendMessage(openMessage);
									}
									return;
								}
								isMediaFile = false;
							}
						}
						contextMenuDialog = ContextMenuDialog.newInstance();
						contextMenuDialog.show( getActivity().getSupportFragmentManager(), "SelectionDialogSdCard" );
					}
				}
			});
		isActionModeActive = false;
		gridView.setChoiceMode( AbsListView.CHOICE_MODE_MULTIPLE_MODAL );
		gridView.setMultiChoiceModeListener( new AbsListView.MultiChoiceModeListener() {
				@Override
				public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
					switch (item.getItemId()) {
					case R.id.menu_copy:
						if (copyList != null) {
							copyList.clear();
							copyList = null;
						}
						copyList = new ArrayList<File>();
						// Collected from the last position to the first, as in the list.
						for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
							if( gridView.isItemChecked( i ) ) {
								copyList.add( adapter.getItem( i ) ); 
							}
						}
						mode.finish();
						isActionModeActive = false;
						startCopySelection();
						return true;
					case R.id.menu_move:
						if (moveList != null) {
							moveList.clear();
							moveList = null;
						}
						moveList = new ArrayList<File>();
						for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
							if( gridView.isItemChecked( i ) ) {
								moveList.add( adapter.getItem( i ) ); 
							}
						}
						mode.finish();
						isActionModeActive = false;
						startMove();
						return true;
					case R.id.menu_delete:
						if (deleteList != null) {
							deleteList.clear();
							deleteList = null;
						}
						deleteList = new ArrayList<File>();
						for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
							if( gridView.isItemChecked( i ) ) {
								deleteList.add( adapter.getItem( i ) ); 
							}
						}
						mode.finish();
						isActionModeActive = false;
						pendingAction = ACTION_DELETE;
						if (checkWritable(
									   deleteList.get(0).getParentFile(),
									   MyApplication.getSavedUri(getActivity().getApplicationContext()),
									   getActivity().getApplicationContext()) == 1) {
							showDeleteConfirm();
						}
						return true;
					case R.id.menu_rename:
						if (gridView.getCheckedItemCount() > 1) {
							showToast(getString( R.string.str_rename_error_message));
						} else if (gridView.getCheckedItemCount() == 1) {
							for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
								if( gridView.isItemChecked( i ) ) {
									selectedFile = adapter.getItem( i );
									break; 
								}
							}
							mode.finish();
							isActionModeActive = false;
							pendingAction = ACTION_RENAME;
							if (checkWritable(
										   selectedFile.getParentFile(),
										   MyApplication.getSavedUri(getActivity().getApplicationContext()),
										   getActivity().getApplicationContext()) == 1) {
								if (uiHandler != null) {
									Message showDialogMessage = uiHandler.obtainMessage( ACTION_RENAME );
									uiHandler.sendMessage(showDialogMessage);
								}
							}
							return true;
						}
						mode.finish();
						isActionModeActive = false;
						return true;
					case R.id.menu_select_all:
						boolean allChecked = true;
						for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
							if( !gridView.isItemChecked( i ) ) {
								allChecked = false;
								break; 
							}
						}
						if (!allChecked) {
							for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
								gridView.setItemChecked( i, true ); 
							}
						} else {
							for( int i = adapter.getCount() - 1; i >= 0; i-- ) {
								gridView.setItemChecked( i, false ); 
							}
						}
						return true;
					}
					return false;
				}
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					if (StorageUtils.isLollipopOrLater()) {
						Window window = getActivity().getWindow();
						window.setStatusBarColor(ContextCompat.getColor( getActivity().getApplicationContext(), R.color.colorPrimaryDark));
					}
					
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate( R.menu.local_context, menu );
					if (!StorageUtils.isLollipopOrLater()) {
						MenuItem moveMenu = menu.findItem(R.id.menu_move);
						MenuItem deleteMenu = menu.findItem(R.id.menu_delete);
						MenuItem renameldMenu = menu.findItem(R.id.menu_rename);
						moveMenu.setVisible( false );
						deleteMenu.setVisible( false );
						renameldMenu.setVisible( false );
					}
                    isActionModeActive = true;
					isCopy = false;
					isMove = false;

					if( isMusicPlaying ) {
						stopMusicPlayback();
					}
					return true;
				}
				@Override
				public void onDestroyActionMode(ActionMode mode) {
					if (StorageUtils.isLollipopOrLater()) {
						Window window = getActivity().getWindow();
						window.setStatusBarColor(ContextCompat.getColor( getActivity().getApplicationContext(), R.color.colorPrimaryDark));
					}
					isActionModeActive = false;
				}
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
					final int checkedCount = gridView.getCheckedItemCount();
					mode.setTitle(checkedCount + " " + getString(R.string.str_actionmode_selected));
				}
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false;}
			});
	}

}
