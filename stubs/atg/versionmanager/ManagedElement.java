// Stand-in for the publishing platform's versioned element.
package atg.versionmanager;

public interface ManagedElement {
}
