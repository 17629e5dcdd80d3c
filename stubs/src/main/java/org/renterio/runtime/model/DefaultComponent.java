/*
 * Stand-in of the Renterio platform API: a component of the runtime. Contributions are kept per
 * extension point and merged by id with Descriptor.merge, the later over the earlier.
 */
package org.renterio.runtime.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultComponent {

    /** Merged contributions by point, then by id in first-registration order. */
    protected final Map<String, Map<String, Descriptor>> contributions = new HashMap<>();

    public void activate() {
    }

    public void start() {
    }

    public void registerContribution(Descriptor contribution, String point) {
        contributions.computeIfAbsent(point, name -> new LinkedHashMap<>())
                     .merge(contribution.getId(), contribution, Descriptor::merge);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Descriptor> List<T> getDescriptors(String point) {
        return new ArrayList<>((Collection<T>) contributions.getOrDefault(point, Map.of()).values());
    }
}
