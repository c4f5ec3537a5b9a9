package atg.service.jmdns;

/**
 * Hears of the services that a {@link ClusterListener} resolves and of those that go away.
 */
public interface CompletedServiceInfoListener {
  void serviceResolved(ServiceInfoable pInfo);

  void serviceRemoved(ServiceInfoable pInfo);
}
