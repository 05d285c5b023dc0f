package com.caldeto.showimage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.disk.volume.FsEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Background looper thread that decodes thumbnails one at a time. Requests are keyed by handle,
 * with the latest request per handle winning, and results are delivered through responseHandler.
 */
public class ThumbnailDownloader<Handle> extends HandlerThread {
   /**
    * Only the map matching bitmapSource is consulted, so requests queued through the other queue
    * method are dropped.
    */
   private Map<Handle, FsEntry> bitmapRequests = Collections.synchronizedMap(new HashMap<Handle, FsEntry>());
   private Map<Handle, File> fileRequests = Collections.synchronizedMap(new HashMap<Handle, File>());
   private BitmapListener<Handle> bitmapListener;
   private FileListener<Handle> fileListener;
   private Handler requestHandler;
   private Handler responseHandler;
   private boolean useBitmapSource = true;

   public interface BitmapListener<Handle> {
      void onBitmapDownloaded(Handle target, Bitmap thumbnail, FsEntry photoFileEntry);
   }

   public interface FileListener<Handle> {
      void onFileDownloaded(Handle target, Bitmap thumbnail, File photofile);
   }

   public ThumbnailDownloader(Handler responseHandler, boolean bitmapSource) {
      super("ThumbnailDownloader");
      this.responseHandler = responseHandler;
      useBitmapSource = bitmapSource;
   }

   @Override
   @SuppressLint("HandlerLeak")
   protected void onLooperPrepared() {
   }

   @SuppressLint("HandlerLeak")
   public void createRequestHandler() {
      requestHandler = new Handler(getLooper()) {
         @Override
         public void handleMessage(Message message) {
            if (message.what == MESSAGE_DOWNLOAD) {
               // The message carries only the handle. The entry is looked up at processing time,
               // so queueing the handle again replaces what gets decoded.
               @SuppressWarnings("unchecked") Handle target = (Handle) message.obj;
               processRequest(target);
            }
         }
      };
   }

   private static final int MESSAGE_DOWNLOAD = 0;

   private synchronized void processRequest(final Handle target) {
      if (useBitmapSource) {
         // if we used a bitmapFile, then create a bitmap object by supplying it with the byte buffer
         // from the FsEntry object and post it back to the main UI
         final FsEntry photoFileEntry = bitmapRequests.get(target);
         // The entry is null when the queue was cleared or the request has already been delivered.
         if (photoFileEntry == null) {
            return;
         }

         // read the bitmap data into a byte buffer
         ByteArrayOutputStream decodeOutputStream = new ByteArrayOutputStream();
         byte[] bitmapByteBuffer = null;
         try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(16384);
            photoFileEntry.flush();
            long length = photoFileEntry.getLength();
            // The data is read in 16 KiB chunks. clear() runs before the offset update, so the
            // offset always advances by the full capacity and only the last chunk is short: 40000
            // bytes read as 16384, 16384 and 7232.
            for (long offset = 0; offset < length; offset += byteBuffer.limit()) {
               byteBuffer.limit((int) Math.min(byteBuffer.capacity(), length - offset));
               photoFileEntry.read(offset, byteBuffer);
               // array() requires a heap buffer, which allocate provides.
               decodeOutputStream.write(byteBuffer.array(), 0, byteBuffer.limit());
               byteBuffer.clear();
            }
            decodeOutputStream.close();
            bitmapByteBuffer = decodeOutputStream.toByteArray();
         } catch (Exception ex) {
            // if we encounter an error with the bitmapFile, just skip it
            return;
         }

         BitmapFactory.Options options;

         // get the bitmapFile height and width but don't decode it - save it for later
         options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         BitmapFactory.decodeByteArray(bitmapByteBuffer, 0, bitmapByteBuffer.length, options);

         // since JPEG photos are so large, then just reduce the size by a factor of 4
         options.inSampleSize = 4;
         options.inPreferredConfig = Bitmap.Config.RGB_565;

         // now decode the pixels
         options.inJustDecodeBounds = false;

         // decode input byte buffer
         final Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapByteBuffer, 0, bitmapByteBuffer.length, options);

         responseHandler.post(new Runnable() {
            @Override
            public void run() {
               // The identity check drops a result whose handle was cleared or queued again with
               // another entry while decoding.
               if (bitmapRequests.get(target) != photoFileEntry) {
                  return;
               }

               bitmapRequests.remove(target);
               // Runs on the response handler's thread. The bitmap is null when decoding fails.
               bitmapListener.onBitmapDownloaded(target, bitmap, photoFileEntry);
            }
         });
      } else {
         // if using external storage, then just use a path name to get a bitmapFile and create a bitmap object
         // and post it back to the main UI
         final File photofile = fileRequests.get(target);
         if (photofile == null) {
            return;
         }

         // get the bitmapFile height and width but don't decode it - save it for later
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(photofile.getAbsolutePath(), options);

         // since JPEG photos are so large, then just reduce the size by a factor of 4
         options.inSampleSize = 4;
         options.inPreferredConfig = Bitmap.Config.RGB_565;

         // now decode the pixels
         options.inJustDecodeBounds = false;
         final Bitmap bitmap = BitmapFactory.decodeFile(photofile.getAbsolutePath(), options);

         responseHandler.post(new Runnable() {
            @Override
            public void run() {
               if (fileRequests.get(target) != photofile) {
                  return;
               }

               fileRequests.remove(target);
               fileListener.onFileDownloaded(target, bitmap, photofile);
            }
         });
      }
   }

   /**
    * A decode that is already running still posts its result, but the posted runnable finds no
    * entry and discards it.
    */
   public void clearQueue() {
      requestHandler.removeMessages(MESSAGE_DOWNLOAD);
      bitmapRequests.clear();
      fileRequests.clear();
   }

   public void queueFile(Handle target, File photofile) {
      fileRequests.put(target, photofile);
      // Queuing the same handle twice sends two messages, but delivery removes the entry, so at
      // most one result reaches the listener.
      requestHandler.obtainMessage(MESSAGE_DOWNLOAD, target).sendToTarget();
   }

   public void queueBitmap(Handle target, FsEntry photoFileEntry) {
      bitmapRequests.put(target, photoFileEntry);
      requestHandler.obtainMessage(MESSAGE_DOWNLOAD, target).sendToTarget();
   }

   /**
    * Set the matching listener before queueing, because delivery calls it without a null check.
    */
   public void setFileListener(FileListener<Handle> listener) {
      fileListener = listener;
   }

   public void setBitmapListener(BitmapListener<Handle> listener) {
      bitmapListener = listener;
   }
}
