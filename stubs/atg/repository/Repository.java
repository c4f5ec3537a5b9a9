// Stand-in for the publishing platform's repository: its name.
package atg.repository;

public class Repository {
    private final String mRepositoryName;

    public Repository(String pRepositoryName) {
        mRepositoryName = pRepositoryName;
    }

    public String getRepositoryName() {
        return mRepositoryName;
    }
}
