package helpers;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Encodes a saved photo for the video board upload.
 */
public final class PhotoEncoder {

    private PhotoEncoder() {
    }

    /**
     * Returns the Base64 text (no line breaks) of the file that data names, either as a file URI
     * or as a plain path. Returns null when the file cannot be read.
     */
    @Nullable
    public static String encode(String data) {
        File file = new File(Uri.parse(data).getPath());
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
