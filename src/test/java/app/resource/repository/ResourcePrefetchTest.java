package app.resource.repository;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.selrodor.live.AppHarness;
import com.selrodor.live.viewmodel.CueDataNotifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.cue.content.LightShowUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The media of the services the data lists are prefetched, each once. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePrefetchTest {

    @Rule
    public final AppHarness harness = new AppHarness();

    /** Media of the services on the demo triggers (light show, selfie cam, trivia) of the sample data. */
    static final List<String> IMAGES = Arrays.asList("demo-flash.png", "bottom.png", "filter.png", "sponsor.png");
    static final String AUDIO = "http://localhost:8089/media/demo.wav";

    long requests(String name) {
        return harness.requests.stream().filter(r -> r.getPath().equals("/media/" + name)).count();
    }

    @Test
    public void serviceImagesAndAudioArePrefetchedOnce() throws Exception {
        AppHarness.skipOnboarding();
        harness.start();
        File audio = new File(LightShowUtils.getFilePath(AppHarness.app(), AUDIO));
        assertTrue(AppHarness.waitFor(() -> audio.exists()
                && IMAGES.stream().allMatch(n -> Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse("http://localhost:8089/media/" + n))), 10000));
        assertArrayEquals(Files.readAllBytes(new File(AppHarness.STUBS, "media/demo.wav").toPath()), Files.readAllBytes(audio.toPath()));

        // New data (as the daily refresh announces it) prefetches nothing again.
        CueDataNotifier.Companion.sendCueDataUpdate(AppHarness.app());
        AppHarness.settle(2000);
        for (String name : IMAGES) {
            assertEquals(name, 1, requests(name));
        }
        assertEquals(1, requests("demo.wav"));
    }
}
