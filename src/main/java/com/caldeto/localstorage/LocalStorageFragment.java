/*
 * Browses the device's external storage folder by folder and runs copy, move, delete, rename,
 * new-folder, open-with and playback actions on its entries. A background FolderScanTask fills
 * static lists (fileList, allFiles, audioFiles, imageFiles), and a FileListAdapter shows them as a
 * list or grid with thumbnails from a ThumbnailDownloader. The static nested dialogs and
 * AsyncTasks share state through static fields such as selectedFile, targetFolderPath and the
 * filesTo* lists. They report back by posting integer codes to the static MessageHandler, which
 * calls the matching fragment method. Writes use plain File streams in storageMode 1 and a granted
 * document tree in storageMode 2, while playback runs in a bound music service whose broadcasts
 * drive a bottom control bar.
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
import android.view.MenuItem;
import android.view.Surface;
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

/**
 * The FolderCallback side of this class is onFolderChosen, reached from the FolderSelectionDialog
 * that showFolderSelection opens with this fragment as its target.
 */
@SuppressLint({"DefaultLocale", "SimpleDateFormat"})
public class LocalStorageFragment extends Fragment implements FolderSelectionDialog.FolderCallback {
    // Static so the static nested dialogs and tasks can post to it without holding a fragment;
    // onCreateView creates it once and afterwards only rebinds it to each new fragment instance.
    public static MessageHandler messageHandler = null; //  消息处理器引用
    // After a scan this holds the folders sorted by name followed by the files sorted by name.
    // Each new FileListAdapter is built over this same list object, so removing an entry through
    // the adapter also changes this list.
    public static ArrayList<File> fileList; //  当前目录下的条目（文件夹在前）
    public static ArrayList<File> allFiles; //  当前目录下的普通文件

    // Set in onCreateView. The back key stops climbing here, and FolderScanTask leaves
    // parentDirectory unchanged when the scanned folder equals this path (compared ignoring case).
    public static String externalStorageRoot; //  外部存储根目录
    public static File currentDirectory; //  当前目录
    // Filled from the folder picker result, then read by performCopy, MultiCopyTask and
    // FileMoveTask as the destination folder.
    public static String targetFolderPath = ""; //  目标文件夹路径
    // Starts as "" in onCreateView and is set by each scan of a non-root folder; the back key
    // opens whatever path it holds.
    public static String parentDirectory; //  父目录路径
    // The entry the user tapped, or the single checked entry for rename. The selection, rename,
    // space-error and single-copy dialogs and tasks read it here rather than taking it as an
    // argument, so it must be set before any of them is shown.
    public static File selectedFile; //  当前选中文件
    public static File copyTargetFile; //  复制操作目标文件
    public static DocumentFile safTargetDocument; //  SAF 操作目标文档

    // Progress is counted in hundreds of bytes, so this is the file length divided by 100: a
    // 1,000,000-byte file gives 10000.
    public static int singleCopyMax; //  单文件复制进度最大值
    // Set in performCopy's storageMode 2 branch with the same bytes/100 unit; the tree single-file
    // progress dialog uses it as its bar maximum.
    public static int multiCopyMax; //  SAF 单文件复制进度最大值

    // Built fresh by the selection dialog's delete row, by the action-mode delete item, or from
    // filesToMove when a copy-based move finishes; onDeleteFinished clears it after a successful
    // delete.
    public static ArrayList<File> filesToDelete; //  待删除的文件
    // Filled by the action-mode copy item, or copied from filesToMove for a move into a document
    // tree; MultiCopyTask copies every entry in it.
    public static ArrayList<File> filesToCopy; //  待复制的文件
    public static ArrayList<File> filesToMove; //  待移动的文件
    // Set while a multi-select action mode is open; the back key then only clears it and consumes
    // the key. Tasks and dialogs clear it when they end.
    public static boolean actionModeActive; //  当前是否处于某种操作模式

    // Free bytes on the destination volume, written by performCopy and by MultiCopyTask before
    // each file, and read by DownloadSpaceErrorDialog for its message.
    public static long availableBytes; //  可用磁盘空间（字节）

    public static CopyTask copyTask; //  单文件复制异步任务
    public static SafCopyTask safCopyTask; //  SAF 单文件复制异步任务
    public static MultiCopyTask multiCopyTask; //  多文件复制异步任务
    public static FileDeleteTask deleteTask; //  文件删除异步任务
    public static FileMoveTask moveTask; //  文件移动异步任务
    // Destination File of the entry MultiCopyTask is writing at the moment.
    public static File currentCopyFile; //  正在复制/移动的文件


    // 音频相关
    public static ArrayList<File> audioFiles; //  音频文件列表
    // Names of audioFiles in the same order; handed to the music service as its playlist, which is
    // indexed with currentAudioIndex.
    public static ArrayList<String> audioNames; //  音频文件名称列表
    public static boolean musicPlaying; //  当前是否正在播放音乐
    public static int currentAudioIndex; //  当前音频在列表中的索引

    // 图片相关
    public static ArrayList<File> imageFiles; //  图片文件列表
    // Absolute paths of imageFiles in order, passed to the image viewer together with imageIndex.
    public static ArrayList<String> imagePaths; //  图片文件路径列表
    // Keyed by File; getView shows a cached bitmap instead of queuing a new thumbnail request. It
    // is cleared on folder changes, refreshes and single-file copies, and moved or deleted images
    // are removed from it one by one.
    public static Map<File, Bitmap> thumbnailCache = Collections
            .synchronizedMap(new HashMap<File, Bitmap>()); //  缩略图缓存（线程安全）

    // Read by FolderScanTask on its background thread; when false, hidden folders and hidden files
    // are left out of every list.
    public static boolean showHidden = false; //  是否显示隐藏文件
    public static SharedPreferences prefs = null; //  共享偏好设置引用

    // Set by showFolderSelection from the drive choice: internal storage gives 1 and the removable
    // volume gives 2. Most copy and move branches test it together with the Lollipop check.
    public static int storageMode = 1; //  存储模式（1 本地 2 SAF）

    // Static, so a new fragment instance starts in the last mode until onCreateView resets it to list.
    private static int viewMode = 0; //  视图模式（0 列表 1 网格）

    // Set by the item click handlers just before the selection dialog opens; true only for image
    // or audio files, so the dialog shows its play row only for them.
    public static boolean mediaActionAllowed = false; //  媒体操作是否允许
    // Tells the multi-copy dialog which title to show, and tells onCopyFinished and
    // onDeleteFinished whether the finished copy or delete is part of a move.
    public static boolean moveOperation = false; //  当前是否为移动操作
    // 1 for a pending copy and 2 for a pending move into a document tree; kept while the user
    // grants tree access, then read and reset to 0 by resumeOperation.
    public static int pendingAction = 0; //  待处理的操作标志
    // Set by the progress dialogs' onCancelled listeners; while it is set the end handlers show no
    // completion toast and clear it instead.
    private static boolean copyCancelled = false; //  复制任务是否被取消
    private static boolean copyFailed = false; // a copy stopped on a read or write error

    // UI 相关
    public ProgressBar loadingProgress;

    // Created on the looper of the thread that constructs the fragment; used only to post and
    // remove progressUpdater.
    public Handler uiHandler = new Handler();

    public View rootView = null;
    public ListView listView = null;
    public GridView gridView = null;
    public FileListAdapter adapter = null;

    public TextView pathText = null;
    // True only for a multi-select copy started by beginCopy. The folder result then runs
    // MultiCopyTask over filesToCopy, while false runs the single-file performCopy on
    // selectedFile.
    public boolean copyPending = false;
    // Set by startMove so the folder result moves filesToMove instead of copying. Cleared by
    // onMoveFinished, onCopyFinished, startCopy, beginCopy, item taps and the start of an action
    // mode.
    public boolean movePending = false;

    public ImageButton playPauseButton = null;
    public ImageButton prevButton = null;
    public ImageButton nextButton = null;
    public ImageButton shuffleButton = null;
    public ImageButton repeatButton = null;
    public ImageButton forwardButton = null;
    public ImageButton replayButton = null;

    public SeekBar progressSeekBar = null;
    public TextView currentPosText = null;
    public TextView durationText = null;
    // Set in onServiceConnected and set to null in onServiceDisconnected; the control bar handlers
    // check it first because taps can arrive before the service connects.
    public MusicPlayServiceLocal musicService = null;
    public ServiceConnection serviceConnection = null;
    public TextView playingFileName = null;
    public Intent musicIntent = null;
    // Guards bindService so a second track start while bound does not bind again; stopMusic and
    // onDestroy unbind and clear it.
    public boolean serviceBound = false;

    // Read from the service when a track starts and used by every progressUpdater tick as the
    // whole for the percentage.
    public int audioDuration = 0;
    // Position of selectedFile within imageFiles, found by name in showImageViewer and sent to the
    // viewer.
    public int imageIndex = 0;

    // Created by loadThumbnails only when the folder has images and thumbnails are on;
    // stopThumbnailLoader stops it and sets it to null before the listing changes.
    public ThumbnailDownloader<SquareImageView> thumbnailLoader = null;
    public boolean showThumbnails = true;
    // Preference string parsed as an int by the click handlers: "1" opens the selection dialog,
    // "0" plays media or opens video directly, and any other number makes a media or video tap do
    // nothing.
    public String listClickAction = "1";

    public FolderScanTask scanTask = null;

    // Refreshed in onCreateView and onConfigurationChanged and passed to updateGridLayout to size
    // the grid tiles.
    private int screenWidth = 0;
    private int screenHeight = 0;
    // Last known display rotation; onConfigurationChanged compares the new rotation against it to
    // decide whether the grid needs a new column count.
    private int rotation = 0;

    public File copyOutput = null; // 复制输出文件
    // Set when audio playback is started and cleared by the START_PROGRESSBAR_TIMER broadcast, by
    // stopMusic or by the back key; while set, both item click handlers ignore taps.
    private boolean clickLocked = false;

    // Dialog references are kept so the methods reached through handler messages can dismiss them;
    // each is set to null after it is dismissed.
    private CopyProgressDialog copyDialog = null;
    private SafCopyProgressDialog safCopyDialog = null;
    private MultiCopyProgressDialog multiCopyDialog = null;
    private FolderSelectionDialog folderDialog = null;
    private NewFolderDialog newFolderDialog = null;
    private RenameDialog renameDialog = null;
    private SelectionDialog selectionDialog = null;
    private SafGuideDialog safGuideDialog = null;
    private DriveSelectDialog driveDialog = null;

    // Registered in onCreate for the six actions compared here; each branch updates the control
    // bar or playback state for one action sent by the music service.
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra carrying the playing file name uses the same key string as the action
            // name.
            if ("UPDATE AUDIO FILE NAME".equals(intent.getAction())) {
                String arg = intent.getStringExtra("UPDATE AUDIO FILE NAME");
                playingFileName.setText(arg);
                playPauseButton.setImageResource(R.drawable.ic_media_pause);
            } else if ("START_PROGRESSBAR_TIMER".equals(intent.getAction())) {
                // A new track has started; its duration is read once here and reused by every
                // progressUpdater tick until the next track.
                audioDuration = musicService.getDuration();
                String durationStr = StorageUtils.formatDuration(audioDuration);
                durationText.setText(durationStr);
                // This block locks the receiver object itself; the flag it clears lets item taps
                // through again once playback has actually begun.
                synchronized (this) {
                    clickLocked = false;
                }
                // Starts the 100 ms polling loop; STOP_PROGRESSBAR_TIMER, the seek controls and
                // stopMusic remove it again.
                uiHandler.postDelayed(progressUpdater, 100);
            } else if ("STOP_PROGRESSBAR_TIMER".equals(intent.getAction())) {
                uiHandler.removeCallbacks(progressUpdater);
            } else if ("EXIT_FROM_NOTIFICATION".equals(intent.getAction())) {
                // Marks USB as not ready before closing the host activity when the user exits from
                // the playback notification.
                MyApplication.setUsbReady(false);
                getActivity().finish();
            } else if ("UPDATE_PLAYNPAUSE_IMAGE".equals(intent.getAction())) {
                // Re-reads the play state so the button icon matches a pause or resume triggered
                // outside this fragment.
                if (musicService.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_media_pause);
                } else if (!musicService.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_media_play);
                }
            } else if ("STOP_MUSIC_PLAYER".equals(intent.getAction())) {
                showToast(getString(R.string.str_error_occurred));
                stopMusic();
            }
        }
    };
    public int playbackProgress = 0;
    public String currentTimeText = "";
    // Polls the service every 100 ms: the position becomes the elapsed-time text and a percentage
    // of audioDuration for the seek bar, whose maximum is 100.
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the field once so the null check and the calls below use the same service
            // object even if the field changes meanwhile.
            final MusicPlayServiceLocal service = musicService;
            if (service == null) {
                return;
            }

            long currentPosition = service.getPosition();
            currentTimeText = StorageUtils.formatDuration(currentPosition);
            playbackProgress = StorageUtils.percentUsed(currentPosition, audioDuration);

            // When the fragment is detached the runnable returns before reposting itself, which
            // ends the polling loop.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressSeekBar.setProgress(playbackProgress);
                    currentPosText.setText(currentTimeText);
                }
            });

            // Reposts itself, so the loop runs until removeCallbacks, a null service or a missing
            // activity stops it.
            uiHandler.postDelayed(this, 100);
        }
    };

    // Opens the system picker for a document tree; request code 1 is handled in onActivityResult,
    // which checks that a volume root was chosen.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openDocumentTree() {
        if (safGuideDialog != null) {
            safGuideDialog.dismiss();
            safGuideDialog = null;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 1);
    }

    // Asks the media scanner to index every file under a folder, recursing into subfolders. A
    // folder with no entries gets an empty ".tmp" file created and scanned instead, giving the
    // scanner a path inside it. A null listing (not a folder, or unreadable) scans nothing, and a
    // failed placeholder creation is ignored.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void rescanMedia(File file, Context context) {
        File[] fileList = file.listFiles();
        if (fileList != null) {
            if (fileList.length == 0) {
                File tempFile = new File(file.getAbsolutePath() + File.separator + ".tmp");
                try {
                    tempFile.createNewFile();
                    String fileToScan = tempFile.getAbsolutePath();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        MediaScannerConnection.scanFile(context,
                                new String[] { fileToScan },
                                null, null);
                    }
                } catch (IOException e) {
                }
            } else {
                for (File f : fileList) {
                    if (f.isDirectory()) {
                        rescanMedia(f, context);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            MediaScannerConnection.scanFile(context,
                                    new String[] { f.getAbsolutePath() },
                                    null, null);
                        }
                    }
                }
            }
        }
    }

    // Callable from background threads because the toast is posted to the UI thread; with no
    // attached activity the message is dropped.
    private void showToast(final String msg) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // Reads selectedFile and availableBytes, which performCopy sets just before showing it, so its
    // figures describe the check that just failed.
    public static class DownloadSpaceErrorDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            MainActivity activity = (MainActivity)getActivity();
            AlertDialog.Builder errBuilder = new AlertDialog.Builder(activity);
            errBuilder.setTitle(getString(R.string.str_download_lack_warning_title));
            errBuilder.setIcon(R.drawable.ic_error);
            errBuilder.setMessage(getString(R.string.str_free_space_error_msg) + "\r\n\r\n"
                    + getString(R.string.str_source_file_length) +  " " +  StorageUtils.formatFileSize(selectedFile.length())  +  "\r\n"
                    + getString(R.string.str_device_free_space) + " " + StorageUtils.formatFileSize(availableBytes));
            errBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            errBuilder.setCancelable(false);
            return errBuilder.create();
        }
    }

    // Static handler that outlives a single fragment instance. It holds the fragment weakly, and
    // onCreateView rebinds it with setFragment when a new instance inflates its view. Each what value maps
    // to one fragment action, and dialogs and tasks communicate only through these codes.
    private static class MessageHandler extends Handler {
        /**
         * Weak so a destroyed fragment can be collected while messages for this handler are still
         * queued.
         */
        private WeakReference<LocalStorageFragment> fragmentRef = null;

        /**
         * Created with the no-argument Handler constructor, so messages are delivered on the
         * looper of the thread that runs onCreateView.
         */
        MessageHandler(LocalStorageFragment fragment) {
            fragmentRef = new WeakReference<LocalStorageFragment>(fragment);
        }

        /**
         * Called from onCreateView when a new fragment instance reuses the static handler, so
         * later messages reach the live instance.
         */
        public void setFragment(LocalStorageFragment fragment) {
            fragmentRef.clear();
            fragmentRef = new WeakReference<LocalStorageFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalStorageFragment fragment = fragmentRef.get();

            // Senders: 1 copy, 2 move, 4 delete, 8 rename, 16 open-with and 32 play come from the
            // selection dialog or item taps; 64 and 128 from the delete and move tasks; 512 from
            // the single-copy dialogs; 2048 from the multi-copy dialog with its result in arg1;
            // 4096 from the delete confirmation; 8192 from the folder scan; 16384 from the
            // new-folder and rename dialogs; 32768 from the drive choice with a Boolean in obj;
            // 32769 from the SAF guide.
            switch (msg.what) {
                case 1:
                    fragment.startCopy();
                    break;
                case 2:
                    fragment.startMove();
                    break;
                case 4:
                    fragment.showDeleteDialog();
                    break;
                case 8:
                    fragment.showRenameDialog();
                    break;
                case 16:
                    fragment.openWith();
                    break;
                case 32:
                    fragment.playMedia();
                    break;
                case 64:
                    fragment.onDeleteFinished((File) msg.obj);
                    break;
                case 128:
                    fragment.onMoveFinished();
                    break;
                case 256:
                    fragment.cancelCopyTask();
                    break;
                case 512:
                    fragment.onSafCopyFinished();
                    break;
                case 1024:
                    fragment.cancelFolderCopy();
                    break;
                case 2048:
                    fragment.onCopyFinished(msg.arg1);
                    break;
                case 4096:
                    fragment.startDelete();
                    break;
                case 8192:
                    fragment.onListLoaded((File) msg.obj);
                    break;
                case 16384:
                    fragment.refreshFolder();
                    break;
                case 32768:
                    fragment.showFolderSelection((Boolean) msg.obj);
                    break;
                case 32769:
                    fragment.openDocumentTree();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    // Orders by lower-cased name so letter case does not split the order: "apple", "Banana" and
    // "cherry" sort in that sequence. Lower-casing uses the default locale.
    private static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    }

    //  文件删除确认对话框
    public static class DeleteConfirmDialog extends DialogFragment {

        /**
         * Shows one name, two names, or the first two names followed by "..." for three or more
         * entries of filesToDelete; with an empty list no message is set. OK posts 4096, and
         * startDelete then closes this dialog by its tag, so the tag used in showDeleteDialog must
         * stay the same.
         */
        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            MainActivity activity = (MainActivity)getActivity();
            AlertDialog.Builder errBuilder = new AlertDialog.Builder(activity);
            errBuilder.setTitle(getString(R.string.str_delete));
            if (filesToDelete.size() > 2) {
                errBuilder.setMessage("\r\n" + getString(R.string.str_confirm_deletion)
                        + "\r\n\r\n\"" + filesToDelete.get(0).getName()
                        + "\"\r\n\"" + filesToDelete.get(1).getName()
                        + "\"\r\n"
                        + "." + "." + "."
                        + "\r\n");
            } else if (filesToDelete.size() == 2) {
                errBuilder.setMessage("\r\n" + getString(R.string.str_confirm_deletion)
                        + "\r\n\r\n\"" + filesToDelete.get(0).getName()
                        + "\"\r\n\"" + filesToDelete.get(1).getName() + "\"\r\n");
            } else if (filesToDelete.size() == 1) {
                errBuilder.setMessage("\r\n" + getString(R.string.str_confirm_deletion)
                        + "\r\n\r\n\"" + filesToDelete.get(0).getName() + "\"\r\n");
            }
            errBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(4096);
                        messageHandler.sendMessage(message);
                    }
                }
            });
            errBuilder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling leaves filesToDelete in place; the next delete request replaces
                    // it.
                    actionModeActive = false;
                    dialog.dismiss();
                }
            });
            errBuilder.setCancelable(false);
            return errBuilder.create();
        }
    }

    // onPreExecute clears the four shared lists on the UI thread, doInBackground refills and sorts
    // them for the given folder, and onPostExecute posts 8192 so onListLoaded builds a new
    // adapter. The folder passed to execute comes back as the result and as the message object.
    private static class FolderScanTask extends AsyncTask<File, Void, File> {
        private File currentFolder;
        private WeakReference<MessageHandler> handlerRef;

        public FolderScanTask(MessageHandler mh) {
            handlerRef = new WeakReference<MessageHandler>(mh);
        }

        @Override
        protected File doInBackground(File... inputFiles) {
            currentFolder = inputFiles[0];
            // listFiles returns null for an unreadable folder; the loop then throws, the catch
            // below swallows it, and the folder shows as empty.
            File[] files = currentFolder.listFiles();
            try {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Folders go into fileList only; files go into allFiles and, by extension,
                        // into the audio and image lists.
                        if (showHidden) {
                            fileList.add(file);
                        } else if (!showHidden && !file.isHidden()) {
                            fileList.add(file);
                        }
                    } else if (file.isFile()) {
                        if (showHidden) {
                            allFiles.add(file);
                            // A file with both an audio and an image extension goes into both the audio list
                            // and the image list. Hidden files are skipped unless showHidden is
                            // set.
                            if (StorageUtils.hasAudioExtension(file.getName())) {
                                audioFiles.add(file);
                            }
                            if (StorageUtils.hasImageExtension(file.getName())) {
                                imageFiles.add(file);
                            }
                        } else if (!showHidden && !file.isHidden()) {
                            allFiles.add(file);
                            if (StorageUtils.hasAudioExtension(file.getName())) {
                                audioFiles.add(file);
                            }
                            if (StorageUtils.hasImageExtension(file.getName())) {
                                imageFiles.add(file);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Lists with fewer than two entries are already in order, so sorting is skipped.
            if (fileList != null) {
                if (fileList.size() >= 2) {
                    Collections.sort(fileList, new FileNameComparator());
                }
            }

            if (allFiles != null) {
                if (allFiles.size() >= 2) {
                    Collections.sort(allFiles, new FileNameComparator());
                }
            }

            if (audioFiles != null) {
                if (audioFiles.size() >= 2) {
                    Collections.sort(audioFiles, new FileNameComparator());
                }
            }

            if (imageFiles != null) {
                if (imageFiles.size() >= 2) {
                    Collections.sort(imageFiles, new FileNameComparator());
                }
            }

            // Folders and files are sorted separately, so appending puts every folder before every
            // file: folders "b", "A" and files "z", "c" end up as A, b, c, z.
            fileList.addAll(allFiles);

            // At the storage root no parent is recorded; the back key handler checks for the root
            // before it reads parentDirectory.
            if (!currentFolder.getAbsolutePath().equalsIgnoreCase(externalStorageRoot)) {
                parentDirectory = currentFolder.getParent();
            }

            return inputFiles[0];
        }

        @Override
        protected void onPostExecute(File inputFile) {
            // The handler is reached through a weak reference, so the message goes to whichever
            // fragment the handler is bound to at that moment.
            if (handlerRef != null) {
                Message msg = handlerRef.get().obtainMessage(8192);
                msg.obj = inputFile;
                handlerRef.get().sendMessage(msg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fileList.clear();
            allFiles.clear();
            audioFiles.clear();
            imageFiles.clear();
        }
    }

    //  文件删除
    private static class FileDeleteTask extends AsyncTask<File, Void, File> {
        private WeakReference<MessageHandler> handlerRef;

        public FileDeleteTask(MessageHandler mh, Activity activity) {
            new WeakReference<Activity>(activity);
            handlerRef = new WeakReference<MessageHandler>(mh);
        }

        /**
         * Children are deleted first because File.delete removes a folder only when it is empty;
         * the boolean results are not checked.
         */
        private void deleteRecursive(File fileOrDirectory) {
            File[] children = fileOrDirectory.listFiles();
            if (fileOrDirectory.isDirectory() && children != null)
                for (File child : children)
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }

        /**
         * Deletes every entry of filesToDelete, from the last to the first, with folders removed
         * depth-first. The folder passed to execute is returned unchanged and sent with code 64,
         * and onDeleteFinished treats a null object as a failed delete.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected File doInBackground(File... inputFiles) {
            for (int i = filesToDelete.size() - 1; i  >= 0; i--) {
                //  递归删除
                deleteRecursive(filesToDelete.get(i));
            }
            return inputFiles[0];
        }

        @Override
        protected void onPostExecute(File file) {

            if (handlerRef != null) {
                Message msg = handlerRef.get().obtainMessage(64);
                msg.obj = file;
                handlerRef.get().sendMessage(msg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    // Wraps fileList directly, so ArrayAdapter.remove changes that shared list. viewMode is read
    // when a row is inflated and again when it is filled, and onListLoaded, showGridView and
    // showListView each create a fresh adapter when the mode changes.
    private class FileListAdapter extends ArrayAdapter<File> {

        private Context context;
        private LayoutInflater inflater;
        private List<File> files;
        private File currentFile;

        private int gridWidth = 0;
        private int tileSize = 0;

        private LinearLayout.LayoutParams tileLayoutParams = null;

        private FileListAdapter(Context context, int resource, ArrayList<File> objects) {
            super(context, resource, objects);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.files = objects;
        }

        @Override
        public int getItemViewType(int position) {
            // Folders and files use different list row layouts (only file rows have a size field),
            // so they are separate view types and a recycled row is only reused for an entry of
            // the same type.
            int type = files.get(position).isDirectory() ? 1 : 0;
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public void remove(File object) {
            super.remove(object);
        }

        /**
         * Portrait (ROTATION_0) gives 4 columns and landscape (90 or 270) gives 6, each tile being
         * one column's share of the width, with the icon two thirds of a tile. On a 1080-pixel
         * portrait screen a tile is 270 and the icon (270 / 3) * 2 = 180 pixels. ROTATION_180
         * keeps the previous column count and tile size.
         */
        private synchronized void updateGridLayout(int screenWidth, int screenHeight) {
            this.gridWidth = screenWidth;
            if (rotation == Surface.ROTATION_0) {
                gridView.setNumColumns(4);
                tileSize = (gridWidth / 4);
            } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                gridView.setNumColumns(6);
                tileSize = (gridWidth / 6);
            }
            tileLayoutParams = new LinearLayout.LayoutParams(((tileSize / 3) * 2), ((tileSize / 3) * 2));

            tileLayoutParams.gravity = Gravity.CENTER;
            // The params object built here is shared by every grid icon inflated afterwards, so
            // this method must run before the grid adapter inflates rows.
            tileLayoutParams.setMargins(20, 20, 20, 20);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Held in a field only for the duration of this call; each call overwrites it.
            currentFile = files.get(position);

            int type = getItemViewType(position);

            // A new holder is made only when the AdapterView offers no recycled view; recycled
            // views carry their holder in the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                if (viewMode == 0) {
                    if (type == 1) {
                        convertView = inflater.inflate(R.layout.list_entry_for_folder,
                                parent, false);
                    } else {
                        convertView = inflater.inflate(R.layout.list_entry, parent, false);
                        holder.sizeText = (TextView)convertView.findViewById(R.id.size_entry);
                    }
                    holder.imageView = (SquareImageView)convertView.findViewById(R.id.imageView);
                    holder.nameText = (TextView)convertView.findViewById(R.id.name_entry);
                    holder.container = (LinearLayout)convertView.findViewById(R.id.container);
                } else if (viewMode == 1) {
                    convertView = inflater.inflate(R.layout.grid_entry, parent, false);
                    holder.imageView = (SquareImageView) convertView.findViewById(R.id.grid_icon);
                    holder.imageView.setLayoutParams(tileLayoutParams);
                    holder.nameText = (TextView) convertView.findViewById(R.id.grid_name);
                    holder.container = (LinearLayout) convertView.findViewById(R.id.grid_entry_container);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            String name = currentFile.getName();
            holder.nameText.setText(name);

            // Folders show only a name and a folder icon; no size or thumbnail lookup is done for
            // them.
            if (currentFile.isDirectory()) {
                if (viewMode == 0) {
                    holder.imageView.setImageResource(R.drawable.ic_folder);
                } else if (viewMode == 1) {
                    holder.imageView.setImageResource(R.drawable.ic_folder_for_grid);
                } else {
                    return convertView;
                }
                return convertView;
            } else {
                if (viewMode == 0) {
                    // Only list-mode file rows have a size view; the grid layout has none, so the
                    // size is skipped there.
                    holder.sizeText.setText(StorageUtils.formatFileSize(currentFile.length()));
                }

                // A cached thumbnail wins over every kind check, so an image shown before appears
                // at once when its row is rebound.
                if (!thumbnailCache.isEmpty() && thumbnailCache.get(currentFile) != null) {
                    holder.imageView.setImageBitmap(thumbnailCache.get(currentFile));
                    return convertView;
                } else {
                    // Kinds are checked in the order video, audio, image. A name of more than one kind gets
                    // the first matching icon, and only an image name that is neither video nor audio
                    // is sent for a thumbnail.
                    if (StorageUtils.hasVideoExtension(currentFile.getName())) {
                        if (viewMode == 0) {
                            holder.imageView.setImageResource(R.drawable.ic_video);
                        } else if (viewMode == 1) {
                            holder.imageView.setImageResource(R.drawable.ic_video_for_grid);
                        } else {
                            return convertView;
                        }
                    } else if (StorageUtils.hasAudioExtension(currentFile.getName())) {
                        if (viewMode == 0) {
                            holder.imageView.setImageResource(R.drawable.ic_audio);
                        } else if (viewMode == 1) {
                            holder.imageView.setImageResource(R.drawable.ic_audio_for_grid);
                        } else {
                            return convertView;
                        }
                    } else if (StorageUtils.hasImageExtension(currentFile.getName())) {
                        if (viewMode == 0) {
                            holder.imageView.setImageResource(R.drawable.ic_photo);
                        } else if (viewMode == 1) {
                            holder.imageView.setImageResource(R.drawable.ic_photo_for_grid);
                        }

                        // The photo icon stays as a placeholder until the loader delivers a bitmap
                        // to this image view; with thumbnails off or no loader running it stays
                        // for good.
                        if (StorageUtils.hasImageExtension(currentFile.getName()) && showThumbnails) {
                            if (thumbnailLoader != null) {
                                thumbnailLoader.queueFile(holder.imageView, currentFile);
                            }
                        }
                        return convertView;
                    } else {
                        if (viewMode == 0) {
                            holder.imageView.setImageResource(R.drawable.ic_file);
                        } else if (viewMode == 1) {
                            holder.imageView.setImageResource(R.drawable.ic_file_for_grid);
                        } else {
                            return convertView;
                        }
                    }
                }
            }
            return convertView;
        }

        private class ViewHolder {
            public SquareImageView imageView;
            public TextView nameText;
            public TextView sizeText;
            private LinearLayout container;
        }
    }

    // Acts as the per-file action menu for selectedFile; each row posts one message code and
    // leaves the work to the fragment, whose handlers dismiss this dialog themselves.
    public static class SelectionDialog extends DialogFragment {

        public static SelectionDialog newInstance() {
            return new SelectionDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_selection_local, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            TextView fileName = (TextView)view.findViewById(R.id.ContextMenuLocalTitle);
            // The title shows selectedFile's name, so the caller must set selectedFile before
            // showing the dialog.
            fileName.setText(selectedFile.getName());

            View lastDivider = view.findViewById(R.id.last_divider_in_dialog);
            LinearLayout lastLayout = (LinearLayout)view.findViewById(R.id.lastLayout_BuiltIn);
            lastLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(32);
                        messageHandler.sendMessage(message);
                    }
                }
            });
            // The play row is shown only when the click handler set mediaActionAllowed for an image
            // or audio file.
            if (mediaActionAllowed) {
                lastDivider.setVisibility(View.VISIBLE);
                lastLayout.setVisibility(View.VISIBLE);
            } else {
                lastDivider.setVisibility(View.GONE);
                lastLayout.setVisibility(View.GONE);
            }

            LinearLayout move = (LinearLayout)view.findViewById(R.id.move_local_layout);
            move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The move and delete rows rebuild their list with just selectedFile,
                    // replacing any earlier multi-select list, before posting 2 or 4.
                    if (filesToMove != null) {
                        filesToMove.clear();
                        filesToMove = null;
                    }
                    filesToMove = new ArrayList<File>();
                    filesToMove.add(selectedFile);

                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(2);
                        messageHandler.sendMessage(message);
                    }
                }
            });

            LinearLayout copy = (LinearLayout)view.findViewById(R.id.copy_local_layout);
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copy posts 1, and startCopy clears copyPending, which routes the later
                    // folder result to the single-file performCopy.
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(1);
                        messageHandler.sendMessage(message);
                    }
                }
            });

            LinearLayout delete = (LinearLayout)view.findViewById(R.id.delete_local_layout);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filesToDelete != null) {
                        filesToDelete.clear();
                        filesToDelete = null;
                    }
                    filesToDelete = new ArrayList<File>();
                    filesToDelete.add(selectedFile);

                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(4);
                        messageHandler.sendMessage(message);
                    }
                }
            });

            LinearLayout rename = (LinearLayout)view.findViewById(R.id.rename_local_layout);
            rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(8);
                        messageHandler.sendMessage(message);
                    }
                }
            });

            LinearLayout open_with = (LinearLayout)view.findViewById(R.id.open_with_local_layout);
            open_with.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(16);
                        messageHandler.sendMessage(message);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            Dialog dlg = super.onCreateDialog(instance_state);
            // The no-title feature has to be requested before the dialog's content is set, so it
            // is done while the dialog is being created.
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The width is set in onResume, once the dialog window exists, so the dialog spans the
            // screen width.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // Creates a folder named by the text field inside currentDirectory, then posts 16384 so
    // refreshFolder rescans and dismisses this dialog. When the name already exists nothing is
    // created. An empty name resolves to currentDirectory itself, which exists, so nothing is
    // created either.
    @SuppressLint("InflateParams")
    public static class NewFolderDialog extends DialogFragment {
        private Button ok_btn;
        private Button cancel_btn;
        private EditText player_name;

        public static NewFolderDialog newInstance() {
            return new NewFolderDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_edit_text, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView title = (TextView)view.findViewById(R.id.dialog_edit_textTitle);
            title.setText(getString(R.string.str_menu_new_folder));

            player_name = (EditText)view.findViewById(R.id.editName);
            player_name.setHint(R.string.str_menu_new_folder);

            cancel_btn = (Button)view.findViewById(R.id.btn_edit_text_cancel);
            ok_btn = (Button)view.findViewById(R.id.btn_edit_text_ok);

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name_FolderName = player_name.getText().toString();
                    String filePathWithName_scanFile = currentDirectory.getAbsolutePath() + File.separator + name_FolderName;

                    File newfold = new File(currentDirectory.getAbsolutePath() + File.separator + name_FolderName);
                    if (!newfold.exists()) {
                        // The mkdirs result is not checked; a ".tmp" placeholder is then created
                        // and scanned so the new empty folder has a file for the media scanner to
                        // index.
                        newfold.mkdirs();

                        File tempFile = new File(filePathWithName_scanFile + File.separator + ".tmp");
                        try {
                            tempFile.createNewFile();
                            String fileToScan = tempFile.getAbsolutePath();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                                        new String[] { fileToScan },
                                        null, null);
                            }
                        } catch (IOException e) {
                        }
                    }
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(16384);
                        messageHandler.sendMessage(message);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            Dialog dlg = super.onCreateDialog(instance_state);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // Renames selectedFile within currentDirectory to the typed name, scans the old path and then
    // the new one (recursively for a folder), and posts 16384 to refresh the list. The old path
    // string is taken before renameTo so it can still be scanned after the rename.
    @SuppressLint("InflateParams")
    public static class RenameDialog extends DialogFragment {

        public static RenameDialog newInstance() {
            return new RenameDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_edit_text, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView title = (TextView)view.findViewById(R.id.dialog_edit_textTitle);
            title.setText(getString(R.string.str_rename_for_dialog));

            final EditText player_name = (EditText)view.findViewById(R.id.editName);
            player_name.setText(selectedFile.getName());

            Button cancel_btn = (Button)view.findViewById(R.id.btn_edit_text_cancel);
            Button ok_btn = (Button)view.findViewById(R.id.btn_edit_text_ok);

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newFileName = player_name.getText().toString();
                    // When currentDirectory or the source no longer exists the rename and scans
                    // are skipped, but the refresh message is still sent. renameTo's result is not
                    // checked, so a failed rename still triggers both scans.
                    if (currentDirectory.exists()) {
                        final File from = new File(currentDirectory, selectedFile.getName());
                        final File to = new File(currentDirectory, newFileName);
                        if (from.exists()) {
                            String fileToScan1 = from.getAbsolutePath();
                            from.renameTo(to);

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                                        new String[] { fileToScan1 },
                                        null, null);
                            }
                            if (!to.isDirectory()) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
                                            new String[] { to.getAbsolutePath() },
                                            null, null);
                                }
                            } else {
                                rescanMedia(to, getActivity().getApplicationContext());
                            }
                        }
                    }
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(16384);
                        messageHandler.sendMessage(message);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            Dialog dlg = super.onCreateDialog(instance_state);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // Copies selectedFile into copyTargetFile in 204800-byte chunks, publishing progress in
    // hundreds of bytes to match singleCopyMax. For a 1,000,000-byte file the first chunk
    // publishes 2048 and the last 10000. An IOException sets copyFailed, which onSafCopyFinished
    // later turns into an error toast.
    private static class CopyTask extends AsyncTask<Void, Integer, Void> {
        private FileInputStream inputStream = null;
        private FileOutputStream outputStream = null;

        private WeakReference<Activity> activityRef;

        /**
         * Set by the progress dialog before execute; with no listener the copy still runs but
         * reports nothing.
         */
        CopyProgressDialog.CopyListener listener;

        public CopyTask(MessageHandler mh, File outFile, Activity activity) {
            activityRef = new WeakReference<>(activity);
            new WeakReference<>(mh);
        }

        /**
         * The dialog attaches its listener before execute, so onPreExecute and every later
         * callback see it.
         */
        public void setListener(CopyProgressDialog.CopyListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (listener != null) {
                listener.onStarted();
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected Void doInBackground(Void... params) {
            long totalBytesWritten = 0;
            byte[] data = new byte[204800];
            int count;

            try {
                inputStream = new FileInputStream(selectedFile);
                outputStream = new FileOutputStream(copyTargetFile);

                // read runs before isCancelled is tested, so after cancellation the loop exits at
                // its next check without writing the chunk just read.
                while ((count = inputStream.read(data)) > 0 && !isCancelled()) {
                    outputStream.write(data, 0, count);

                    totalBytesWritten += count;
                    publishProgress((int)(totalBytesWritten / 100));
                }
                inputStream.close();
                outputStream.close();
                inputStream = null;
                outputStream = null;

                actionModeActive = false;

                // The target is scanned even after a cancel part way, because this step follows
                // the loop in both cases.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(),
                            new String[] { copyTargetFile.getAbsolutePath() },
                            null, null);
                }
                // AsyncTask skips onPostExecute for a cancelled task, so a cancelled copy reports
                // through onCancelled here, from the background thread, instead of through
                // onFinished.
                if (listener != null && isCancelled()) {
                    listener.onCancelled();
                }
            } catch (IOException e) {
                copyFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void bytes) {

            // Streams are still open here only when an exception ended doInBackground early; they
            // are closed on the UI thread.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    inputStream = null;
                }
                inputStream = null;
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    outputStream = null;
                }
                outputStream = null;
            }

            actionModeActive = false;
            if (listener != null) {
                listener.onFinished();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }
    }

    // Showing this dialog is what starts the copy: onViewCreated creates and executes a new
    // CopyTask, so performCopy must have set selectedFile, copyTargetFile and singleCopyMax first.
    // Both finish and cancel post 512, which dismisses the dialog through onSafCopyFinished.
    public static class CopyProgressDialog extends DialogFragment {
        private ProgressBar pb;
        private TextView currentFileText;
        private TextView progressText;
        private Button cancel_btn;
        private TextView title;

        public static CopyProgressDialog newInstance() {
            return new CopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.task_progress, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            pb = (ProgressBar)view.findViewById(R.id.progressBar);
            pb.setProgress(0);
            // The bar maximum and every progress value share the hundreds-of-bytes unit, so the
            // bar fills exactly when the last chunk is written.
            pb.setMax(singleCopyMax);

            title = (TextView)view.findViewById(R.id.taskProgressTitle);
            title.setText(getActivity().getResources().getString(R.string.str_downloading));

            currentFileText = (TextView)view.findViewById(R.id.curFileName);
            currentFileText.setText(selectedFile.getName());
            progressText = (TextView)view.findViewById(R.id.progress);

            cancel_btn = (Button)view.findViewById(R.id.taskCancel);

            //  启动复制任务
            copyTask = new CopyTask(messageHandler, selectedFile, getActivity());
            copyTask.setListener(new CopyListener() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onProgress(int progress) {
                    pb.setProgress(progress);
                    // Shown as "done/max" in hundreds of bytes, for example "2048/10000" after the
                    // first chunk of a 1,000,000-byte file.
                    progressText.setText(String.valueOf(progress) + "/" + String.valueOf(singleCopyMax));
                }

                @Override
                public void onCancelled() {
                    copyCancelled = true;
                    if (messageHandler != null) {
                        Message msg = messageHandler.obtainMessage(512);
                        messageHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onFinished() {
                    if (messageHandler != null) {
                        Message msg = messageHandler.obtainMessage(512);
                        messageHandler.sendMessage(msg);
                    }
                }
            });
            copyTask.execute();

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //  取消复制任务
                    if (copyTask != null) {
                        // Cancels with interruption; the task notices isCancelled at its next loop
                        // check and reports through onCancelled.
                        copyTask.cancel(true);
                        copyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            Dialog dlg = super.onCreateDialog(instance_state);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Not cancelable by back or outside touch, so the dialog only ends through its Cancel
            // button or the task's end message.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public interface CopyListener {
            void onProgress(int percent);

            void onCancelled();

            void onStarted();

            void onFinished();
        }
    }

    // Same chunked copy as CopyTask, but the output is a file descriptor opened for writing on
    // safTargetDocument's URI through the content resolver, so performCopy must have created that
    // document first. No media scan is requested on this path.
    private static class SafCopyTask extends AsyncTask<Void, Integer, Void> {
        private FileInputStream inputStream = null;
        private FileOutputStream outputStream = null;

        private WeakReference<Activity> activityRef;

        SafCopyProgressDialog.SafCopyListener listener;

        public SafCopyTask(MessageHandler mh, File outFile, Activity activity) {
            activityRef = new WeakReference<>(activity);
            new WeakReference<>(mh);
        }

        public void setListener(SafCopyProgressDialog.SafCopyListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (listener != null) {
                listener.onStarted();
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected Void doInBackground(Void... params) {
            long totalBytesWritten = 0;
            byte[] data = new byte[204800];
            int count;
            ParcelFileDescriptor parcelFileDescriptor = null;

            try {
                inputStream = new FileInputStream(selectedFile);

                // The descriptor is opened in "w" mode on the document created by performCopy and
                // is closed after the streams.
                parcelFileDescriptor = activityRef.get().getContentResolver().openFileDescriptor(safTargetDocument.getUri(), "w");
                outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                while ((count = inputStream.read(data)) > 0 && !isCancelled()) {
                    try {
                        outputStream.write(data, 0, count);
                    } catch (IOException e) {
                        throw e;
                    }
                    totalBytesWritten += count;
                    publishProgress((int)(totalBytesWritten / 100));
                }

                inputStream.close();
                outputStream.close();

                inputStream = null;
                outputStream = null;

                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }

                actionModeActive = false;

                if (listener != null && isCancelled()) {
                    listener.onCancelled();
                }
            } catch (IOException e) {
                // The descriptor is closed here because the normal close steps above were skipped;
                // the streams are left for onPostExecute to close.
                copyFailed = true;
                try {
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                } catch (IOException closeError) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void bytes) {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    inputStream = null;
                }
                inputStream = null;
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    outputStream = null;
                }
                outputStream = null;
            }

            actionModeActive = false;
            if (listener != null) {
                listener.onFinished();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }
    }

    // Same as CopyProgressDialog but starts a SafCopyTask and uses multiCopyMax as the bar
    // maximum; it too posts 512 on finish or cancel.
    public static class SafCopyProgressDialog extends DialogFragment {
        private ProgressBar pb;
        private TextView currentFileText;
        private TextView progressText;
        private Button cancel_btn;
        private TextView title;

        public static SafCopyProgressDialog newInstance() {
            return new SafCopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.task_progress, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            pb = (ProgressBar)view.findViewById(R.id.progressBar);
            pb.setProgress(0);
            pb.setMax(multiCopyMax);

            title = (TextView)view.findViewById(R.id.taskProgressTitle);
            title.setText(getActivity().getResources().getString(R.string.str_downloading));

            currentFileText = (TextView)view.findViewById(R.id.curFileName);
            currentFileText.setText(selectedFile.getName());
            progressText = (TextView)view.findViewById(R.id.progress);

            cancel_btn = (Button)view.findViewById(R.id.taskCancel);

            //  启动复制任务
            safCopyTask = new SafCopyTask(messageHandler, selectedFile, getActivity());
            safCopyTask.setListener(new SafCopyListener() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onProgress(int progress) {
                    pb.setProgress(progress);
                    progressText.setText(String.valueOf(progress) + "/" + String.valueOf(multiCopyMax));
                }

                @Override
                public void onCancelled() {
                    copyCancelled = true;
                    if (messageHandler != null) {
                        Message msg = messageHandler.obtainMessage(512);
                        messageHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onFinished() {
                    if (messageHandler != null) {
                        Message msg = messageHandler.obtainMessage(512);
                        messageHandler.sendMessage(msg);
                    }
                }
            });
            safCopyTask.execute();

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //  取消复制任务
                    if (safCopyTask != null) {
                        safCopyTask.cancel(true);
                        safCopyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            Dialog dlg = super.onCreateDialog(instance_state);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public interface SafCopyListener {
            void onProgress(int percent);

            void onCancelled();

            void onStarted();

            void onFinished();
        }
    }

    // Copies each entry of filesToCopy into targetFolderPath, recursing into folders and mirroring
    // their structure. Every file is checked against the free space of the destination volume
    // first; a file that does not fit stops the whole batch and reports failed, which the dialog
    // turns into arg1 170. In storageMode 2 on Lollipop and later, folders and files are written
    // through DocumentPathResolver in the saved tree.
    private static class MultiCopyTask extends AsyncTask<Void, Integer, Void> {
        private String currentName = "";
        private StatFs statFs = null;
        /**
         * Path of the volume whose free space is checked before each file: external storage in
         * mode 1, the removable volume in mode 2.
         */
        private String sourcePath = "";

        /**
         * Set only when a file does not fit; passed to the dialog in onPostExecute and sent on as
         * arg1 170.
         */
        private boolean failed = false;
        private FileInputStream inputStream = null;
        private FileOutputStream outputStream = null;

        private WeakReference<Activity> activityRef;
        MultiCopyProgressDialog.MultiCopyListener listener;

        public MultiCopyTask(MessageHandler mh, Activity activity) {
            activityRef = new WeakReference<>(activity);
            new WeakReference<>(mh);
        }

        public void setListener(MultiCopyProgressDialog.MultiCopyListener listener) {
            this.listener = listener;
        }

        /**
         * Returns false only when a file does not fit or a descendant returned false; read, write
         * and listing errors are thrown instead. A cancelled task returns true here and lets the
         * outer loop stop on its own isCancelled check.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private boolean copyRecursive(File src, File dst) throws IOException {
            if (isCancelled()) {
                return true;
            }

            // In storageMode 1 destination folders are made on disk here; in storageMode 2 nothing
            // is made here, and tree paths are resolved through DocumentPathResolver when a file
            // or empty folder under them is written.
            if (src.isDirectory()) {
                //  创建目录
                if (storageMode == 1 && !dst.exists()) {
                    dst.mkdirs();
                }
                // The mirror of src inside dst. Copying /sdcard/A (holding b.txt) into /sdcard/T
                // makes /sdcard/T/A, then recurses with b.txt and dst /sdcard/T/A, giving
                // /sdcard/T/A/b.txt.
                File currentSource = new File(dst, src.getName());
                if (storageMode == 1 && !currentSource.exists()) {
                    currentSource.mkdirs();
                }
                File[] usbFileList = src.listFiles();
                if (usbFileList == null) {
                    throw new IOException("Cannot list " + src);
                }
                boolean childFailed = false;
                // An empty source folder still has to appear at the destination: on disk a ".tmp"
                // placeholder is created and scanned, and in a tree the folder path is resolved,
                // creating its directories.
                if (usbFileList.length == 0) {
                    if (storageMode == 1) {
                        File tempFile = new File(currentSource.getAbsolutePath() + File.separator + ".tmp");
                        try {
                            tempFile.createNewFile();
                            String fileToScan = tempFile.getAbsolutePath();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(),
                                        new String[] { fileToScan },
                                        null, null);
                            }
                        } catch (IOException e) {
                        }
                    } else if (storageMode == 2) {
                        DocumentPathResolver.resolvePathCreatingDirs(currentSource,
                                MyApplication.getSavedUri(activityRef.get().getApplicationContext()),
                                activityRef.get().getApplicationContext());
                    }
                } else if (usbFileList.length > 0) {
                    for (File srcFile : usbFileList) {
                        if (!copyRecursive(srcFile, currentSource)) {
                            childFailed = true;
                            break;
                        }
                    }
                }
                // A failed child ends this level too; open streams are closed before false travels
                // up.
                if (childFailed) {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    return false;
                }
            } else if (!src.isDirectory()) {
                long totalBytesWritten = 0;
                // Free space is re-read before every file, so each check sees what earlier files
                // in the batch have left.
                availableBytes = 0;
                statFs.restat(sourcePath);
                // Before API 18 StatFs only offers block counts, so free bytes are available
                // blocks times block size.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    long blockSize = statFs.getBlockSize();
                    long availableBlocks = statFs.getAvailableBlocks();
                    availableBytes = (availableBlocks * blockSize);
                } else {
                    availableBytes = statFs.getAvailableBytes();
                }

                // A file exactly the size of the free space also counts as not fitting.
                if (src.length() >= availableBytes) {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    return false;
                }
                currentName = src.getName();
                currentCopyFile = new File(dst, src.getName());

                // Same hundreds-of-bytes unit as the published progress: a 5,000,000-byte file
                // gives a bar maximum of 50000.
                int maxFilesize = (int)(src.length() / 100);

                if (listener != null) {
                    listener.onFileStarted(maxFilesize, currentName);
                }

                inputStream = new FileInputStream(src);
                ParcelFileDescriptor parcelFileDescriptor;
                // In storageMode 2 on Lollipop and later the output is a descriptor on a newly
                // resolved tree document; otherwise a plain FileOutputStream writes
                // currentCopyFile.
                if (storageMode != 1 && StorageUtils.isLollipopOrLater()) {
                    if (storageMode == 2) {
                        DocumentFile newFile = DocumentPathResolver.resolvePathCreatingFile(currentCopyFile,
                                MyApplication.getSavedUri(activityRef.get().getApplicationContext()),
                                activityRef.get().getApplicationContext());
                        parcelFileDescriptor = activityRef.get().getContentResolver().openFileDescriptor(newFile.getUri(), "w");
                        outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    } else {
                        parcelFileDescriptor = null;
                    }
                } else {
                    outputStream = new FileOutputStream(currentCopyFile);
                    parcelFileDescriptor = null;
                }

                byte[] data = new byte[204800];
                int count;
                // As in CopyTask, a cancel takes effect at the next loop check and leaves a partly
                // written file behind.
                while ((count = inputStream.read(data)) > 0 && !isCancelled()) {
                    outputStream.write(data, 0, count);

                    totalBytesWritten += count;
                    publishProgress((int)(totalBytesWritten / 100));
                }

                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
                // Only files written on disk are handed to the media scanner.
                if (storageMode == 1 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(),
                            new String[] { currentCopyFile.getAbsolutePath() },
                            null, null);
                }
                return true;
            }
            return true;
        }

        /**
         * Chooses the volume for the free-space checks, external storage in storageMode 1 and the
         * removable volume in storageMode 2, resets the failure flag, and tells the dialog whether
         * this run is a move or a copy so it can pick its title.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (storageMode == 1) {
                sourcePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else if (storageMode == 2) {
                sourcePath = MyApplication.getRemovableStoragePath();
            }

            statFs = new StatFs(sourcePath);
            failed = false;

            if (listener != null) {
                listener.onModeChanged(moveOperation);
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected Void doInBackground(Void... params) {
            // The destination folder is made up front only on disk; tree folders appear as their
            // contents are resolved.
            File targetFolder = new File(targetFolderPath);
            if (storageMode == 1 && !targetFolder.exists()) {
                targetFolder.mkdirs();
            }

            // An IOException on one top-level item sets copyFailed and the loop moves on to the next
            // item. A space failure sets failed and stops the whole batch.
            for (int i = 0; i < filesToCopy.size(); i++) {
                if (isCancelled()) {
                    actionModeActive = false;
                    break;
                }
                try {
                    if (!copyRecursive(filesToCopy.get(i), targetFolder)) {
                        failed = true;
                        break;
                    }
                } catch (IOException e) {
                    copyFailed = true;
                }
            }
            // Reached after the loop ends for any reason; streams left open by a thrown error are
            // closed here on the background thread.
            actionModeActive = false;

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    inputStream = null;
                }
                inputStream = null;
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    outputStream = null;
                }
                outputStream = null;
            }

            // A cancelled task gets no onPostExecute, so cancellation is reported from here and
            // becomes message 2048 with arg1 0.
            if (listener != null && isCancelled()) {
                listener.onCancelled();
            }

            return null;
        }

        /**
         * Runs only when the task was not cancelled; passes failed to the dialog, which sends arg1
         * 170 for a space failure and 0 otherwise.
         */
        @Override
        protected void onPostExecute(Void bytes) {
            actionModeActive = false;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    inputStream = null;
                }
                inputStream = null;
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    outputStream = null;
                }
                outputStream = null;
            }
            if (listener != null) {
                listener.onFinished(failed);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }
    }

    // Showing it starts a MultiCopyTask over filesToCopy; the listener it installs moves per-file
    // progress into the bar and reports the end as message 2048, so filesToCopy, targetFolderPath,
    // storageMode and moveOperation must be set before showCopyProgress shows it.
    public static class MultiCopyProgressDialog extends DialogFragment {
        private ProgressBar pb;
        private TextView currentFileText;
        private TextView progressText;
        private Button cancel_btn;
        private TextView title;

        /**
         * Written on the background thread in onFileStarted and read by the UI runnable and by
         * onProgress for the "done/max" text.
         */
        public static int maxValue;
        public static String currentFileName;


        public static MultiCopyProgressDialog newInstance() {
            return new MultiCopyProgressDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.task_progress, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            pb = (ProgressBar)view.findViewById(R.id.progressBar);
            pb.setProgress(0);

            title = (TextView)view.findViewById(R.id.taskProgressTitle);
            currentFileText = (TextView)view.findViewById(R.id.curFileName);
            progressText = (TextView)view.findViewById(R.id.progress);

            cancel_btn = (Button)view.findViewById(R.id.taskCancel);

            multiCopyTask = new MultiCopyTask(messageHandler, getActivity());
            multiCopyTask.setListener(new MultiCopyListener() {
                @Override
                public void onModeChanged(final boolean moveMode) {
                    if (!moveMode) {
                        title.setText(getActivity().getResources().getString(R.string.str_downloading));
                    } else if (moveMode) {
                        title.setText(getActivity().getResources().getString(R.string.str_moving_local));
                    }
                }

                // Called from copyRecursive on the background thread, so the bar and file name are
                // updated through runOnUiThread.
                @Override
                public void onFileStarted(final int max, final String fileName) {
                    maxValue = max;
                    currentFileName = fileName;

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            pb.setProgress(0);
                            pb.setMax(maxValue);
                            currentFileText.setText(currentFileName);
                        }
                    });

                }

                // Called from onProgressUpdate on the UI thread, so the views are touched
                // directly.
                @Override
                public void onProgress(int percent) {
                    pb.setProgress(percent);
                    progressText.setText(String.valueOf(percent) + "/" + String.valueOf(maxValue));
                }

                @Override
                public void onCancelled() {
                    copyCancelled = true;
                    if (messageHandler != null) {
                        // Cancellation reports the success code 0; copyCancelled, set just before,
                        // is what tells onCopyFinished to stay silent and keep a move's sources.
                        Message msg = messageHandler.obtainMessage(2048);
                        msg.arg1 = 0;
                        messageHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onFinished(final boolean failed) {
                    if (messageHandler != null) {
                        Message msg = messageHandler.obtainMessage(2048);
                        //  170 表示可用空间不足
                        msg.arg1 = (failed == false ? 0 : 170);
                        messageHandler.sendMessage(msg);
                    }
                }
            });
            multiCopyTask.execute();

            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiCopyTask != null) {
                        multiCopyTask.cancel(true);
                        multiCopyTask = null;
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            Dialog dlg = super.onCreateDialog(instance_state);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public interface MultiCopyListener {
            void onProgress(int percent);

            void onCancelled();

            void onFinished(boolean failed);

            void onFileStarted(int maxFileSize, String fileName);

            void onModeChanged(boolean moveMode);
        }
    }

    //  文件移动到目标文件夹
    private static class FileMoveTask extends AsyncTask<Void, Void, Void> {
        private boolean replaceExisting = false;
        private WeakReference<Activity> activityRef;
        private WeakReference<MessageHandler> handlerRef;

        public FileMoveTask(MessageHandler mh, boolean replace, Activity activity) {
            activityRef = new WeakReference<>(activity);
            handlerRef = new WeakReference<MessageHandler>(mh);
            replaceExisting = replace;
        }

        private void deleteRecursive(File fileOrDirectory) {
            File[] children = fileOrDirectory.listFiles();
            if (fileOrDirectory.isDirectory() && children != null)
                for (File child : children)
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }

        /**
         * Moves each entry of filesToMove into targetFolderPath by renaming it, then scans the old
         * and the new path. With replaceExisting set, an entry already at a target path is deleted
         * first, recursively for folders. onPostExecute posts 128 so onMoveFinished clears the
         * move state.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void moveFiles() {
            if (filesToMove != null) {
                for (int i = 0; i < filesToMove.size(); i++) {
                    // The old path is captured before the rename so the scanner can be told about
                    // it afterwards.
                    String fileToScan = filesToMove.get(i).getAbsolutePath();
                    File toFile = new File(targetFolderPath + File.separator + filesToMove.get(i).getName());
                    // replaceExisting applies to every entry of the batch; the caller sets it when
                    // any one name already exists at the target.
                    if (replaceExisting) {
                        if (toFile.exists()) {
                            deleteRecursive(toFile);
                            toFile = new File(targetFolderPath + File.separator + filesToMove.get(i).getName());
                        }
                    }
                    // The rename result is not checked; both scans run either way.
                    filesToMove.get(i).renameTo(toFile);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(),
                                new String[] { fileToScan },
                                null, null);
                    }
                    if (!toFile.isDirectory()) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(),
                                    new String[] { toFile.getAbsolutePath() },
                                    null, null);
                        }
                    } else {
                        scanFolder(toFile);
                    }
                }
            }
        }

        /**
         * Same walk as rescanMedia but with the task's activity context: empty folders get a
         * scanned ".tmp" placeholder and files are scanned one by one.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void scanFolder(File file) {
            File[] fileList = file.listFiles();
            if (fileList != null) {
                if (fileList.length == 0) {
                    File tempFile = new File(file.getAbsolutePath() + File.separator + ".tmp");
                    try {
                        tempFile.createNewFile();
                        String fileToScan = tempFile.getAbsolutePath();
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(),
                                    new String[] { fileToScan },
                                    null, null);
                        }
                    } catch (IOException e) {
                    }
                } else {
                    for (File f : fileList) {
                        if (f.isDirectory()) {
                            scanFolder(f);
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(),
                                        new String[] { f.getAbsolutePath() },
                                        null, null);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            moveFiles();
            return null;
        }

        @Override
        protected void onPostExecute(Void file) {

            if (handlerRef != null) {
                Message msg = handlerRef.get().obtainMessage(128);
                msg.obj = file;
                handlerRef.get().sendMessage(msg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    //  可用空间不足错误对话框
    public static class FreeSpaceLackDialog extends DialogFragment {

        /**
         * Shown by onCopyFinished when the multi-copy result is 170, meaning a file did not fit in
         * the free space.
         */
        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            MainActivity activity = (MainActivity)getActivity();
            AlertDialog.Builder errBuilder = new AlertDialog.Builder(activity);
            errBuilder.setTitle(getString(R.string.str_download_lack_warning_title));
            errBuilder.setIcon(R.drawable.ic_error);
            errBuilder.setMessage("\r\n" + getString(R.string.str_free_space_error_msg) + "\r\n\r\n");
            errBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            errBuilder.setCancelable(false);
            return errBuilder.create();
        }
    }



    //  相同文件夹错误对话框
    public static class SameFolderErrorDialog extends DialogFragment {

        /**
         * Shown when the chosen target equals currentDirectory (compared ignoring case), before
         * any copy or move starts.
         */
        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            MainActivity activity = (MainActivity)getActivity();
            AlertDialog.Builder errBuilder = new AlertDialog.Builder(activity);
            errBuilder.setTitle(getString(R.string.str_same_folder_error_title));
            errBuilder.setIcon(R.drawable.ic_error);
            errBuilder.setMessage("\r\n" + getString(R.string.str_same_folder_error_msg) + "\r\n\r\n");
            errBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            errBuilder.setCancelable(false);
            return errBuilder.create();
        }
    }

    //  SAF guide
    @SuppressLint("InflateParams")
    public static class SafGuideDialog extends DialogFragment {

        /**
         * Explains that tree access is needed; OK posts 32769, which dismisses this dialog and
         * opens the document tree picker, while the other button only closes it.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_guide_saf, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView title = (TextView)view.findViewById(R.id.dialogGuideSAFTitle);
            title.setText(getString(R.string.str_guide_saf_title));

            Button no_btn = (Button)view.findViewById(R.id.btn_dialogGuideSAF_cancel);
            Button ok_btn = (Button)view.findViewById(R.id.btn_dialogGuideSAF_ok);

            no_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(32769);
                        messageHandler.sendMessage(message);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            Dialog dlg = super.onCreateDialog(instance_state);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    //  选择内置或外部存储
    @SuppressLint("InflateParams")
    public static class DriveSelectDialog extends DialogFragment {

        /**
         * Offered only when a USB device is connected on Lollipop or later; each row posts 32768
         * with TRUE for internal storage or FALSE for the removable volume, which sets storageMode
         * in showFolderSelection.
         */
        public static DriveSelectDialog newInstance() {
            return new DriveSelectDialog();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_select_drive, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            TextView title = (TextView)view.findViewById(R.id.dialogSelectDriveTitle);
            title.setText(getString(R.string.str_select_drive));

            LinearLayout int_storage = (LinearLayout)view.findViewById(R.id.local_drive_layout);
            int_storage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(32768);
                        message.obj = Boolean.TRUE;
                        messageHandler.sendMessage(message);
                    }
                }
            });

            LinearLayout ext_storage = (LinearLayout)view.findViewById(R.id.sdcard_drive_layout);
            ext_storage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageHandler != null) {
                        Message message = messageHandler.obtainMessage(32768);
                        message.obj = Boolean.FALSE;
                        messageHandler.sendMessage(message);
                    }
                }
            });
        }

        @Override
        public Dialog onCreateDialog(Bundle instance_state) {
            Dialog dlg = super.onCreateDialog(instance_state);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        @Override
        public void onResume() {
            super.onResume();
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // Registers the playback receiver with the app's local broadcast manager and records the
    // starting rotation for onConfigurationChanged.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // These action names must match the broadcasts sent by the music service. The receiver is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("UPDATE AUDIO FILE NAME");
        filter.addAction("START_PROGRESSBAR_TIMER");
        filter.addAction("STOP_PROGRESSBAR_TIMER");
        filter.addAction("EXIT_FROM_NOTIFICATION");
        filter.addAction("UPDATE_PLAYNPAUSE_IMAGE");
        filter.addAction("STOP_MUSIC_PLAYER");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(playbackReceiver, filter);

        WindowManager windowMgr = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        rotation = windowMgr.getDefaultDisplay().getRotation();
    }

    // Request code 0 matches the code showFolderSelection gives the folder picker, and its result
    // runs the same steps as onFolderChosen. Request code 1 is the document tree chosen in
    // openDocumentTree. Any result other than RESULT_OK is ignored.
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent resultData){
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch(requestCode){
            case 0: {
                targetFolderPath = (String)resultData.getSerializableExtra("selectedfolderintent.FOLDER");
                // Copying or moving into the folder being shown is refused with an error dialog.
                if (currentDirectory.getAbsolutePath().equalsIgnoreCase(targetFolderPath)) {
                    new SameFolderErrorDialog().show(getActivity().getSupportFragmentManager(), "Same Folder Error");
                    return;
                }
                if (!movePending) {
                    // Disk path: storageMode 1, or any storage before Lollipop, where no document
                    // tree is involved.
                    if (storageMode == 1 || !StorageUtils.isLollipopOrLater()) {
                        if (copyPending) {
                            if (!copyPending) {
                                return;
                            }
                            moveOperation = false;
                            showCopyProgress();
                        } else {
                            performCopy();
                        }

                    } else if (storageMode == 2) {
                        // The action is recorded before validation so that, if validation shows
                        // the SAF guide, resumeOperation can carry it out once access is granted.
                        pendingAction = 1;
                        int code = validateTarget(new File(targetFolderPath),
                                MyApplication.getSavedUri(getActivity().getApplicationContext()));

                        // Code 1 means the target exists and the saved tree is a usable folder;
                        // code 2 has already shown the guide, and code 0 (target missing or
                        // pre-Lollipop) leaves the action undone.
                        if (code == 1) {
                            if (copyPending) {
                                if (!copyPending) {
                                    return;
                                }
                                moveOperation = false;
                                showCopyProgress();
                            } else {
                                performCopy();
                            }
                        }
                    }
                } else if (movePending) {
                    if (storageMode == 1 || !StorageUtils.isLollipopOrLater()) {
                        // One existing name is enough to switch the whole move into replace mode.
                        boolean duplicationFound = false;
                        for (int i = 0; i < filesToMove.size(); i++) {
                            File srcFile = new File(targetFolderPath + File.separator + filesToMove.get(i).getName());
                            if (srcFile.exists()) {
                                duplicationFound = true;
                                break;
                            }
                        }

                        // Moved entries leave the media lists, the thumbnail cache and the adapter
                        // before the task starts, so the view no longer shows them. A name with
                        // both an image and an audio extension is removed only from the image
                        // lists.
                        for (int i = filesToMove.size() - 1; i >= 0; i--) {
                            if (StorageUtils.hasImageExtension(filesToMove.get(i).getName())) {
                                thumbnailCache.remove(filesToMove.get(i));
                                imageFiles.remove(filesToMove.get(i));
                                imagePaths.remove(filesToMove.get(i).getAbsolutePath());
                            } else if (StorageUtils.hasAudioExtension(filesToMove.get(i).getName())) {
                                audioFiles.remove(filesToMove.get(i));
                                audioNames.remove(filesToMove.get(i).getName());
                            }
                            adapter.remove(filesToMove.get(i));
                            fileList.remove(filesToMove.get(i));
                        }

                        if (!duplicationFound) {
                            if (loadingProgress != null) {
                                loadingProgress.setVisibility(View.VISIBLE);
                            }
                            moveTask = new FileMoveTask(messageHandler, false, getActivity());
                            moveTask.execute();
                        } else if (duplicationFound) {
                            if (loadingProgress != null) {
                                loadingProgress.setVisibility(View.VISIBLE);
                            }
                            moveTask = new FileMoveTask(messageHandler, true, getActivity());
                            moveTask.execute();
                        }
                    } else if (storageMode == 2) {
                        // A move into a document tree is done as a copy followed by deleting the
                        // sources: filesToCopy is made from filesToMove and moveOperation tells
                        // onCopyFinished to delete afterwards.
                        pendingAction = 2;
                        int code = validateTarget(new File(targetFolderPath),
                                MyApplication.getSavedUri(getActivity().getApplicationContext()));

                        if (code == 1) {
                            if (filesToCopy != null) {
                                filesToCopy.clear();
                                filesToCopy = null;
                            }
                            filesToCopy = new ArrayList<File>(filesToMove);
                            moveOperation = true;
                            showCopyProgress();
                        }
                    }
                }
                break;
            }
            case 1: {
                if (StorageUtils.isLollipopOrLater()) {
                    Uri treeUri = resultData.getData();
                    String decodedUri = Uri.decode(treeUri.toString());
                    String afterScheme = decodedUri.substring(decodedUri.indexOf(":") + 1);
                    String treePath = afterScheme.substring(afterScheme.indexOf(":"));
                    if (treePath.length() != 1) {
                        //  未选择存储根目录
                        showSafGuide();
                    } else {
                        if (treeUri != null) {
                            // The tree URI string is stored under the "URI" preference key, and
                            // the persistable grant keeps tree access after the app restarts.
                            prefs.edit().putString("URI", treeUri.toString()).apply();
                        }
                        getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                                (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        // Continues whichever copy or move pendingAction recorded before the guide
                        // was shown.
                        resumeOperation();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    public void showNewFolderDialog() {
        newFolderDialog = NewFolderDialog.newInstance();
        newFolderDialog.show(getActivity().getSupportFragmentManager(), "NewFolderDialogLocal");
    }

    public void showRenameDialog() {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        renameDialog = RenameDialog.newInstance();
        renameDialog.show(getActivity().getSupportFragmentManager(), "RenameDialogLocal");
    }

    // Handles message 16384 after a new folder or a rename: dismisses those dialogs, drops
    // thumbnails and disables the visible view, then rescans currentDirectory; onListLoaded
    // re-enables the view.
    public void refreshFolder() {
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
        // the scan refills the list the view shows, so taps wait for onListLoaded
        (viewMode == 0 ? listView : gridView).setEnabled(false);

        // The spinner is shown only for folders with more than 100 entries; smaller folders load
        // without it.
        File[] entries = currentDirectory.listFiles();
        if (entries != null && entries.length > 100) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }
        scanTask = new FolderScanTask(messageHandler);
        scanTask.execute(currentDirectory);
    }

    // Starts the single-file copy of selectedFile from the selection dialog. Clearing both flags
    // routes the folder result to performCopy. With USB connected on Lollipop or later the user
    // first picks internal or removable storage; otherwise internal storage is used.
    public void startCopy() {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }

        copyPending = false;
        movePending = false;

        if (MyApplication.isUsbConnected() && StorageUtils.isLollipopOrLater()) {
            driveDialog = DriveSelectDialog.newInstance();
            driveDialog.show(getActivity().getSupportFragmentManager(), "DriveSelecionDialogLocal");
        } else {
            showFolderSelection(true);
        }
    }

    // Checks free space, prepares the destination and shows the progress dialog that starts the
    // copy task. storageMode 1, or any mode before Lollipop, writes a file on disk; storageMode 2
    // creates a document in the granted tree. Both stop the thumbnail loader, clear the cache and
    // set the bar maximum to the file length in hundreds of bytes before showing the dialog.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void performCopy() {
        if (storageMode == 1 || !StorageUtils.isLollipopOrLater()) {
            //  检查是否有足够空间
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = statFs.getBlockSize();
                long availableBlocks = statFs.getAvailableBlocks();
                availableBytes = (availableBlocks * blockSize);
            } else {
                availableBytes = statFs.getAvailableBytes();
            }

            // A file at least as large as the free space is refused: 100 free bytes and a 100-byte
            // file show the space error.
            if (selectedFile.length() >= availableBytes) {
                DownloadSpaceErrorDialog dialog = new DownloadSpaceErrorDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "File Download Error Local");
                return;
            }

            File dstFolder = new File(targetFolderPath);
            if (!dstFolder.exists()) {
                dstFolder.mkdirs();
            }

            //  创建复制目标文件
            copyTargetFile = new File(targetFolderPath + File.separator + selectedFile.getName());

            // An empty target file is created now; a failure here is ignored, and CopyTask opens
            // its own output stream on the same path.
            try {
                copyTargetFile.createNewFile();
            } catch (IOException e) {
            }

            //  复制期间停止缩略图加载
            stopThumbnailLoader();
            thumbnailCache.clear();

            singleCopyMax = (int)(selectedFile.length() / 100);

            copyDialog = CopyProgressDialog.newInstance();
            copyDialog.show(getActivity().getSupportFragmentManager(), "Progress CopyTask");
        } else if (storageMode == 2) {
            String currentPath = MyApplication.getRemovableStoragePath();

            //  检查是否有足够空间
            StatFs statFs = new StatFs(currentPath);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                long blockSize = statFs.getBlockSize();
                long availableBlocks = statFs.getAvailableBlocks();
                availableBytes = (availableBlocks * blockSize);
            } else {
                availableBytes = statFs.getAvailableBytes();
            }

            if (selectedFile.length() >= availableBytes) {
                DownloadSpaceErrorDialog dialog = new DownloadSpaceErrorDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "File Download Error Local");
                return;
            }

            //  创建复制目标文档
            copyOutput = new File(targetFolderPath + File.separator + selectedFile.getName());
            // The document is created in the saved tree at the same path the disk branch would
            // use, and SafCopyTask writes to it through safTargetDocument.
            safTargetDocument = DocumentPathResolver.resolvePathCreatingFile(copyOutput,
                    MyApplication.getSavedUri(getActivity().getApplicationContext()),
                    getActivity().getApplicationContext());

            //  复制期间停止缩略图加载
            stopThumbnailLoader();
            thumbnailCache.clear();

            multiCopyMax = (int)(selectedFile.length() / 100);

            safCopyDialog = SafCopyProgressDialog.newInstance();
            safCopyDialog.show(getActivity().getSupportFragmentManager(), "Progress CopyTaskDoc");
        }
    }

    // filesToMove must already be set by the caller, either the selection dialog's move row or the
    // action-mode move item.
    public void startMove() {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }

        movePending = true;

        if (MyApplication.isUsbConnected() && StorageUtils.isLollipopOrLater()) {
            driveDialog = DriveSelectDialog.newInstance();
            driveDialog.show(getActivity().getSupportFragmentManager(), "DriveSelecionDialogLocal");
        } else {
            showFolderSelection(true);
        }
    }

    // Sets storageMode from the drive choice and opens the folder picker. The third argument is
    // true for a copy and false for a move. The picker has this fragment as target under request
    // code 0 and reports the chosen folder through onFolderChosen.
    public void showFolderSelection(boolean internalStorage) {
        if (driveDialog != null) {
            driveDialog.dismiss();
            driveDialog = null;
        }

        if (internalStorage) {
            storageMode = 1;
        } else if (!internalStorage) {
            storageMode = 2;
        }

        if (movePending) {
            folderDialog = FolderSelectionDialog.newInstance("", 0L, false, internalStorage);
        } else if (!movePending) {
            folderDialog = FolderSelectionDialog.newInstance("", 0L, true, internalStorage);
        }
        folderDialog.setTargetFragment(this, 0);
        folderDialog.show(getActivity().getSupportFragmentManager(), "Folder_Selection_Dialog");
    }

    // Handles the picked folder: refuses the current folder, then runs a copy or a move depending
    // on movePending, copyPending and storageMode. The steps match onActivityResult's request code
    // 0, so a change to one usually belongs in both.
    @Override
    public void onFolderChosen(String folderPath) {
        if (folderDialog != null) {
            folderDialog.dismiss();
            folderDialog = null;
        }

        targetFolderPath = folderPath;
        if (currentDirectory.getAbsolutePath().equalsIgnoreCase(targetFolderPath)) {
            new SameFolderErrorDialog().show(getActivity().getSupportFragmentManager(), "Same Folder Error");
            return;
        }
        if (!movePending) {
            if (storageMode == 1 || !StorageUtils.isLollipopOrLater()) {
                if (copyPending) {
                    if (!copyPending) {
                        return;
                    }
                    moveOperation = false;
                    showCopyProgress();
                } else {
                    performCopy();
                }
            } else if (storageMode == 2) {
                pendingAction = 1;

                int code = validateTarget(new File(targetFolderPath),
                        MyApplication.getSavedUri(getActivity().getApplicationContext()));

                if (code == 1) {
                    if (copyPending) {
                        if (!copyPending) {
                            return;
                        }
                        moveOperation = false;
                        showCopyProgress();
                    } else {
                        performCopy();
                    }
                }
            }
        } else if (movePending) {
            if (storageMode == 1 || !StorageUtils.isLollipopOrLater()) {
                boolean duplicationFound = false;
                for (int i = 0; i < filesToMove.size(); i++) {
                    File srcFile = new File(targetFolderPath + File.separator + filesToMove.get(i).getName());
                    if (srcFile.exists()) {
                        duplicationFound = true;
                        break;
                    }
                }

                for (int i = filesToMove.size() - 1; i >= 0; i--) {
                    if (StorageUtils.hasImageExtension(filesToMove.get(i).getName())) {
                        thumbnailCache.remove(filesToMove.get(i));
                        imageFiles.remove(filesToMove.get(i));
                        imagePaths.remove(filesToMove.get(i).getAbsolutePath());
                    } else if (StorageUtils.hasAudioExtension(filesToMove.get(i).getName())) {
                        audioFiles.remove(filesToMove.get(i));
                        audioNames.remove(filesToMove.get(i).getName());
                    }
                    adapter.remove(filesToMove.get(i));
                    fileList.remove(filesToMove.get(i));
                }

                if (!duplicationFound) {
                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.VISIBLE);
                    }
                    moveTask = new FileMoveTask(messageHandler, false, getActivity());
                    moveTask.execute();
                } else if (duplicationFound) {
                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.VISIBLE);
                    }
                    moveTask = new FileMoveTask(messageHandler, true, getActivity());
                    moveTask.execute();
                }
            } else if (storageMode == 2) {
                pendingAction = 2;

                int code = validateTarget(new File(targetFolderPath),
                        MyApplication.getSavedUri(getActivity().getApplicationContext()));

                if (code == 1) {
                    if (filesToCopy != null) {
                        filesToCopy.clear();
                        filesToCopy = null;
                    }
                    filesToCopy = new ArrayList<File>(filesToMove);
                    moveOperation = true;
                    showCopyProgress();
                }
            }
        }
    }

    // Also called from onCopyFinished to delete the sources of a finished copy-based move.
    // currentDirectory is passed only so a non-null object comes back with message 64.
    public void startDelete() {
        //  关闭确认对话框并开始删除
        Fragment fr = getActivity().getSupportFragmentManager().findFragmentByTag("Confirm File Deletion Local");
        if (fr != null) {
            ((DialogFragment)fr).dismiss();
        }
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        deleteTask = new FileDeleteTask(messageHandler, getActivity());
        deleteTask.execute(currentDirectory);
    }

    // moveOperation is cleared so onDeleteFinished reports a plain delete; a delete started from
    // onCopyFinished keeps it set and reports a move instead.
    public void showDeleteDialog() {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
        moveOperation = false;
        DeleteConfirmDialog progress = new DeleteConfirmDialog();
        progress.show(getActivity().getSupportFragmentManager(), "Confirm File Deletion Local");
    }

    // Handles message 1024 by cancelling any running multi-copy task.
    public void cancelFolderCopy() {
        if (multiCopyTask != null) {
            multiCopyTask.cancel(true);
            multiCopyTask = null;
        }
    }

    // Handles message 256 and picks the task by storageMode: the disk copy task for mode 1 and the
    // tree copy task for mode 2.
    public void cancelCopyTask() {
        if (storageMode == 1) {
            if (copyTask != null) {
                copyTask.cancel(true);
                copyTask = null;
            }
        } else if (storageMode == 2) {
            if (safCopyTask != null) {
                safCopyTask.cancel(true);
                safCopyTask = null;
            }
        }
    }

    // Handles message 8192: hides the spinner, builds a new adapter over fileList for the current
    // mode, re-enables the view disabled before the scan, then starts thumbnails.
    public void onListLoaded(File inputFile) {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.INVISIBLE);
        }

        scanTask = null;

        if (viewMode == 0) {
            adapter = new FileListAdapter(getActivity(), R.layout.list_entry, fileList);
            listView.setAdapter(adapter);
            listView.setEnabled(true);
        } else if (viewMode == 1) {
            adapter = new FileListAdapter(getActivity(), R.layout.grid_entry, fileList);
            adapter.updateGridLayout(screenWidth, screenHeight);
            gridView.setAdapter(adapter);
            gridView.setEnabled(true);
        } else {
            return;
        }
        loadThumbnails();
    }

    // Handles message 64. Deleted entries leave the media lists, cache and adapter, then one of
    // three toasts follows: an error when the task's result is null, otherwise delete or move
    // complete depending on moveOperation. On the error path the method returns before clearing
    // deleteTask and filesToDelete.
    public void onDeleteFinished(File inputFile) {
        for (int i = filesToDelete.size() - 1; i  >= 0; i--) {
            if (StorageUtils.hasImageExtension(filesToDelete.get(i).getName())) {
                thumbnailCache.remove(filesToDelete.get(i));
                imageFiles.remove(filesToDelete.get(i));
                imagePaths.remove(filesToDelete.get(i).getAbsolutePath());
            } else if (StorageUtils.hasAudioExtension(filesToDelete.get(i).getName())) {
                audioFiles.remove(filesToDelete.get(i));
                audioNames.remove(filesToDelete.get(i).getName());
            }
            adapter.remove(filesToDelete.get(i));
            fileList.remove(filesToDelete.get(i));
        }

        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.INVISIBLE);
        }

        File deleted = inputFile;
        if (deleted == null) {
            showToast(getString(R.string.str_error_occur_on_delete));
            return;
        }

        if (!moveOperation) {
            showToast(getString(R.string.str_delete_complete));
        } else {
            showToast(getString(R.string.str_move_complete));
        }
        updateFreeSpaceTitle();

        deleteTask = null;
        if (filesToDelete != null) {
            filesToDelete.clear();
            filesToDelete = null;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        actionModeActive = false;
    }

    // Handles message 128 after FileMoveTask; the moved entries were already taken out of the view
    // before the task started, so only state is cleared here.
    public void onMoveFinished() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.INVISIBLE);
        }
        showToast(getString(R.string.str_move_complete));
        moveTask = null;
        movePending = false;

        if (filesToMove != null) {
            filesToMove.clear();
            filesToMove = null;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        actionModeActive = false;
    }

    // Handles message 2048 from the multi-copy dialog. arg1 is 0 for success, cancel or a read or
    // write error (copyFailed) and 170 for out of space. A move deletes its sources only after a
    // whole copy. The pending flags are cleared in every case so the next folder choice starts
    // fresh.
    public void onCopyFinished(int result) {
        if (multiCopyDialog != null) {
            multiCopyDialog.dismiss();
            multiCopyDialog = null;
        }

        //  170 表示可用空间不足
        if (result == 170) {
            FreeSpaceLackDialog progress = new FreeSpaceLackDialog();
            progress.show(getActivity().getSupportFragmentManager(), "Free Space Lack Error Local");
        } else if (copyFailed) {
            copyFailed = false;
            showToast(getString(R.string.str_error_occurred));
        } else {
            if (!moveOperation) {
                if (!copyCancelled) {
                    showToast(getString(R.string.str_copy_complete));
                } else if (copyCancelled) {
                    copyCancelled = false;
                }
            } else if (copyCancelled) {
                copyCancelled = false;
            } else if (moveOperation) {
                if (filesToDelete != null) {
                    filesToDelete.clear();
                    filesToDelete = null;
                }
                // The sources are deleted only after an uncancelled, error-free copy that fitted;
                // onDeleteFinished then shows the move toast because moveOperation is still set.
                filesToDelete = new ArrayList<File>(filesToMove);
                startDelete();
            }
        }

        copyPending = false;
        movePending = false;

        updateFreeSpaceTitle();
        multiCopyTask = null;
    }

    // Handles message 512 from both single-file dialogs: dismisses whichever is showing and
    // reports an error, a completion, or nothing for a cancel, in that order of precedence.
    public void onSafCopyFinished() {
        if (copyDialog != null) {
            copyDialog.dismiss();
            copyDialog = null;
        }
        if (safCopyDialog != null) {
            safCopyDialog.dismiss();
            safCopyDialog = null;
        }

        copyTask = null;
        safCopyTask = null;
        actionModeActive = false;

        updateFreeSpaceTitle();

        if (copyFailed) {
            copyFailed = false;
            showToast(getString(R.string.str_error_occurred));
        } else if (!copyCancelled) {
            showToast(getString(R.string.str_copy_complete));
        } else if (copyCancelled) {
            copyCancelled = false;
        }
    }

    // Builds the playlist from audioFiles, finds the tapped file's index by name, binds the music
    // service and shows the control bar. Once the service connects it receives the index, names
    // and folder and is started; from then on its broadcasts drive the bar.
    public void startMusicPlayback() {
        if (audioFiles == null) {
            return;
        }

        audioNames.clear();

        if (audioFiles != null && audioFiles.size() > 0) {
            for (int i = 0; i < audioFiles.size(); i++) {
                // No break is needed here: names are unique within one folder, so exactly one
                // index matches.
                if (selectedFile.getName().equals(audioFiles.get(i).getName())) {
                    currentAudioIndex = i;
                }
                audioNames.add(audioFiles.get(i).getName());
            }
        }

        playingFileName = (TextView)rootView.findViewById(R.id.playingFileNameLocal);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MusicPlayServiceLocal.LocalBinder binder = (MusicPlayServiceLocal.LocalBinder) iBinder;
                musicService = binder.getService();

                musicService.setCurrentIndex(currentAudioIndex);
                musicService.setPlaylist(audioNames);
                musicService.setMusicDirectory(currentDirectory);
                playPauseButton.setImageResource(R.drawable.ic_media_pause);

                // The service is started only after binding has delivered it and it holds its
                // playlist and index.
                getActivity().getApplicationContext().startService(musicIntent);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                musicService = null;
            }
        };
        musicIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceLocal.class);

        // bindService is skipped while a binding is already in place.
        if (!serviceBound) {
            getActivity().getApplicationContext().bindService(musicIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }

        LinearLayout musicLayout = (LinearLayout)rootView.findViewById(R.id.musicLayoutLocal);
        musicLayout.setVisibility(View.VISIBLE);

        shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
        repeatButton.setImageResource(R.drawable.ic_media_repeat);

        playingFileName.setText(audioNames.get(currentAudioIndex));
    }

    // Switches the running service to the tapped track: finds its index by name, resets the seek
    // bar and stops progress polling; the next START_PROGRESSBAR_TIMER broadcast restarts it.
    public void resumePlayback() {
        if (audioFiles != null && audioFiles.size() > 0) {
            for (int i = 0; i < audioFiles.size(); i++) {
                if (selectedFile.getName().equals(audioFiles.get(i).getName())) {
                    currentAudioIndex = i;
                    break;
                }
            }
        }

        playPauseButton.setImageResource(R.drawable.ic_media_pause);
        uiHandler.removeCallbacks(progressUpdater);
        progressSeekBar.setProgress(0);
        progressSeekBar.setMax(100);
        musicService.playTrackAt(currentAudioIndex);
    }

    // Group B starts the built-in player and locks taps until playback reports it started. Group A
    // opens the image viewer, and the visible flag makes onResume reload thumbnails once on return.
    public void playMedia() {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }

        stopThumbnailLoader();

        // Audio is checked first, so a name with both an audio and an image extension plays as
        // audio.
        if (StorageUtils.hasAudioExtension(selectedFile.getName())) {
            musicPlaying = true;
            clickLocked = true;
            startMusicPlayback();
        } else if (StorageUtils.hasImageExtension(selectedFile.getName())) {
            MyApplication.setActivityVisible(true);
            showImageViewer();
        }
    }

    // Opens selectedFile in another app chosen by the system, typed by its lower-cased extension:
    // "Clip.MP4" becomes video/mp4, while a name without a dot or with an unlisted extension is
    // sent as text/plain.
    public void openWith() {
        if (selectionDialog != null) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        int i = selectedFile.getName().lastIndexOf('.');
        String extension = i != -1 ? selectedFile.getName().substring(i + 1).toLowerCase() : null;
        String mime = "text/plain";
        if (extension != null) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            myMime.getMimeTypeFromExtension(extension);
            if (extension.equals("mp4"))
                mime = "video/mp4";
            else if (extension.equals("avi"))
                mime = "video/x-msvideo";
            else if (extension.equals("mkv"))
                mime = "video/x-matroska";
            else if (extension.equals("wmv"))
                mime = "video/x-ms-wmv";
            else if (extension.equals("flv"))
                mime = "video/x-flv";
            else if (extension.equals("mov"))
                mime = "video/quicktime";
            else if (extension.equals("mpg") || extension.equals("mpeg"))
                mime = "video/mpeg";
            else if (extension.equals("m4v"))
                mime = "video/x-m4v";
            else if (extension.equals("webm"))
                mime = "video/webm";
            else if (extension.equals("3gp"))
                mime = "video/3gpp";
            else if (extension.equals("ts"))
                mime = "video/mp2t";
            else if (extension.equals("mp3"))
                mime = "audio/mpeg";
            else if (extension.equals("flac"))
                mime = "audio/flac";
            else if (extension.equals("ogg"))
                mime = "audio/ogg";
            else if (extension.equals("wav"))
                mime = "audio/x-wav";
            else if (extension.equals("mid"))
                mime = "audio/midi";
            else if (extension.equals("m4a"))
                mime = "audio/m4a";
            else if (extension.equals("jpg") || extension.equals("jpeg"))
                mime = "image/jpeg";
            else if (extension.equals("png"))
                mime = "image/png";
            else if (extension.equals("bmp"))
                mime = "image/bmp";
            else if (extension.equals("gif"))
                mime = "image/gif";
            else if (extension.equals("tiff"))
                mime = "image/tiff";

                //  Document
            else if (extension.equals("pdf"))
                mime = "application/pdf";
            else if (extension.equals("txt"))
                mime = "text/plain";
            else if (extension.equals("zip"))
                mime = "application/zip";
            else if (extension.equals("tar"))
                mime = "application/x-tar";
            else if (extension.equals("doc"))
                mime = "application/msword";
            else if (extension.equals("ppt"))
                mime = "application/vnd.ms-powerpoint";
            else if (extension.equals("xls"))
                mime = "application/vnd.ms-excel";

                //  installation package
            else if (extension.equals("apk"))
                mime = "application/vnd.android.package-archive";
        }
        // From Nougat on, file URIs cannot be shared with other apps, so a FileProvider content
        // URI with a read grant is used; its authority string must match the provider declared in
        // the manifest.
        if (StorageUtils.isNougatOrLater()) {
            final File currentFile = new File(currentDirectory.getAbsolutePath(), selectedFile.getName());
            intent.setDataAndType(FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    "com.caldeto.usbotg.fileprovider",
                    currentFile), mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(selectedFile), mime);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exp) {
            // No installed app handles this data and type, so the user gets a toast instead.
            showToast(getString(R.string.str_no_app_for_running_msg));
        }
    }

    // Switches to grid mode with a new adapter sized for the current screen; does nothing when the
    // folder is empty.
    public void showGridView() {
        if (fileList == null || fileList.size() <= 0) {
            return;
        }
        viewMode = 1;
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        adapter = new FileListAdapter(getActivity(), R.layout.grid_entry, fileList);
        adapter.updateGridLayout(screenWidth, screenHeight);
        gridView.setAdapter(adapter);
        loadThumbnails();
    }

    public void showListView() {
        if (fileList == null || fileList.size() <= 0) {
            return;
        }
        viewMode = 0;
        gridView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        adapter = new FileListAdapter(getActivity(), R.layout.list_entry, fileList);
        listView.setAdapter(adapter);
        loadThumbnails();
    }

    // Starts a thumbnail loader when the folder has images and thumbnails are on; otherwise stops
    // any loader. The cache is cleared unless a new loader was just started. Each delivered bitmap
    // is shown in its image view, faded in, and cached by file.
    public void loadThumbnails() {
        if (imageFiles != null && imageFiles.size() > 0 && showThumbnails) {
            if (thumbnailLoader == null) {
                thumbnailLoader = new ThumbnailDownloader<>(new Handler(), false);
                thumbnailLoader.setFileListener(new ThumbnailDownloader.FileListener<SquareImageView>() {
                    @Override
                    public void onFileDownloaded(SquareImageView imageView, Bitmap thumbnail, final File file) {
                        // A bitmap can arrive after the fragment is detached; it is then dropped.
                        if (isAdded()) {
                            if (thumbnail != null) {
                                imageView.setImageBitmap(thumbnail);
                                imageView.startFadeAnimation();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                thumbnailCache.put(file, thumbnail);
                            }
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

    // The subtitle shows free space from StorageUtils.getAvailableExternalSpace whatever storage
    // mode the last operation used.
    public void updateFreeSpaceTitle() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ((AppCompatActivity)activity).getSupportActionBar().setSubtitle("(Free " + StorageUtils.getAvailableExternalSpace() + ")");
                }
            });
        }
    }

    // Returns 1 when, on Lollipop or later, the target is an existing folder and the saved tree
    // URI resolves to a folder; 2 when the target is fine but the tree is missing or unusable,
    // after showing the SAF guide; 0 otherwise, which callers treat as doing nothing.
    public int validateTarget(File target, Uri uri) {
        if (StorageUtils.isLollipopOrLater() && target.exists() && target.isDirectory()) {
            if (uri != null && DocumentPathResolver.isDirectory(uri, getActivity().getApplicationContext())) {
                return 1;
            }
            showSafGuide();
            return 2;
        }
        return 0;
    }

    // Runs after a tree grant in onActivityResult: 1 repeats the copy choice and 2 starts the
    // copy-based move. Any other value returns without resetting pendingAction.
    public void resumeOperation() {
        switch (pendingAction) {
            case 1:
                if (!copyPending) {
                    performCopy();
                } else if (copyPending) {
                    moveOperation = false;
                    showCopyProgress();
                }
                break;
            case 2:
                if (filesToCopy != null) {
                    filesToCopy.clear();
                    filesToCopy = null;
                }
                filesToCopy = new ArrayList<File>(filesToMove);
                moveOperation = true;
                showCopyProgress();
                break;
            default:
                return;
        }
        pendingAction = 0;
    }

    // Tears playback down: stops polling, releases the player, stops and unbinds the service,
    // clears shuffle and repeat on the service object if still referenced, hides the control bar
    // and resets the path text and time labels. The musicService field itself is left as it is.
    public void stopMusic() {
        if (musicService != null) {
            uiHandler.removeCallbacks(progressUpdater);
            playPauseButton.setImageResource(R.drawable.ic_media_play);
            musicService.releasePlayer();
            musicIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceLocal.class);
            getActivity().getApplicationContext().stopService(musicIntent);

            if (serviceBound && serviceConnection != null) {
                getActivity().getApplicationContext().unbindService(serviceConnection);
                serviceBound = false;
                serviceConnection = null;
            }
            musicIntent = null;
        }
        musicPlaying = false;
        progressSeekBar.setProgress(0);
        progressSeekBar.setMax(100);
        if (musicService != null) {
            musicService.shuffle = false;
        }
        shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
        if (musicService != null) {
            musicService.repeatOne = false;
        }
        repeatButton.setImageResource(R.drawable.ic_media_repeat);

        LinearLayout musicLayout = (LinearLayout)rootView.findViewById(R.id.musicLayoutLocal);
        musicLayout.setVisibility(View.GONE);

        String str = currentDirectory.getPath() + File.separator;
        pathText.setText(str);

        currentPosText.setText("");
        durationText.setText("");

        clickLocked = false;
    }

    // Opens the image viewer on selectedFile with every image path of the folder; the index is
    // found by name, and with unique names only one entry matches.
    public void showImageViewer() {
        if (imageFiles == null) {
            return;
        }
        imagePaths.clear();
        if (imageFiles != null && imageFiles.size() > 0) {
            for (int i = 0; i < imageFiles.size(); i++) {
                if (selectedFile.getName().equals(imageFiles.get(i).getName())) {
                    imageIndex = i;
                }
                imagePaths.add(imageFiles.get(i).getAbsolutePath());
            }
        }
        // The viewer is started by action string with the paths, the starting position and an
        // strIsUsbDevice value of 0.
        Intent intentPhoto = new Intent("com.caldeto.showimage.PhotoViewerActivity");
        intentPhoto.putExtra("strIsUsbDevice", 0);
        intentPhoto.putExtra("strSelectedPhotoPosition", imageIndex);
        intentPhoto.putStringArrayListExtra("strAllPhotoFileNamesArray", imagePaths);
        startActivity(intentPhoto);
    }

    // Empties the queue and quits the loader thread, then interrupts it and waits for it to end;
    // the field is null afterwards in every case, so the next loadThumbnails starts a new loader.
    public void stopThumbnailLoader() {
        if (thumbnailLoader != null) {
            thumbnailLoader.clearQueue();

            if (thumbnailLoader.quit()) {
                if (thumbnailLoader != null) {
                    thumbnailLoader.interrupt();
                    try {
                        thumbnailLoader.join();
                    } catch (InterruptedException e) {
                    }
                    if (!thumbnailLoader.isAlive()) {
                        thumbnailLoader = null;
                    }
                }
            }
            thumbnailLoader = null;
        }
    }

    // Entry for a multi-select copy: copyPending routes the folder result to showCopyProgress over
    // filesToCopy.
    public void beginCopy() {
        copyPending = true;
        movePending = false;

        if (MyApplication.isUsbConnected() && StorageUtils.isLollipopOrLater()) {
            driveDialog = DriveSelectDialog.newInstance();
            driveDialog.show(getActivity().getSupportFragmentManager(), "DriveSelecionDialogLocal");
        } else {
            showFolderSelection(true);
        }
    }

    // Showing the dialog starts MultiCopyTask, which reads filesToCopy, targetFolderPath,
    // storageMode and moveOperation as they stand now.
    public void showCopyProgress() {
        multiCopyDialog = MultiCopyProgressDialog.newInstance();
        multiCopyDialog.show(getActivity().getSupportFragmentManager(), "Progress MultiCopyTask");
    }

    //  点击媒体文件时的处理，列表与网格共用
    private void onFileItemClick() {
        // A plain tap drops any pending copy or move choice.
        copyPending = false;
        movePending = false;
    }

    // Rebinds or creates the static handler, replaces all shared lists with empty ones, reads
    // preferences, starts at the storage root and wires the list, grid and control bar. The first
    // scan starts in onActivityCreated, not here.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (messageHandler == null) {
            messageHandler = new MessageHandler(this);
        } else {
            messageHandler.setFragment(this);
        }

        rootView = inflater.inflate(R.layout.fragment_localstorage, container, false);

        fileList = new ArrayList<File>();
        allFiles = new ArrayList<File>();

        audioFiles = new ArrayList<File>();
        imageFiles = new ArrayList<File>();

        audioNames = new ArrayList<String>();
        imagePaths = new ArrayList<String>();

        externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        parentDirectory = "";

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Preference keys for thumbnails, hidden files and the media tap action; onResume reads
        // them again.
        showThumbnails = prefs.getBoolean("secondCheckBoxPref", true);
        showHidden = prefs.getBoolean("thirdCheckBoxPref", false);
        listClickAction = prefs.getString("listClickMediaFilePref", getString(R.string.str_pref_list_default));

        currentDirectory = new File(externalStorageRoot);

        pathText = (TextView)rootView.findViewById(R.id.currentPathForLocal);
        String str = currentDirectory.getPath() + File.separator;
        pathText.setText(str);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        setupListView();
        setupGridView();

        viewMode = 0;
        gridView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        loadingProgress = (ProgressBar)rootView.findViewById(R.id.loadingFilesProgressLocal);
        loadingProgress.setVisibility(View.INVISIBLE);

        LinearLayout musicLayout = (LinearLayout)rootView.findViewById(R.id.musicLayoutLocal);
        musicLayout.setVisibility(View.GONE);

        playPauseButton = (ImageButton)rootView.findViewById(R.id.btn_playnpauseLocal);
        playPauseButton.setImageResource(R.drawable.ic_media_pause);
        // Taps are ignored until the service is connected and prepared. The icon is switched from
        // the play state read before togglePlayPause runs.
        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final MusicPlayServiceLocal service = musicService;
                if (service == null) {
                    return;
                }

                if (!service.isPrepared()) {
                    return;
                }

                if (musicService.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_media_play);
                } else if (!musicService.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_media_pause);
                }
                musicService.togglePlayPause();
            }
        });

        prevButton = (ImageButton)rootView.findViewById(R.id.btn_prevLocal);
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final MusicPlayServiceLocal service = musicService;
                if (service == null) {
                    return;
                }

                if (!service.isPrepared()) {
                    return;
                }

                // The seek bar is reset and polling stopped; the service's next
                // START_PROGRESSBAR_TIMER broadcast restarts polling for the new track.
                playPauseButton.setImageResource(R.drawable.ic_media_pause);
                uiHandler.removeCallbacks(progressUpdater);
                progressSeekBar.setProgress(0);
                progressSeekBar.setMax(100);
                musicService.playPrevious();
            }
        });

        nextButton = (ImageButton)rootView.findViewById(R.id.btn_nextLocal);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final MusicPlayServiceLocal service = musicService;
                if (service == null) {
                    return;
                }

                if (!service.isPrepared()) {
                    return;
                }

                playPauseButton.setImageResource(R.drawable.ic_media_pause);
                uiHandler.removeCallbacks(progressUpdater);
                progressSeekBar.setProgress(0);
                progressSeekBar.setMax(100);
                musicService.playNext();
            }
        });

        shuffleButton = (ImageButton)rootView.findViewById(R.id.btn_shuffleLocal);
        shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shuffle and repeat-one exclude each other: either button first clears the other
                // mode and its icon.
                if (musicService != null) {
                    musicService.repeatOne = false;
                    repeatButton.setImageResource(R.drawable.ic_media_repeat);

                    if (!musicService.shuffle) {
                        musicService.shuffle = true;
                        shuffleButton.setImageResource(R.drawable.ic_media_shuffle_on);
                        showToast(getString(R.string.str_shuffle_on));
                    } else {
                        musicService.shuffle = false;
                        shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
                        showToast(getString(R.string.str_shuffle_off));
                    }
                }
            }
        });

        repeatButton = (ImageButton)rootView.findViewById(R.id.btn_repeatLocal);
        repeatButton.setImageResource(R.drawable.ic_media_repeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.shuffle = false;
                    shuffleButton.setImageResource(R.drawable.ic_media_shuffle);
                    if (!musicService.repeatOne) {
                        musicService.repeatOne = true;
                        repeatButton.setImageResource(R.drawable.ic_media_repeat_on);
                        showToast(getString(R.string.str_repeat_on));
                    } else {
                        musicService.repeatOne = false;
                        repeatButton.setImageResource(R.drawable.ic_media_repeat);
                        showToast(getString(R.string.str_repeat_off));
                    }
                }
            }
        });

        forwardButton = (ImageButton)rootView.findViewById(R.id.btn_forwardLocal);
        forwardButton.setImageResource(R.drawable.ic_media_forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    uiHandler.removeCallbacks(progressUpdater);
                    // Jumps 10000 position units forward only when the result is still before the
                    // end: at 95000 of 100000 the jump is skipped. Polling is paused around the
                    // seek.
                    int currentSong = musicService.getPosition();
                    int stepSize = 10000;
                    currentSong += stepSize;
                    if (currentSong < musicService.getDuration()) {
                        musicService.seekTo(currentSong);
                    }
                    uiHandler.postDelayed(progressUpdater, 100);
                }
            }
        });

        replayButton = (ImageButton)rootView.findViewById(R.id.btn_replayLocal);
        replayButton.setImageResource(R.drawable.ic_media_replay);
        replayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    uiHandler.removeCallbacks(progressUpdater);
                    // Jumps back 10000 only when the result stays above zero: at 5000 nothing
                    // happens, rather than restarting the track.
                    int currentSong = musicService.getPosition();
                    int stepSize = 10000;
                    currentSong -= stepSize;
                    if (currentSong > 0) {
                        musicService.seekTo(currentSong);
                    }
                    uiHandler.postDelayed(progressUpdater, 100);
                }
            }
        });

        progressSeekBar = (SeekBar)rootView.findViewById(R.id.playMusicProgressBarLocal);
        progressSeekBar.setPadding(0, 0, 0, 0);

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The seek bar runs from 0 to 100; the released value is scaled against the duration
            // through scaleByPercent and sought to, then polling resumes.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                uiHandler.removeCallbacks(progressUpdater);
                //  将进度条的百分比换算为播放位置
                int playBackPosition;
                if (musicService != null) {
                    int maxDur = musicService.getDuration();
                    playBackPosition = StorageUtils.scaleByPercent(seekBar.getProgress(), maxDur);
                    musicService.seekTo(playBackPosition);
                    uiHandler.postDelayed(progressUpdater, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // Polling stops while the thumb is dragged so updates do not move it under the
                // finger.
                uiHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        currentPosText = (TextView)rootView.findViewById(R.id.curPosOfSongTextView);
        durationText = (TextView)rootView.findViewById(R.id.totalDurationOfSongTextView);

        // The root view takes focus so its key listener receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed in this order: clearing the action-mode flag, stopping music,
                // then moving to parentDirectory. At the storage root with nothing else to undo it
                // returns false and the activity handles back.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    clickLocked = false;
                    if (actionModeActive) {
                        actionModeActive = false;
                        return true;
                    } else if (musicPlaying) {
                        stopMusic();
                        return true;
                    } else if (!currentDirectory.getAbsolutePath().equalsIgnoreCase(externalStorageRoot)) {
                        listView.smoothScrollBy(0,0);
                        (viewMode == 0 ? listView : gridView).setEnabled(false);
                        fileList.clear();
                        allFiles.clear();
                        // parentDirectory comes from the last scan of a non-root folder.
                        currentDirectory = new File(parentDirectory);

                        String str = currentDirectory.getPath() + File.separator;
                        pathText.setText(str);

                        stopThumbnailLoader();
                        thumbnailCache.clear();

                        File[] entries = currentDirectory.listFiles();
                        if (entries != null && entries.length > 100) {
                            if (loadingProgress != null) {
                                loadingProgress.setVisibility(View.VISIBLE);
                            }
                        }
                        scanTask = new FolderScanTask(messageHandler);
                        scanTask.execute(currentDirectory);
                        return true;
                    }
                }
                return false;
            }
        });
        return rootView;
    }

    // Cancels running tasks, stops playback and unregisters the receiver registered in onCreate. The
    // register and unregister calls must stay paired.
    @Override
    public void onDestroy() {

        if (copyTask != null) {
            copyTask.cancel(true);
        }
        if (multiCopyTask != null) {
            multiCopyTask.cancel(true);
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
        // Playback is torn down the same way as in stopMusic, but only when music is playing and a
        // service is connected.
        if (musicPlaying && musicService != null) {
            uiHandler.removeCallbacks(progressUpdater);
            playPauseButton.setImageResource(R.drawable.ic_media_play);
            musicService.releasePlayer();
            musicIntent = new Intent(getActivity().getApplicationContext(), MusicPlayServiceLocal.class);
            getActivity().getApplicationContext().stopService(musicIntent);

            if (serviceBound && serviceConnection != null) {
                getActivity().getApplicationContext().unbindService(serviceConnection);
                serviceBound = false;
                serviceConnection = null;
            }
            musicIntent = null;
        }
        musicPlaying = false;

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(playbackReceiver);

        stopThumbnailLoader();
        thumbnailCache.clear();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Starts the first scan of currentDirectory unless MyApplication reports playback active; an
    // unreadable folder (null listing) is not scanned.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (!MyApplication.isPlaybackActive()) {
            if (currentDirectory != null && (currentDirectory.listFiles() != null)) {
                stopThumbnailLoader();
                thumbnailCache.clear();

                if (currentDirectory.listFiles().length > 100) {
                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.VISIBLE);
                    }
                }
                scanTask = new FolderScanTask(messageHandler);
                scanTask.execute(currentDirectory);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    // Handles taps and multi-select on the list. A folder tap opens it (or stops music and asks to
    // retry), a file tap acts according to listClickAction and the media kind, and the action mode
    // collects checked entries for copy, delete, move or rename.
    public void setupListView() {
        listView = (ListView)rootView.findViewById(R.id.listview_layoutLocal);
        TextView emptyText = (TextView)rootView.findViewById(R.id.textviewEmptyLocal);
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a track is being started.
                if (clickLocked) {
                    return;
                }
                selectedFile = adapter.getItem(position);
                if (selectedFile.isDirectory()) {
                    if (musicPlaying) {
                        stopMusic();
                        showToast(getString(R.string.str_stop_music_try_again));
                    } else {
                        // The list stays disabled until onListLoaded, so taps cannot reach entries
                        // of a half-filled list.
                        listView.setEnabled(false);
                        fileList.clear();
                        allFiles.clear();
                        currentDirectory = new File(selectedFile.getAbsolutePath());

                        String str = currentDirectory.getPath() + File.separator;
                        pathText.setText(str);

                        stopThumbnailLoader();
                        thumbnailCache.clear();

                        File[] entries = currentDirectory.listFiles();
                        if (entries != null && entries.length > 100) {
                            loadingProgress.setVisibility(View.VISIBLE);
                        }
                        scanTask = new FolderScanTask(messageHandler);
                        scanTask.execute(currentDirectory);
                    }
                } else if (!selectedFile.isDirectory()) {
                    onFileItemClick();
                    boolean playing = musicPlaying;
                    if (!playing) {
                        if (playing) {
                            return;
                        }
                        if (StorageUtils.hasAudioExtension(selectedFile.getName())
                                || StorageUtils.hasImageExtension(selectedFile.getName())) {
                            // With listClickAction "1" an image or audio file opens the selection
                            // dialog with its play row; "0" plays at once through message 32; any
                            // other value ignores the tap.
                            if (Integer.parseInt(listClickAction) != 1) {
                                if (Integer.parseInt(listClickAction) != 0) {
                                    return;
                                }
                                if (messageHandler == null) {
                                    return;
                                }
                                Message message = messageHandler.obtainMessage(32);
                                messageHandler.sendMessage(message);
                                return;
                            }
                            mediaActionAllowed = true;
                        } else {
                            // For video, action "0" goes straight to open-with (message 16).
                            // Other files, or action "1", fall through to the selection dialog
                            // without the play row.
                            if (StorageUtils.hasVideoExtension(selectedFile.getName())
                                    && Integer.parseInt(listClickAction) != 1) {
                                if (Integer.parseInt(listClickAction) != 0) {
                                    return;
                                }
                                if (messageHandler == null) {
                                    return;
                                }
                                Message message = messageHandler.obtainMessage(16);
                                messageHandler.sendMessage(message);
                                return;
                            }
                            mediaActionAllowed = false;
                        }
                    } else {
                        // While music plays, tapping another audio file switches the playlist to
                        // it once the service is prepared. Tapping any other file stops playback
                        // before showing the dialog.
                        if (StorageUtils.hasAudioExtension(selectedFile.getName())) {
                            if (musicService != null) {
                                if (!musicService.isPrepared()) {
                                    return;
                                }
                                resumePlayback();
                            }
                            return;
                        }
                        if (StorageUtils.hasImageExtension(selectedFile.getName())) {
                            stopMusic();
                            mediaActionAllowed = true;
                        } else {
                            stopMusic();
                            mediaActionAllowed = false;
                        }
                    }
                    // Reached for media or video taps under action "1", for any other kind of
                    // file, and for non-audio taps while music plays.
                    selectionDialog = SelectionDialog.newInstance();
                    selectionDialog.show(getActivity().getSupportFragmentManager(), "SelectionDialogLocal");
                }
            }
        });
        actionModeActive = false;
        // A long press starts a multi-select action mode; checked positions are read back when a
        // menu item is chosen.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_copy: {
                        if (filesToCopy != null) {
                            filesToCopy.clear();
                            filesToCopy = null;
                        }
                        filesToCopy = new ArrayList<File>();
                        // Positions are walked from the last to the first, so the lists hold the
                        // checked entries in reverse display order; the delete confirmation names
                        // the first two of that order.
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (listView.isItemChecked(i)) {
                                filesToCopy.add(adapter.getItem(i));
                            }
                        }
                        mode.finish();
                        actionModeActive = false;
                        beginCopy();
                        return true;
                    }
                    case R.id.menu_delete: {
                        if (filesToDelete != null) {
                            filesToDelete.clear();
                            filesToDelete = null;
                        }
                        filesToDelete = new ArrayList<File>();
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (listView.isItemChecked(i)) {
                                filesToDelete.add(adapter.getItem(i));
                            }
                        }
                        mode.finish();
                        actionModeActive = false;
                        showDeleteDialog();
                        return true;
                    }
                    case R.id.menu_move: {
                        if (filesToMove != null) {
                            filesToMove.clear();
                            filesToMove = null;
                        }
                        filesToMove = new ArrayList<File>();
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (listView.isItemChecked(i)) {
                                filesToMove.add(adapter.getItem(i));
                            }
                        }
                        mode.finish();
                        actionModeActive = false;
                        startMove();
                        return true;
                    }
                    case R.id.menu_rename:
                        // Rename needs exactly one checked entry: more than one shows a toast, and
                        // both that case and none just close the action mode.
                        if (listView.getCheckedItemCount() > 1) {
                            showToast(getString(R.string.str_rename_error_message));
                        } else if (listView.getCheckedItemCount() == 1) {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                if (listView.isItemChecked(i)) {
                                    selectedFile = adapter.getItem(i);
                                    break;
                                }
                            }
                            mode.finish();
                            actionModeActive = false;
                            showRenameDialog();
                            return true;
                        }
                        mode.finish();
                        actionModeActive = false;
                        return true;
                    case R.id.menu_select_all: {
                        // Select all toggles: when every entry is already checked it unchecks all,
                        // otherwise it checks all.
                        boolean allChecked = true;
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (!listView.isItemChecked(i)) {
                                allChecked = false;
                                break;
                            }
                        }
                        if (!allChecked) {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                listView.setItemChecked(i, true);
                            }
                        } else if (allChecked) {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                listView.setItemChecked(i, false);
                            }
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (StorageUtils.isLollipopOrLater()) {
                    getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity().getApplicationContext(),
                            R.color.colorPrimaryDark));
                }
                mode.getMenuInflater().inflate(R.menu.local_context, menu);
                // Opening the action mode cancels pending copy or move choices and stops music.
                actionModeActive = true;
                copyPending = false;
                movePending = false;
                if (musicPlaying) {
                    stopMusic();
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (StorageUtils.isLollipopOrLater()) {
                    getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity().getApplicationContext(),
                            R.color.colorPrimaryDark));
                }
                actionModeActive = false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the checked count and is updated on each check change.
                mode.setTitle(listView.getCheckedItemCount() + " " + getString(R.string.str_actionmode_selected));
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });
    }

    // Same tap and multi-select handling as the list, applied to the grid view and its checked
    // positions.
    public void setupGridView() {
        gridView = (GridView)rootView.findViewById(R.id.gridview_layoutLocal);
        TextView emptyText = (TextView)rootView.findViewById(R.id.textviewEmptyLocal);
        gridView.setEmptyView(emptyText);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickLocked) {
                    return;
                }
                selectedFile = adapter.getItem(position);
                if (selectedFile.isDirectory()) {
                    if (musicPlaying) {
                        stopMusic();
                        showToast(getString(R.string.str_stop_music_try_again));
                    } else {
                        gridView.setEnabled(false);
                        fileList.clear();
                        allFiles.clear();
                        currentDirectory = new File(selectedFile.getAbsolutePath());

                        String str = currentDirectory.getPath() + File.separator;
                        pathText.setText(str);

                        stopThumbnailLoader();
                        thumbnailCache.clear();

                        File[] entries = currentDirectory.listFiles();
                        if (entries != null && entries.length > 100) {
                            if (loadingProgress != null) {
                                loadingProgress.setVisibility(View.VISIBLE);
                            }
                        }
                        scanTask = new FolderScanTask(messageHandler);
                        scanTask.execute(currentDirectory);
                    }
                } else if (!selectedFile.isDirectory()) {
                    onFileItemClick();
                    if (!musicPlaying) {
                        if (StorageUtils.hasAudioExtension(selectedFile.getName())
                                || StorageUtils.hasImageExtension(selectedFile.getName())) {
                            if (Integer.parseInt(listClickAction) != 1) {
                                if (Integer.parseInt(listClickAction) != 0) {
                                    return;
                                }
                                if (messageHandler == null) {
                                    return;
                                }
                                Message message = messageHandler.obtainMessage(32);
                                messageHandler.sendMessage(message);
                                return;
                            }
                            mediaActionAllowed = true;
                        } else {
                            if (StorageUtils.hasVideoExtension(selectedFile.getName())
                                    && Integer.parseInt(listClickAction) != 1) {
                                if (Integer.parseInt(listClickAction) != 0) {
                                    return;
                                }
                                if (messageHandler == null) {
                                    return;
                                }
                                Message message = messageHandler.obtainMessage(16);
                                messageHandler.sendMessage(message);
                                return;
                            }
                            mediaActionAllowed = false;
                        }
                    } else {
                        if (StorageUtils.hasAudioExtension(selectedFile.getName())) {
                            if (musicService != null) {
                                if (!musicService.isPrepared()) {
                                    return;
                                }
                                resumePlayback();
                            }
                            return;
                        }
                        if (StorageUtils.hasImageExtension(selectedFile.getName())) {
                            stopMusic();
                            mediaActionAllowed = true;
                        } else {
                            stopMusic();
                            mediaActionAllowed = false;
                        }
                    }
                    selectionDialog = SelectionDialog.newInstance();
                    selectionDialog.show(getActivity().getSupportFragmentManager(), "SelectionDialogLocal");
                }
            }
        });
        actionModeActive = false;
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_copy: {
                        if (filesToCopy != null) {
                            filesToCopy.clear();
                            filesToCopy = null;
                        }
                        filesToCopy = new ArrayList<File>();
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (gridView.isItemChecked(i)) {
                                filesToCopy.add(adapter.getItem(i));
                            }
                        }
                        mode.finish();
                        actionModeActive = false;
                        beginCopy();
                        return true;
                    }
                    case R.id.menu_delete: {
                        if (filesToDelete != null) {
                            filesToDelete.clear();
                            filesToDelete = null;
                        }
                        filesToDelete = new ArrayList<File>();
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (gridView.isItemChecked(i)) {
                                filesToDelete.add(adapter.getItem(i));
                            }
                        }
                        mode.finish();
                        actionModeActive = false;
                        showDeleteDialog();
                        return true;
                    }
                    case R.id.menu_move: {
                        if (filesToMove != null) {
                            filesToMove.clear();
                            filesToMove = null;
                        }
                        filesToMove = new ArrayList<File>();
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (gridView.isItemChecked(i)) {
                                filesToMove.add(adapter.getItem(i));
                            }
                        }
                        mode.finish();
                        actionModeActive = false;
                        startMove();
                        return true;
                    }
                    case R.id.menu_rename:
                        if (gridView.getCheckedItemCount() > 1) {
                            showToast(getString(R.string.str_rename_error_message));
                        } else if (gridView.getCheckedItemCount() == 1) {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                if (gridView.isItemChecked(i)) {
                                    selectedFile = adapter.getItem(i);
                                    break;
                                }
                            }
                            mode.finish();
                            actionModeActive = false;
                            showRenameDialog();
                            return true;
                        }
                        mode.finish();
                        actionModeActive = false;
                        return true;
                    case R.id.menu_select_all: {
                        boolean allChecked = true;
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (!gridView.isItemChecked(i)) {
                                allChecked = false;
                                break;
                            }
                        }
                        if (!allChecked) {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                gridView.setItemChecked(i, true);
                            }
                        } else {
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                gridView.setItemChecked(i, false);
                            }
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (StorageUtils.isLollipopOrLater()) {
                    getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity().getApplicationContext(),
                            R.color.colorPrimaryDark));
                }
                mode.getMenuInflater().inflate(R.menu.local_context, menu);
                actionModeActive = true;
                copyPending = false;
                movePending = false;
                if (musicPlaying) {
                    stopMusic();
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (StorageUtils.isLollipopOrLater()) {
                    getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity().getApplicationContext(),
                            R.color.colorPrimaryDark));
                }
                actionModeActive = false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(gridView.getCheckedItemCount() + " " + getString(R.string.str_actionmode_selected));
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Re-reads the three preferences each time, so changes made in settings apply on return;
    // showHidden only affects the next scan. The visible flag set by playMedia for images makes
    // the return from the viewer reload thumbnails once.
    @Override
    public void onResume() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        }
        showThumbnails = prefs.getBoolean("secondCheckBoxPref", true);
        showHidden = prefs.getBoolean("thirdCheckBoxPref", false);

        listClickAction = prefs.getString("listClickMediaFilePref", getString(R.string.str_pref_list_default));

        //  重新加载缩略图
        if (MyApplication.isActivityVisible()) {
            MyApplication.setActivityVisible(false);
            loadThumbnails();
        }
        super.onResume();
    }

    // Re-measures the screen on every change but rebuilds the grid layout only when the rotation
    // changed: going from 0 to 90 on a 1920-pixel-wide landscape screen gives 6 columns of 320
    // pixels and icons of 212.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager windowMgr = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        int rotationTemp = windowMgr.getDefaultDisplay().getRotation();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        if (rotationTemp != rotation) {
            rotation = rotationTemp;
            if (adapter != null) {
                adapter.updateGridLayout(screenWidth, screenHeight);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
        rotation = rotationTemp;
    }

    // Shows the guide asking for tree access; the stored reference lets openDocumentTree dismiss
    // it.
    public void showSafGuide() {
        safGuideDialog = new SafGuideDialog();
        safGuideDialog.show(getActivity().getSupportFragmentManager(), "GuideDialogOfSAFLocal");
    }
}
