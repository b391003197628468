package app.cue.repository;

import android.content.Context;

import androidx.annotation.Nullable;

import com.selrodor.live.R;

import java.io.IOException;

import network.HttpClientProvider;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the client data document of an API key from the cue_data_url setting.
 */
public class CueDataApi {

    private static final long TIMEOUT_MS = 30000L;

    private final Context context;

    public CueDataApi(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Blocking GET, to be run off the main thread.
     *
     * @return the raw JSON text, or null when the request fails or the server does not answer 2xx
     */
    @Nullable
    public String fetchUrl(String apiKey) {
        Request request = new Request.Builder()
                .url(context.getString(R.string.cue_data_url, apiKey))
                .build();
        try (Response response = HttpClientProvider.INSTANCE.getClient(TIMEOUT_MS).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            return null;
        }
    }
}
