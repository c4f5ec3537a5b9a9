package atg.service.jmdns;

import java.util.List;

/**
 * Keeps track of the services broadcast over multicast DNS.
 */
public interface ClusterListener {
  /** The names of the known services, resolved or not. */
  List<String> getKnownServiceNames();

  /** The resolved services. */
  ServiceInfoable[] getKnownServiceInfoArray();

  /**
   * Added listeners hear of each service that is resolved or removed.
   */
  void addCompletedServiceInfoListener(CompletedServiceInfoListener pListener);

  void removeCompletedServiceInfoListener(CompletedServiceInfoListener pListener);
}
