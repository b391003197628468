package imaging;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static bitmap helpers for the selfie cam photos.
 */
public final class BitmapUtils {

    private static final int JPEG_QUALITY = 90;

    private BitmapUtils() {
    }

    /**
     * Writes the bitmap to the file as a JPEG and returns its file URI, whose path is the local
     * file path. Returns null when the file cannot be written.
     */
    @Nullable
    public static Uri saveToFile(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Returns the bitmap turned by the given degrees. A null bitmap, as a failed decode gives,
     * returns null.
     */
    @Nullable
    public static Bitmap rotate(@Nullable Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
