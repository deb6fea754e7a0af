// Stand-in for the host platform's extension proxy: applies a call to the service, then to each
// extension registered for its point.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final List<T> targets;

    HRPluginProxy(List<T> targets) {
        this.targets = targets;
    }

    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        targets.forEach(target -> results.add(call.apply(target)));
        return results;
    }
}
