package mapper;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.upn.CUEUpnContainer;

import java.util.List;

/**
 * Trigger id to the UPN service it starts.
 */
public class UpnMapper extends ServiceMapper<CUEUpnContainer> {

    @Override
    List<CUEUpnContainer> services(@NonNull CUEServices services) {
        return services.getUpns();
    }
}
