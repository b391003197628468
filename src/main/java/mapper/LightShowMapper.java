package mapper;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.lightshow.LightShow;

import java.util.List;

/**
 * Trigger id to the light show it starts.
 */
public class LightShowMapper extends ServiceMapper<LightShow> {

    @Override
    List<LightShow> services(@NonNull CUEServices services) {
        return services.getLightShows();
    }
}
