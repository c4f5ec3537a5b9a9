// Stand-in for the container's class loader service: the services it stops, last registered
// first, when the Nucleus shuts down.
package atg.nucleus;

import java.util.ArrayList;
import java.util.List;

public class ClassLoaderService {
    private static final List<GenericService> sServices = new ArrayList<GenericService>();

    public static synchronized void registerForShutdownBeforeClassLoaderService(GenericService pService) {
        sServices.remove(pService);
        sServices.add(pService);
    }

    static void stopRegisteredServices() {
        List<GenericService> services;
        synchronized (ClassLoaderService.class) {
            services = new ArrayList<GenericService>(sServices);
            sServices.clear();
        }
        for (int i = services.size() - 1; i >= 0; i--) {
            try {
                services.get(i).doStopService();
            } catch (Exception e) {
                services.get(i).logError("Unable to stop service", e);
            }
        }
    }
}
