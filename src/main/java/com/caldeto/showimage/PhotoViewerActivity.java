package com.caldeto.showimage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldeto.usbotg.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Full-screen pager over the photo paths passed in the intent. The list, count, mode and loader
 * are static so the static adapter can read them, so each onCreate overwrites the values left by
 * an earlier viewer.
 */
public class PhotoViewerActivity extends Activity {
   private static boolean isUsbDevice = false;
   private static int photoCount = 0;
   private static ArrayList<String> photoPaths = null;
   private static String currentPhotoPath = ""; // current image (url for the http server or physical path
                                                // name from the sdcard)
   private static ImageLoader imageLoader = null;

   private int selectedPosition = 0;
   private PhotoPagerAdapter adapter = null;
   private ViewPager pager = null;


   /**
    * getCount dereferences the static photoPaths, so onCreate must set it before the adapter is
    * attached.
    */
   private static class PhotoPagerAdapter extends PagerAdapter {
      Context context = null;
      LayoutInflater layoutInflater = null;

      PhotoPagerAdapter(Context context) {
         this.context = context;
         layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         // The page root is cast to RelativeLayout here and in isViewFromObject, so the root of
         // pager_item must stay a RelativeLayout or both throw ClassCastException.
         container.removeView((RelativeLayout) object);
      }

      @Override
      public int getCount() {
         return photoPaths.size();
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         // attachToRoot is false because the page is added to the container explicitly below,
         // which PagerAdapter requires of instantiateItem.
         View itemView = layoutInflater.inflate(R.layout.pager_item, container, false);
         final TouchImageView imageView = itemView.findViewById(R.id.photoImageView);
         TextView imageText = itemView.findViewById(R.id.imageName);

         // display the file name and the current image count (#/total)
         int index = photoPaths.get(position).lastIndexOf(File.separator);
         // File.separator is "/" on Android, so "/sdcard/DCIM/a.jpg" at position 2 of 10 reads
         // "a.jpg (3/10)". A path without a separator gives index -1 and shows whole.
         imageText.setText((photoPaths.get(position).substring(index + 1)) + " ("
                  + Integer.toString(position + 1) + File.separator + photoCount + ")");

         // start the fade-in animation
         imageView.startFadeIn();

         // the image itself is decoded on the image loader's worker threads
         if (isUsbDevice) {
            // if we are using HTTP (USB camera) then encode the photoPaths in order to make a valid URL
            String encodedFileURL = null;
            try {
               // The whole path is encoded as one component, so "/" becomes %2F and a space
               // becomes "+".
               encodedFileURL = URLEncoder.encode(photoPaths.get(position), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            currentPhotoPath = "http://localhost:" + Integer.toString(55756) +
                     File.separator + encodedFileURL;
         } else if (!isUsbDevice) {
            // images stored on the sdcard are loaded straight from their path
            currentPhotoPath = photoPaths.get(position);
         }

         // currentPhotoPath is overwritten by every page the pager builds, including off-screen
         // neighbours, so it holds the last page instantiated, not necessarily the visible one.
         imageLoader.displayImage(currentPhotoPath, R.drawable.ic_launcher, imageView, isUsbDevice);
         container.addView(itemView);

         return itemView;
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
         return view == ((RelativeLayout) object);
      }
   }


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // set fullscreen
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // keep the screen on
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      setContentView(R.layout.activity_photo_viewer);

      // Each onCreate creates a new loader, with its own five-thread pool, and replaces the static
      // one. The earlier loader finishes its pictures, and its threads end.
      if (imageLoader != null) imageLoader.executor.shutdown();
      imageLoader = new ImageLoader();

      isUsbDevice = getIntent().getIntExtra("strIsUsbDevice", 0) == 1;
      // The intent must carry this list, because the size() call below throws on null.
      photoPaths = getIntent().getStringArrayListExtra("strAllPhotoFileNamesArray");
      selectedPosition = getIntent().getIntExtra("strSelectedPhotoPosition", 0);
      photoCount = photoPaths.size();

      adapter = new PhotoPagerAdapter(this);
      pager = findViewById(R.id.pager);
      // The adapter must be attached first, because setCurrentItem has no effect while the pager
      // has no adapter.
      pager.setAdapter(adapter);

      // display the current photo that the user clicked on and NOT the first photo
      pager.setCurrentItem(selectedPosition);
   }
}
