package mapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETriggerable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each trigger id of one kind of service to the service it starts.
 */
public abstract class ServiceMapper<T extends CUETriggerable> {

    /**
     * @return null when the data has no services of this kind
     */
    @Nullable
    public Map<String, T> map(@NonNull CUEData data) {
        CUEServices services = data.getServices();
        List<T> list = services != null ? services(services) : null;
        if (list == null) {
            return null;
        }

        Map<String, T> map = new HashMap<>();
        for (T service : list) {
            Map<String, Long> triggers = service.getService().getTriggers();
            if (triggers != null) {
                for (String trigger : triggers.keySet()) {
                    map.put(trigger, service);
                }
            }
        }
        return map;
    }

    @Nullable
    abstract List<T> services(@NonNull CUEServices services);
}
