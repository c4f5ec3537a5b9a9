package atg.service.jmdns;

/**
 * Marks the components of multicast-DNS cluster discovery.
 */
public interface ClusterConstants {
}
