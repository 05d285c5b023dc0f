package com.caldeto.showimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.caldeto.usbotg.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes images on five pool threads and posts each result to the UI thread of the Activity that
 * owns the target view.
 */
public class ImageLoader {
   /**
    * useHttp and placeholderResId are read when a task runs, so they reflect the latest
    * displayImage call, not the call that queued the task.
    */
   public boolean useHttp = false;

   ExecutorService executor;
   private int placeholderResId = R.drawable.ic_launcher;
   private Map<ImageView, String> pendingUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

   private class ImageTask {
      public String url;
      public ImageView view;

      public ImageTask(String u, ImageView i) {
         url = u;
         view = i;
      }
   }

   class BitmapLoadTask implements Runnable {
      ImageTask imageTask;

      BitmapLoadTask(ImageTask i) {
         imageTask = i;
      }

      @Override
      public void run() {
         Bitmap bitmap = decodeSource(imageTask.url, useHttp);
         BitmapDisplayTask bitmapDisplayTask = new BitmapDisplayTask(bitmap, imageTask);

         // send back the result to the View on UIThread
         Activity activity = (Activity) imageTask.view.getContext();
         activity.runOnUiThread(bitmapDisplayTask);
      }
   }

   class BitmapDisplayTask implements Runnable {
      Bitmap bitmap;
      ImageTask imageTask;

      public BitmapDisplayTask(Bitmap b, ImageTask i) {
         bitmap = b;
         imageTask = i;
      }

      @Override
      public void run() {
         // A null bitmap, from a failed read, a failed connection or an undecodable image, shows
         // the placeholder.
         if (bitmap != null) {
            imageTask.view.setImageBitmap(bitmap);
         } else {
            imageTask.view.setImageResource(placeholderResId);
         }
      }
   }

   // largest power-of-two sample size that keeps the halved image above the requested size
   public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
      int sampleSize = 1;
      final int height = options.outHeight;
      final int width = options.outWidth;

      if (height > reqHeight || width > reqWidth) {
         int halfHeight = height / 2;
         int halfWidth = width / 2;

         // For 4000x3000 against 512x512 the halves are 2000x1500: 1 doubles to 2, 2 to 4, then
         // 375 is not above 512, so the result is 4 and the image decodes at 1000x750.
         while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth) {
            sampleSize *= 2;
         }
      }
      return sampleSize;
   }

   // decode the stream into memory and pass it to the BitmapFactory object
   private Bitmap decodeStream(InputStream bitmapInputStream) {
      ByteArrayOutputStream decodeOutputStream = new ByteArrayOutputStream();
      byte[] bitmapArray;

      try {
         byte[] buf = new byte[2048];
         int len;
         // read returns -1 at end of stream. A read of 0 also ends the loop.
         while ((len = bitmapInputStream.read(buf)) > 0) {
            decodeOutputStream.write(buf, 0, len);
         }
         decodeOutputStream.close();

         bitmapArray = decodeOutputStream.toByteArray();
      } catch (Exception ex) {
         return null;
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;

      // get the bitmapFile height and width but don't decode it - save it for later
      options.inJustDecodeBounds = true;
      // A bounds-only pass allocates no pixels. It only fills outWidth and outHeight.
      BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length, options);
      int outHeight = options.outHeight;
      int outWidth = options.outWidth;

      // if the image size is too big, then scale it to something much smaller and
      // store it in a smaller Bitmap buffer in order to conserve memory
      if ((bitmapArray.length > 2097152) || (outHeight >= 2048) || (outWidth >= 2048)) {
         options.inSampleSize = calculateInSampleSize(options, 512, 512);
         options.inPreferredConfig = Bitmap.Config.RGB_565;
      }

      // now decode the pixels
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length, options);
   }

   // decode the source either from the http server or from a file
   private Bitmap decodeSource(String path, boolean isHTTP) {
      if (isHTTP) {
         try {
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading may each wait up to 30 seconds.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            InputStream inputStream = connection.getInputStream();
            try {
               return decodeStream(inputStream);
            } finally {
               inputStream.close();
               connection.disconnect();
            }
         } catch (Exception ex) {
         }
      } else {
         return decodeFile(path);
      }

      return null;
   }

   private void submitLoad(String path, ImageView view) {
      ImageTask imageTask = new ImageTask(path, view);
      executor.submit(new BitmapLoadTask(imageTask));
   }

   public void displayImage(String path, int placeholderId, ImageView view, boolean isHTTP) {
      useHttp = isHTTP;
      placeholderResId = placeholderId;
      pendingUrls.put(view, path);

      // submit the image to be decoded on a separate thread
      submitLoad(path, view);
   }

   ImageLoader() {
      executor = Executors.newFixedThreadPool(5);
   }

   public Bitmap decodeFile(String file) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;

      // get the bitmap file height and width
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file, options);
      int outHeight = options.outHeight;
      int outWidth = options.outWidth;
      // File.length() is 0 for a missing file, and the decode then yields null, which shows the
      // placeholder.
      long length = new File(file).length();

      // if the image size is too big, then scale it to something much smaller and
      // store it in a smaller Bitmap buffer in order to preserve memory
      if ((length > 2097152) || (outHeight >= 2048) || (outWidth >= 2048)) {
         options.inSampleSize = calculateInSampleSize(options, 512, 512);
         options.inPreferredConfig = Bitmap.Config.RGB_565;
      }

      // now decode the pixels
      options.inJustDecodeBounds = false;

      return BitmapFactory.decodeFile(file, options);
   }
}
