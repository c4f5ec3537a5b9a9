package example

import atg.epub.project.Project
import atg.epub.project.ProjectConstants
import atg.repository.Repository
import atg.repository.RepositoryItem
import atg.repository.RepositoryItemDescriptor
import atg.versionmanager.AssetVersion
import atg.versionmanager.VersionManager
import atg.versionmanager.WorkingVersion
import atg.versionmanager.Workspace

/**
 * Fills the in-memory publishing stand-ins: project "spring-sale" holds three assets, and
 * project "price-update" has working versions of two of them, so it locks them.
 */
class PublishingData extends atg.nucleus.GenericService {
    VersionManager versionManager

    void doStartService() {
        def catalog = new Repository('ProductCatalog')
        def items = ['Red Pen': 'product', 'Note Pad': 'sku', 'Mug': 'product'].collect { name, type ->
            new RepositoryItem(catalog, new RepositoryItemDescriptor(type), name)
        }
        def creator = new RepositoryItem(new Repository('Profiles'), new RepositoryItemDescriptor('user'), 'Jo Doe')
        creator.setPropertyValue('login', 'jdoe')

        project('spring-sale', 'Spring sale', creator, items.collect { version(it, null) })
        def edits = items.take(2).collect { version(it, 3) }
        edits[1].deleted = true
        project('price-update', 'Price update', creator, edits)
    }

    WorkingVersion version(RepositoryItem pItem, Integer pVersion) {
        def version = new WorkingVersion(pItem.itemDisplayName, pVersion, new AssetVersion(pItem.itemDisplayName, 2, null), false)
        version.repositoryItem = pItem
        version
    }

    void project(String pId, String pName, RepositoryItem pCreator, List<WorkingVersion> pVersions) {
        def workspace = new Workspace("ws-$pId")
        workspace.workingVersions.addAll(pVersions)
        versionManager.addWorkspace(workspace)
        def project = new Project(pId, pName, workspace.name, pCreator)
        project.assets.addAll(pVersions)
        ProjectConstants.persistentHomes.projectHome.addProject(project)
    }
}
