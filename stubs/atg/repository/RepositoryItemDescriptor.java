// Stand-in for the publishing platform's item type: its name.
package atg.repository;

public class RepositoryItemDescriptor {
    private final String mItemDescriptorName;

    public RepositoryItemDescriptor(String pItemDescriptorName) {
        mItemDescriptorName = pItemDescriptorName;
    }

    public String getItemDescriptorName() {
        return mItemDescriptorName;
    }
}
