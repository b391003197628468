package mapper;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.selfiecam.SelfieCam;

import java.util.List;

/**
 * Trigger id to the selfie cam it starts.
 */
public class SelfieCamMapper extends ServiceMapper<SelfieCam> {

    @Override
    List<SelfieCam> services(@NonNull CUEServices services) {
        return services.getSelfieCams();
    }
}
