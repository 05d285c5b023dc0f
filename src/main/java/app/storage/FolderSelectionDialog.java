/*
 * Dialog that lets the user browse folders from either the local storage root or the
 * removable-storage root and reports the chosen folder to its host. onCreateView copies the
 * copy/move and local-storage arguments into static fields before onViewCreated reads them to pick
 * the title and the root. loadFolder refills the item lists and binds a new adapter each time, and
 * tapping a folder or ".." moves currentDir and reloads. The paste button hands currentDir to the
 * FolderCallback of the target fragment, or of the activity when no target is set.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.storage.info.FileInfo;

import com.caldeto.usbotg.MyApplication;
import com.caldeto.usbotg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FolderSelectionDialog extends DialogFragment
{
    /**
     * Static, so the browsing position is shared by every instance and outlives each one;
     * onViewCreated resets it to the root.
     */
    public static File currentDir;
    public static String parentDir;
    public FolderAdapter adapter;
    public ArrayList<FileInfo> folderItems;
    public ArrayList<FileInfo> fileItems;
    public ListView listView;
    /**
     * Absolute path of the browsing root. At this path the ".." entry is left out and parentDir is
     * not updated.
     */
    public String rootPath;
    public Button cancelButton;
    public Button pasteBtn;
    public TextView currentPathView;
    /**
     * Static like currentDir and filled from the arguments in onCreateView.
     */
    public static boolean copyMode;
    public TextView titleView;
    public static boolean showLocalStorage=true;

    public FolderSelectionDialog() {}

    /**
     * copyOrMove selects the copy or move title, and showLocalStorage selects which storage root
     * browsing starts from.
     */
    public static FolderSelectionDialog newInstance(String fileName, long size, boolean copyOrMove, boolean showLocalStorage)
    {
        Bundle arg = new Bundle();
        arg.putString("com.caldeto.usbotg.clickedfileName", fileName);
        arg.putLong("com.caldeto.usbotg.clickedfileSize", size);
        arg.putBoolean("com.caldeto.usbotg.copyormove", copyOrMove);
        arg.putBoolean("com.caldeto.usbotg.showlocalstorage", showLocalStorage);
        FolderSelectionDialog fragment = new FolderSelectionDialog();
        fragment.setArguments(arg);
        return fragment;
    }

    @SuppressLint("SimpleDateFormat")
    public void loadFolder(File f) {
        folderItems.clear();
        fileItems.clear();
        File[] files = f.listFiles();
        // a folder that cannot be listed shows only its ".." entry
        if(files==null)
            files = new File[0];
        try
        {
            // A case-insensitive match with rootPath decides whether ".." is offered. Its stored
            // path is rootPath, but clicking it goes to parentDir.
            if(!f.getAbsolutePath().equalsIgnoreCase(rootPath))
                folderItems.add(new FileInfo("..", true, 0, "", "", rootPath));
            // Hidden folders are left out. Plain files go to fileItems, which the adapter does not
            // show.
            for(File file: files)
                if(file.isDirectory()&&!file.isHidden())

                    folderItems.add(new FileInfo(file.getName(), true, 0, "",
                            "", file.getAbsolutePath()));
                else if(!file.isDirectory())

                    fileItems.add(new FileInfo(file.getName(), false, file.length(),
                            "", "", file.getAbsolutePath()));
        }catch(Exception e){}
        // Names are lowercased for sorting, so "..", "Music", "alarms" become "..", "alarms",
        // "Music". "." sorts before letters and digits, which keeps ".." first in such lists.
        Collections.sort(folderItems,
                new FolderNameComparator());

        // At the root parentDir keeps its old value; it is not read there, since no ".." entry is
        // shown.
        if(!f.getAbsolutePath().equalsIgnoreCase(rootPath))
            parentDir = f.getParent();

        // A fresh adapter on the same folderItems list is bound on every load.
        adapter = new FolderAdapter(getActivity().getApplicationContext(), R.layout.list_entry_folder_selection, folderItems);
        listView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.folderSelectionTitle);
        // copyMode is already set at this point, because onCreateView runs before onViewCreated.
        titleView.setText(copyMode ? getString(R.string.str_copy_for_dialog) : getString(R.string.str_move_for_dialog));

        listView =(ListView) view.findViewById(android.R.id.list);
        folderItems = new ArrayList<>();
        fileItems = new ArrayList<>();
        // showLocalStorage picks between the device's external storage and the removable-storage
        // path that DocumentPathResolver also uses.
        rootPath = showLocalStorage ? Environment.getExternalStorageDirectory().getAbsolutePath() : MyApplication.getRemovableStoragePath();
        parentDir = "";
        currentDir  = new File(rootPath);

        currentPathView = (TextView) view.findViewById(R.id.currentFolderPath);

        String path = currentDir.getAbsolutePath() + File.separator;
        currentPathView.setText(path);

        loadFolder(currentDir);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                FileInfo o = adapter.getItem(position);
                // Only folder rows navigate, and the ".." row is recognised by its title rather
                // than its path.
                if(o.isDirectory) {
                    folderItems.clear();
                    fileItems.clear();
                    if(o.title.equalsIgnoreCase(".."))
                    {
                        currentDir = new File(parentDir);
                        currentPathView.setText(currentDir.getAbsolutePath() + File.separator);
                    }
                    else {
                        currentDir = new File(o.path);
                        currentPathView.setText(currentDir.getAbsolutePath() + File.separator);
                    }

                    loadFolder(currentDir);
                }
            }
        });

        cancelButton = (Button) view.findViewById(R.id.btnCancelAll);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel
                getDialog().dismiss();
            }
        });

        pasteBtn = (Button) view.findViewById(R.id.btnPaste);
        pasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reports currentDir as it is when the button is tapped; paste itself does not
                // dismiss the dialog.
                paste(-1);
            }
        });
    }

    public void paste(int fileMode) {
    	// The host must implement FolderCallback, or this cast throws ClassCastException. A target
    	// fragment takes precedence over the activity.
    	FolderCallback ac = (FolderCallback) ((getTargetFragment()!=null) ? getTargetFragment() : getActivity());
        ac.onFolderChosen(currentDir.getAbsolutePath());
    }

    public static class FolderNameComparator implements Comparator<FileInfo> {
        @Override
        @SuppressLint("DefaultLocale")
        public int compare(FileInfo f1, FileInfo f2) {
            // Lowercasing both titles in the default locale makes the order case-insensitive.
            return f1.title.toLowerCase().compareTo(f2.title.toLowerCase());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // These statics are set here because this method runs before onViewCreated reads them.
        copyMode = getArguments().getBoolean("com.caldeto.usbotg.copyormove");
        showLocalStorage = getArguments().getBoolean("com.caldeto.usbotg.showlocalstorage");
        View rootView = inflater.inflate(R.layout.dialog_folder_selection, container, false);
        return rootView;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        // hide the title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // let the dialog span the full width
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Done in onResume because the dialog's window exists by then. WRAP_CONTENT keeps the
        // height to the content's size.
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    private class FolderAdapter extends ArrayAdapter<FileInfo> {
        public Context context;
        public int layoutResourceId;
        public LayoutInflater mInflater;

        public FolderAdapter(Context context, int layoutResourceId, ArrayList<FileInfo> items) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reads folderItems directly, the same list the adapter was built on, so positions
            // line up.
            FileInfo item = folderItems.get(position);
            if(convertView == null) {

                // A view is inflated only when none is recycled. The holder caches its two child
                // views in the tag for later reuse.
                convertView = mInflater.inflate(layoutResourceId, null);

                viewHolder = new ViewHolder();

                viewHolder.pic = (ImageView) convertView.findViewById(R.id.imageViewFolderSelection);
                viewHolder.name = (TextView) convertView.findViewById(R.id.folder_name_entry);
                convertView.setTag(viewHolder);

            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only the folder icon is ever set, which fits because folderItems holds only
            // directories, ".." included.
            if (item.isDirectory) {
                viewHolder.pic.setImageResource(R.drawable.ic_folder);
            }

            viewHolder.name.setText(item.title);

            return convertView;

        }

        public class ViewHolder {
            public ImageView pic;
            public TextView name;

        }
    }

    public interface FolderCallback
    {
        /**
         * Receives the absolute path of the folder being shown when paste was tapped.
         */
        void onFolderChosen(String path);
    }
}
