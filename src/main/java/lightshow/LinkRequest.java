package lightshow;

import android.net.Uri;

/**
 * Opens a link, in an in-app dialog or with a view intent.
 */
public class LinkRequest extends LightShowRequest {

    public final Uri url;

    public final boolean inApp;

    public LinkRequest(Uri url, boolean inApp) {
        super(6);
        this.url = url;
        this.inApp = inApp;
    }
}
