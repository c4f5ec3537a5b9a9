// Stand-in for the publishing platform's repository item, held in memory.
package atg.repository;

import java.util.HashMap;
import java.util.Map;

public class RepositoryItem {
    private final Repository mRepository;
    private final RepositoryItemDescriptor mItemDescriptor;
    private final String mItemDisplayName;
    private final Map<String, Object> mProperties = new HashMap<String, Object>();

    public RepositoryItem(Repository pRepository, RepositoryItemDescriptor pItemDescriptor, String pItemDisplayName) {
        mRepository = pRepository;
        mItemDescriptor = pItemDescriptor;
        mItemDisplayName = pItemDisplayName;
    }

    public Repository getRepository() {
        return mRepository;
    }

    public RepositoryItemDescriptor getItemDescriptor() {
        return mItemDescriptor;
    }

    public String getItemDisplayName() {
        return mItemDisplayName;
    }

    public Object getPropertyValue(String pName) {
        return mProperties.get(pName);
    }

    /**
     * The platform's RepositoryItem is read-only; setPropertyValue belongs to its
     * MutableRepositoryItem.
     */
    public void setPropertyValue(String pName, Object pValue) {
        mProperties.put(pName, pValue);
    }
}
