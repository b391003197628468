/*
 * Turns photos into cropped, mirrored JPEG files, copies images and videos into the shared
 * MediaStore and passes image URIs to other apps. Captured bytes go through savePhotoBytes and
 * photo files through processPhoto, which can also overlay a filter. Both name their output with
 * createOutputFile in the app's private files directory. saveToGallery and saveVideoToMediaStore
 * copy finished files into shared storage, and openInViewer and shareImage hand an image URI to
 * another activity. The static helpers need no instance, but openUrl, openInViewer and shareImage
 * are instance methods reached through INSTANCE.
 */
package app.cue.content;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.selrodor.live.R;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import imaging.BitmapUtils;
import logging.ErrorLogger;

public final class SelfieCamUtils {
    /**
     * Shared by every createOutputFile call. The pattern stops at seconds, so two outputs
     * requested within the same second get the same File.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * The constructor is private, so this is the only instance, and it is the way to reach the
     * non-static methods openUrl, openInViewer and shareImage.
     */
    public static final SelfieCamUtils INSTANCE = new SelfieCamUtils();

    private SelfieCamUtils() {
    }

    /**
     * Only the directory is created here, not the file itself. The extension must include its dot
     * because it is appended straight after the timestamp. Returns null only when the directory is
     * missing and cannot be made.
     */
    @Nullable
    public static File createOutputFile(@NotNull Context context, @NotNull String extension) {
        File dir = new File(context.getFilesDir(), "StagelightApp");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String fileName = "stagelight-" + timestampFormat.format(new Date()) + extension;
        return new File(dir, fileName);
    }

    /**
     * Asks the media scanner to index one path. The callback only logs the path and the URI it was
     * given, which is null when the scan failed.
     */
    public static void scanMedia(@NotNull Context context, @NotNull String file) {
        MediaScannerConnection.scanFile(context, new String[] {file}, null, (path, uri) -> logScanResult(path, uri));
    }

    private static void logScanResult(String path, Uri uri) {
        String TAG = "SelfieCamUtils";
        Log.i(TAG, "Scanned " + path + ":");
        Log.i(TAG, "-> uri=" + uri);
    }

    // Crops, rotates and mirrors the photo, then draws the optional filter over it
    @Nullable
    public static Uri processPhoto(@NotNull Context context, @NotNull Uri photo, @Nullable String filter, int rotation, int width, int height) {
        Bitmap sourceBitmap;
        Bitmap outputBitmap;
        int sourceWidth;
        int sourceHeight;
        int outputWidth;
        int outputHeight;

        // The URI's path is read as a local file path and decoded at full size.
        sourceBitmap = BitmapFactory.decodeFile(photo.getPath(), new BitmapFactory.Options());
        sourceWidth = sourceBitmap.getWidth();
        sourceHeight = sourceBitmap.getHeight();
        final int newWidth;
        final int newHeight;
        final boolean rotate;
        // Dimensions are swapped only for a landscape source with a quarter turn, so newWidth and
        // newHeight are the size after rotation. For example, 4000x3000 with rotation 90 gives
        // 3000x4000, while rotation 0 or a portrait source keeps its size.
        rotate = ((rotation == 90 || rotation == 270) && sourceWidth > sourceHeight);
        newWidth = rotate ? sourceHeight : sourceWidth;
        newHeight = rotate ?  sourceWidth : sourceHeight;
        Log.d("SelfieCamUtils", "Initial photo size: " + sourceWidth + "x" + sourceHeight + " rotation=" + rotation);

        outputWidth = newWidth;
        // Keeps the full rotated width and trims the height to newHeight * width / height.
        // Continuing the example with width 1080 and height 1920, outputHeight = 4000*1080/1920 =
        // 2250, offsetX = 0 and offsetY = (4000-2250)/2 = 875, which centres the crop vertically.
        outputHeight = newHeight * width / height;
        int offsetX = (newWidth - outputWidth) / 2;
        int offsetY = (newHeight - outputHeight) / 2;

        Log.d("SelfieCamUtils", "Source size: " + sourceWidth + "x" + sourceHeight + " rotation=" + rotation);
        Log.d("SelfieCamUtils", "Rotated size: " + newWidth + "x" + newHeight);
        Log.d("SelfieCamUtils", "Output size: " + outputWidth + "x" + outputHeight);
        Log.d("SelfieCamUtils", "Offset: " + offsetX + "x" + offsetY);

        Matrix matrix = new Matrix();
        // Rotating by the negative angle undoes the reported rotation. The -1 x scale, applied
        // after the rotation, then mirrors the image left to right.
        matrix.postRotate(-rotation);
        matrix.postScale(-1f, 1f);

        // The crop rectangle is taken from the unrotated source, so in the rotated case offsets
        // and sizes swap roles. In the example this crops x 875..3125 and y 0..3000 from the
        // 4000x3000 source, giving 2250x3000. The quarter turn then makes that 3000x2250, which is
        // newWidth by outputHeight.
        outputBitmap = rotate
                ? Bitmap.createBitmap(
                        sourceBitmap,
                        offsetY,
                        offsetX,
                        outputHeight,
                        outputWidth,
                        matrix,
                        true
                )
                : Bitmap.createBitmap(
                        sourceBitmap,
                        offsetX,
                        offsetY,
                        outputWidth,
                        outputHeight,
                        matrix,
                        true
                );
        // Frees the decoded source once the transformed copy holds the pixels.
        sourceBitmap.recycle();

        // With no filter, the transformed bitmap is saved straight away, and a null from
        // createOutputFile ends the call with null.
        if (filter == null) {
            File outFile = createOutputFile(context, ".jpg");
            return outFile == null ? null : BitmapUtils.saveToFile(outputBitmap, outFile);
        }

        Canvas canvas = new Canvas(outputBitmap);

        final Drawable frame;
        // The decoded filter image; closed once it has been drawn, or when it is not a bitmap.
        CloseableReference<CloseableImage> reference = null;
        // The filter string is first tried as a resource name. A positive id means a bundled
        // drawable; otherwise the string is parsed as a URI and decoded through Fresco.
        final int frameResId = CueResourcesUtils.getResourceId(context, filter);
        if (frameResId > 0) {
            frame = context.getResources().getDrawable(frameResId);
        } else {
            // Asks Fresco to decode the filter at about the size it will be drawn: newWidth by
            // outputHeight.
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(filter))
                .setResizeOptions(new ResizeOptions(newWidth, outputHeight))
                .build();
            final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null);
            try {
                // Blocks the calling thread until the pipeline delivers its final result. With a
                // URI filter, processPhoto therefore should not run on the main thread.
                reference = DataSources.waitForFinalResult(dataSource);
                if (reference != null) {
                    CloseableImage image = reference.get();
                    if (image instanceof CloseableBitmap) {
                        final Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                        frame = new BitmapDrawable(context.getResources(), bitmap);
                    } else {
                        // A non-bitmap image cannot be wrapped in a BitmapDrawable, so its
                        // reference is released before returning null. A null reference or any
                        // thrown error also ends with null.
                        reference.close();
                        Log.w("SelfieCamUtils", "Fail to read bitmap");
                        return null;
                    }
                } else {
                    Log.w("SelfieCamUtils", "Fail to read filter");
                    return null;
                }
            } catch (Throwable tr) {
                ErrorLogger.logException(context, "Fail to read datasource: " + filter, tr);
                tr.printStackTrace();
                return null;
            } finally {
                // Closing the data source does not release the reference taken from it, which
                // stays usable until closeSafely below.
                dataSource.close();
            }
        }

        // Stretches the filter over the whole output bitmap, which is newWidth by outputHeight as
        // traced above.
        frame.setBounds(0,0,newWidth,outputHeight);
        frame.draw(canvas);
        // Releases the Fresco bitmap only after it has been drawn. For a resource filter the
        // reference is still null, which closeSafely accepts.
        CloseableReference.closeSafely(reference);

        File outFile = createOutputFile(context, ".jpg");
        return outFile == null ? null : BitmapUtils.saveToFile(outputBitmap, outFile);
    }

    @Nullable
    public static PhotoResult savePhotoBytes(@NotNull Context context, @NotNull byte[] photo, int rotation, boolean selfie) {
        // The output file is chosen before decoding, so a missing directory returns null without
        // decoding the bytes.
        File outFile = createOutputFile(context, ".jpg");
        if (outFile == null) {
            return null;
        }
        Bitmap bitmap;
        // Non-selfie photos are turned by -rotation through BitmapUtils.rotate, while selfie bytes
        // are kept as decoded. The PhotoResult records the saved bitmap's size together with the
        // rotation that was passed in.
        if (!selfie) {
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            bitmap = BitmapUtils.rotate(originalBitmap, -rotation);
        } else {
            bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        }
        // decodeByteArray returns null for bytes it cannot decode.
        if (bitmap == null) {
            ErrorLogger.logError(context, "Fail to decode image");
            return null;
        }
        Log.i("SelfieCamUtils", "Save photo: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        Uri uri = BitmapUtils.saveToFile(bitmap, outFile);
        return uri == null ? null : new PhotoResult(uri, bitmap.getWidth(), bitmap.getHeight(), rotation);
    }

    @Nullable
    public static Uri saveToGallery(@NotNull Context context, @NotNull Uri picture, @Nullable String globalName, @Nullable String name) {
        if (globalName == null) {
            globalName = "StagelightApp";
        }
        try {
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    picture.getPath(),
                    globalName,
                    name
            );
            if (url == null) {
                ErrorLogger.logError(context, "Fail to save picture: " + picture);
                return null;
            }
            return Uri.parse(url);
        } catch (FileNotFoundException e) {
            Log.e("SelfieCamUtils", "Can't save picture: " + picture, e);
        }
        return null;
    }

    /**
     * On API 29 and later the entry goes under Movies/<app name>/ and is marked pending while
     * bytes are copied, so other apps don't see a half-written video. Older versions insert into
     * the external video collection with no path. Nothing happens when localPath is null or the
     * insert returns null.
     */
    public static void saveVideoToMediaStore(@NotNull Context context, @Nullable String localPath, @NotNull String fileName) {
        if (localPath == null) {
            return;
        }

        final ContentValues cv = new ContentValues();
        String directory = Environment.DIRECTORY_MOVIES;

        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        if (Build.VERSION.SDK_INT >= 29) {
            cv.put(MediaStore.Video.Media.RELATIVE_PATH, directory + "/" + context.getString(R.string.app_name) + "/");
            cv.put(MediaStore.Video.Media.IS_PENDING, 1);
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            uri = context.getContentResolver().insert(uri, cv);
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            uri = context.getContentResolver().insert(uri, cv);
        }

        if (uri != null) {
            // Copies the local file into the new entry in 8 KB chunks until read returns -1. An
            // IOException is rethrown unchecked, which skips clearing the pending flag below.
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w")) {
                if (pfd != null) {
                    try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
                        try (FileInputStream fis = new FileInputStream(new File(localPath))) {
                            int bytes;
                            byte[] data = new byte[8 * 1024];
                            while ((bytes = fis.read(data)) > 0) {
                                fos.write(data, 0, bytes);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw sneakyThrow(e);
            }

            // Clearing IS_PENDING publishes the finished video.
            if (Build.VERSION.SDK_INT >= 29) {
                cv.clear();
                cv.put(MediaStore.Video.Media.IS_PENDING, 0);
                context.getContentResolver().update(uri, cv, null, null);
            }
        }
    }

    /**
     * Starts whatever activity handles ACTION_VIEW for the URL; startActivity throws
     * ActivityNotFoundException if none does.
     */
    public final void openUrl(@NotNull Context context, @NotNull String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Value returned by savePhotoBytes. equals and hashCode both use all four fields, and hashCode
     * calls uri.hashCode, relying on uri being non-null.
     */
    public static final class PhotoResult {
        @NotNull private final Uri uri;
        private final int width;
        private final int height;
        private final int rotation;

        public PhotoResult(@NotNull Uri uri, int width, int height, int rotation) {
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        public final int getRotation() {
            return this.rotation;
        }

        @NotNull
        public final Uri getUri() {
            return this.uri;
        }

        @Override
        public boolean equals(Object another) {
            if (this == another) {
                return true;
            }
            if (!(another instanceof PhotoResult)) {
                return false;
            }
            PhotoResult image = (PhotoResult) another;
            if (!Objects.equals(this.uri, image.uri)) {
                return false;
            }
            if (this.width != image.width) {
                return false;
            }
            if (this.height != image.height) {
                return false;
            }
            return this.rotation == image.rotation;
        }

        @Override
        public int hashCode() {
            // Folds the fields in with the multiplier 31, so objects that are equal always hash
            // alike.
            int result = ((((this.uri.hashCode() * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height)) * 31;
            return result + Integer.hashCode(this.rotation);
        }

        @NotNull
        public String toString() {
            return "Image(uri=" + this.uri + ", width=" + this.width +
                    ", height=" + this.height + ", rotation=" + this.rotation + ")";
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. The read grant lets the
     * viewer open a content URI it has no permission of its own for.
     */
    public final void openInViewer(@NotNull final Context context, @NotNull final Uri picture) {
        Log.d("SelfieCamUtils", "Media URI: " + picture);

        final Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(picture, "image/jpg");
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openIntent);
    }

    public final Uri shareImage(Fragment fragment,
                             @NotNull final Uri picture,
                             @Nullable final String subject,
                             @Nullable final String text,
                             int actionRequestCode) {
        Context context = fragment.requireContext();

        // The picture's encoded path is used as a local file path; a URI with no path is logged
        // and yields null.
        final String path = picture.getEncodedPath();
        if (path == null) {
            ErrorLogger.logError(context, "Invalid saved picture path: " + picture);
            return null;
        }

        final File file = new File(path);
        Uri publicUri = null;
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured roots. That case is logged and falls back to a plain file URI below.
            publicUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".stagelight.provider",
                    file
            );
        } catch (IllegalArgumentException iae) {
            ErrorLogger.logException(fragment.requireContext(),
                    "Fail to generate file path from a provider: " + picture,
                    iae
            );
        }
        if (publicUri == null) {
            publicUri = Uri.fromFile(file);
        }
        Log.d("SelfieCamUtils", "Picture public URI: " + publicUri);

        final ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(fragment.requireActivity());
        // setFlags replaces the chooser intent's flags with the read grant and NEW_TASK. The
        // outcome returns to the fragment under actionRequestCode, and the method returns the URI
        // that was shared.
        final Intent shareIntent = shareIntentBuilder.
                setType("image/jpg")
                .setSubject(subject)
                .setText(text)
                .setStream(publicUri)
                .setChooserTitle(R.string.selfie_cam_share_action_title)
                .createChooserIntent()
                .setFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.startActivityForResult(
                shareIntent,
                actionRequestCode
        );
        return publicUri;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so it never fails and the original exception is thrown
        // unchanged. T is inferred as RuntimeException at the call site, so no throws clause is
        // needed there. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
