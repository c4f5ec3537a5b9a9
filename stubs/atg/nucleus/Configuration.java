// Stand-in for the container's component configuration type.
package atg.nucleus;

public interface Configuration {
}
