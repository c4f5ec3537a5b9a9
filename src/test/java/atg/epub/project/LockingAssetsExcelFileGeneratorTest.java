/*
 * Tests the locked-assets spreadsheet. Each test builds projects, workspaces and working versions
 * in a started Nucleus, fetches one project's report over HTTP and reads the first sheet of the
 * Excel workbook that comes back. The first test expects one row for each asset of project P that
 * project L also holds, with its source, type, versions, status and creator login. The second test
 * checks the single-cell messages, the empty sheet of a checked-in project, and the workspaces and
 * assets that are left out.
 */
package atg.epub.project;

import static org.junit.Assert.*;

import atg.nucleus.GenericService;
import atg.nucleus.NucleusTestCase;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositorySecurityException;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.VirtualFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;

public class LockingAssetsExcelFileGeneratorTest extends NucleusTestCase {
    /**
     * All items share this repository, and its name is what the Source column shows for repository
     * assets.
     */
    private static final Repository CATALOG = new Repository("ProductCatalog");
    /**
     * Counts the tests run, so each test gets its own id prefix, such as run1- and then run2-, and
     * its projects and workspaces never meet those of another test.
     */
    private static int sRun;

    private VersionManager mVersionManager;
    private String mPrefix;

    @Before
    public void startReportServer() throws Exception {
        // LockedAssets gets the content type and the Cache-Control header that report asserts on
        // each response.
        component("/epub/VersionManager", "$class=" + VersionManager.class.getName());
        component("/epub/DeploymentServer", "$class=atg.deployment.server.DeploymentServer",
                "versionManager=/epub/VersionManager");
        component("/epub/ProfileTools", "$class=atg.userprofiling.ProfileTools");
        component("/epub/LockedAssets", "$class=" + LockingAssetsExcelFileGenerator.class.getName(),
                "server=/epub/DeploymentServer", "versionManager=/epub/VersionManager",
                "profileTools=/epub/ProfileTools", "contentType=application/vnd.ms-excel", "headers=Cache-Control=no-store");
        startNucleus().start(0);
        // The Nucleus has been started above, so the version manager component can be resolved.
        mVersionManager = (VersionManager) mNucleus.resolveName("/epub/VersionManager");
        mPrefix = "run" + (++sRun) + "-";
    }

    private static RepositoryItem item(String pType, String pName) {
        return new RepositoryItem(CATALOG, new RepositoryItemDescriptor(pType), pName);
    }

    /** A project on a new workspace, holding working versions of the given assets. */
    private Project project(String pId, String pName, RepositoryItem pCreator, WorkingVersion... pVersions) {
        // The workspace name is built from the prefix and the project id, so a project with id P
        // gets workspace run1-ws-P.
        Workspace workspace = new Workspace(mPrefix + "ws-" + pId);
        mVersionManager.addWorkspace(workspace);
        Project project = new Project(mPrefix + pId, pName, workspace.getName(), pCreator);
        for (WorkingVersion version : pVersions) {
            // Each version goes both into the workspace and into the project's asset list.
            workspace.getWorkingVersions().add(version);
            project.getAssets().add(version);
        }
        ProjectConstants.getPersistentHomes().getProjectHome().addProject(project);
        return project;
    }

    private WorkingVersion version(String pAsset, Integer pVersion, RepositoryItem pItem, boolean pAdded) {
        // The parent version is always number 2, which is why the Base version column reads 2
        // wherever an asset has a parent.
        WorkingVersion version = new WorkingVersion(mPrefix + pAsset, pVersion, new AssetVersion(mPrefix + pAsset, 2, null), pAdded);
        version.setRepositoryItem(pItem);
        return version;
    }

    private Sheet report(String pQuery) throws Exception {
        // The query is appended as it stands, for example ?projectId=run1-P.
        URL url = new URL("http://127.0.0.1:" + mNucleus.getHttpPort() + "/file/epub/LockedAssets" + pQuery);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        assertEquals("application/vnd.ms-excel", conn.getContentType());
        assertEquals("no-store", conn.getHeaderField("Cache-Control"));
        byte[] body = conn.getInputStream().readAllBytes();
        // substring(11) drops the 11 characters of ?projectId=, so for ?projectId=run1-P the file
        // name must contain lockedAssets-run1-P.xls.
        if (pQuery.startsWith("?projectId=")) {
            assertTrue(conn.getHeaderField("Content-Disposition").contains("lockedAssets-" + pQuery.substring(11) + ".xls"));
        }
        return Workbook.getWorkbook(new ByteArrayInputStream(body)).getSheet(0);
    }

    @Test
    public void reportListsTheAssetsThatAnotherProjectLocks() throws Exception {
        RepositoryItem pen = item("product", "Red Pen");
        RepositoryItem page = item("textFile", "promo.html");
        RepositoryItem pad = item("sku", "Note Pad");
        // The versions of P carry no version number, and banner has no repository item.
        project("P", "Spring sale", null, version("pen", null, pen, false), version("page", null, page, false),
                version("pad", null, pad, false), version("banner", null, null, false));

        GenericService fileSystem = new GenericService();
        fileSystem.setAbsoluteName("/epub/PromoFiles");
        // Added with a virtual file, the page row shows the status Created, the file's absolute
        // path as the asset, and the file system component name as the source.
        WorkingVersion pageEdit = version("page", 1, page, true);
        pageEdit.setVirtualFile(new VirtualFile(new File("/promo/promo.html")), fileSystem);
        WorkingVersion padEdit = version("pad", 4, pad, false);
        // A deleted version shows the status Deleted, with 4 as its current version.
        padEdit.setDeleted(true);
        // a file asset made new in the locking project: no repository item, no parent version
        WorkingVersion bannerNew = new WorkingVersion(mPrefix + "banner", 1, null, true);
        bannerNew.setVirtualFile(new VirtualFile(new File("/promo/banner.png")), fileSystem);
        RepositoryItem creator = item("user", "Jo Doe");
        // The Project creator column shows this login, jdoe, not the item name.
        creator.setPropertyValue("login", "jdoe");
        project("L", "Price update", creator, version("pen", 3, pen, false), pageEdit, padEdit, bannerNew);

        Sheet sheet = report("?projectId=" + mPrefix + "P");
        // Five rows means the header plus the four assets that L holds, in the order L was given
        // them.
        assertEquals(5, sheet.getRows());
        String[][] expected = {
                { "Asset", "Locking project", "Source", "Type", "Base version", "Current version", "Status", "Project creator" },
                { "Red Pen", "Price update", "ProductCatalog", "product", "2", "3", "Modified", "jdoe" },
                { new File("/promo/promo.html").getAbsolutePath(), "Price update", "/epub/PromoFiles", "textFile", "2", "1", "Created", "jdoe" },
                { "Note Pad", "Price update", "ProductCatalog", "sku", "2", "4", "Deleted", "jdoe" },
                { new File("/promo/banner.png").getAbsolutePath(), "Price update", "/epub/PromoFiles", "", "", "1", "Created", "jdoe" } };
        for (int row = 0; row < expected.length; row++) {
            // The check covers all eight columns of each row.
            for (int col = 0; col < 8; col++) {
                assertEquals(expected[row][col], sheet.getCell(col, row).getContents());
            }
        }
    }

    @Test
    public void messagesEmptySheetsAndSkippedWorkspacesAndAssets() throws Exception {
        // Each message sits alone in cell A1.
        assertEquals("No project id was given.", report("").getCell(0, 0).getContents());
        assertEquals("No project has the id nope.", report("?projectId=nope").getCell(0, 0).getContents());
        project("Empty", "Empty one", null);
        assertEquals("Project Empty one has no open assets.", report("?projectId=" + mPrefix + "Empty").getCell(0, 0).getContents());
        RepositoryItem cup = item("product", "Cup");
        project("Alone", "Alone", null, version("cup", null, cup, false));
        assertEquals("No other project locks the assets of project Alone.",
                report("?projectId=" + mPrefix + "Alone").getCell(0, 0).getContents());
        // Done shares cup with Alone but was made after the report on Alone. Once checked in,
        // Done's own report has no rows at all.
        Project done = project("Done", "Done", null, version("cup", null, cup, false));
        done.setCheckedIn(true);
        assertEquals(0, report("?projectId=" + mPrefix + "Done").getRows());

        // a workspace of no project, and an asset the user may not read, are left out; a project
        // without a workspace is passed over
        ProjectConstants.getPersistentHomes().getProjectHome().addProject(new Project(mPrefix + "In", "In", null, null));
        RepositoryItem mug = item("product", "Mug");
        Workspace orphan = new Workspace(mPrefix + "orphan");
        // This is version 5 of mug in a workspace with no project; the single data row expected
        // below shows Rival's version 6 instead.
        orphan.getWorkingVersions().add(version("mug", 5, mug, false));
        mVersionManager.addWorkspace(orphan);
        RepositoryItem secret = item("product", "Secret");
        project("Q", "Quarter", null, version("mug", null, mug, false), version("secret", null, secret, false));
        // The repository item lookup fails with a security error, and the test expects the secret
        // asset to be left out of the report.
        WorkingVersion hidden = new WorkingVersion(mPrefix + "secret", 2, null, false) {
            public RepositoryItem getRepositoryItem() throws VersionException {
                throw new VersionException("denied", new RepositorySecurityException("no read access"));
            }
        };
        project("R", "Rival", null, version("mug", 6, mug, false), hidden);
        Sheet sheet = report("?projectId=" + mPrefix + "Q");
        // Two rows means the header plus Rival's Mug, with no row for the secret asset.
        assertEquals(2, sheet.getRows());
        assertEquals("Mug", sheet.getCell(0, 1).getContents());
        assertEquals("Rival", sheet.getCell(1, 1).getContents());
        assertEquals("6", sheet.getCell(5, 1).getContents());
    }
}
