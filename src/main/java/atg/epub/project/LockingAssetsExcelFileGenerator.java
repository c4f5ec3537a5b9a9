/*
 * Builds an Excel workbook, streamed into the servlet response, that lists the assets of one
 * project which are locked by other projects. generateFile reads the projectId request parameter
 * and looks up that project and its assets. It asks the version manager which workspaces lock
 * those assets and maps each workspace to a project, skipping the requesting one. It then writes a
 * header row and one row per locked asset. Error and empty cases instead put a single message in
 * cell A1, and once the workbook exists the finally block always writes and closes it, then closes
 * the output stream.
 */
package atg.epub.project;

import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.deployment.server.DeploymentServer;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.repository.RepositorySecurityException;
import atg.servlet.ServletUtil;
import atg.servlet.file.FileGenerator;
import atg.userprofiling.ProfileTools;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.ManagedElement;
import atg.versionmanager.VersionManager;
import atg.versionmanager.WorkingContext;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Properties are plain component setters. generateFile reads mVersionManager, mServer and
 * mProfileTools directly, so they must be configured before a request reaches it.
 */
public class LockingAssetsExcelFileGenerator extends GenericService
    implements FileGenerator
{
   public static String CLASS_VERSION = "$Id: //product/Publishing/version/10.0.3/pws/classes.jar/src/atg/epub/project/LockingAssetsExcelFileGenerator.java#2 $$Change: 651448 $";

   protected static final String         sResourceBundleName = "atg.epub.project.LockingAssetsResources";
   /**
    * The bundle is loaded once when the class initializes; if it cannot be found, getBundle throws
    * MissingResourceException and the class fails to load.
    */
   protected static ResourceBundle       sResourceBundle     = ResourceBundle.getBundle (sResourceBundleName);

   /**
    * getFileName and generateFile both read this request parameter, so the download name and the
    * report content refer to the same project.
    */
   public static final String            CURRENT_PROJECT_ID     = "projectId";
   public static final String            FILE_NAME_PREFIX       = "lockedAssets";
   public static final String            FILE_NAME_EXTENSION    = ".xls";
   /**
    * This is the name of the only sheet, created at index 0; every message and data row goes onto
    * it.
    */
   public static final String            PAGE_ONE = "Locked Assets";

   // --------------------------------------------------
   // property: contentType
   // --------------------------------------------------
   String mContentType;

   public void setContentType (String pContentType)
   {
     mContentType = pContentType;
   }

   public String getContentType ()
   {
     return mContentType;
   }

   // --------------------------------------------------
   // property: fileName
   // --------------------------------------------------
   String mFileName = FILE_NAME_PREFIX;

   /**
    * The value is a prefix, not a full name: getFileName adds an optional project suffix and the
    * extension.
    */
   public void setFileName (String pFileName)
   {
     mFileName = pFileName;
   }

   /**
    * The name is built per call from the current request. With the default prefix and projectId
    * "prj7" it returns "lockedAssets-prj7.xls"; with no request, or an empty parameter, it returns
    * "lockedAssets.xls".
    */
   public String getFileName ()
   {
     String projectId = null;
     // getCurrentRequest can return null when no request is bound to the thread, so the parameter
     // is read only when one exists.
     if (ServletUtil.getCurrentRequest () != null)
     {
       projectId = ServletUtil.getCurrentRequest().getParameter(CURRENT_PROJECT_ID);
     }

     if (StringUtils.isEmpty(projectId))
     {
       return mFileName + FILE_NAME_EXTENSION;
     }

     return mFileName + "-" + projectId + FILE_NAME_EXTENSION;
   }

   // --------------------------------------------------
   // property: headers
   // --------------------------------------------------
   Map mHeaders;

   public void setHeaders (Map pHeaders)
   {
     mHeaders = pHeaders;
   }

   public Map getHeaders ()
   {
     return mHeaders;
   }

   // --------------------------------------------------
   // property: server
   // --------------------------------------------------
   DeploymentServer mServer;

   /**
    * The deployment server answers which of the requested project's assets a given locking project
    * holds.
    */
   public void setServer (DeploymentServer pServer)
   {
     mServer = pServer;
   }

   public DeploymentServer getServer ()
   {
     return mServer;
   }

   // --------------------------------------------------
   // property: versionManager
   // --------------------------------------------------
   VersionManager mVersionManager;

   /**
    * The version manager is used twice: to find the workspaces locking the project's assets, and
    * to resolve each locking project's workspace by name.
    */
   public void setVersionManager (VersionManager pVersionManager)
   {
     mVersionManager = pVersionManager;
   }

   public VersionManager getVersionManager ()
   {
     return mVersionManager;
   }

   // --------------------------------------------------
   // property: profileTools
   // --------------------------------------------------
   ProfileTools mProfileTools;

   /**
    * profileTools supplies the login property name used to fill the creator column.
    */
   public void setProfileTools (ProfileTools pProfileTools)
   {
     mProfileTools = pProfileTools;
   }

   public ProfileTools getProfileTools ()
   {
     return mProfileTools;
   }

   // ---------------------------------------------------------------------
   // ---------------------------------------------------------------------
   // methods
   // ---------------------------------------------------------------------

   public void generateFile (HttpServletRequest pRequest,
                             HttpServletResponse pResponse)
         throws IOException, ServletException
   {

     // These are declared outside the try so the finally block can write and close whatever was
     // opened, even after an early return or an exception.
     ServletOutputStream out = null;
     WritableWorkbook workbook = null;
     WritableSheet sheet = null;
     try
     {
       // Get the output stream.
       out = pResponse.getOutputStream ();

       // The workbook wraps the response stream and buffers cells. Nothing reaches the client
       // until workbook.write runs in the finally block.
       workbook = createWriteableWorkbook (pResponse.getOutputStream());

       // Create a writeable spreadsheet with a default name.
       sheet = workbook.createSheet (PAGE_ONE, 0);

       String projectId = pRequest.getParameter (CURRENT_PROJECT_ID);
       // Check for a null project ID
       if (StringUtils.isEmpty(projectId))
       {
         String errorMsg = ResourceUtils.getMsgResource( "lockingAssetsExcelFileGenerator.projectIdNull",
                                                         sResourceBundleName, sResourceBundle);
         // The message goes in A1 and the method returns. The finally block still writes the
         // workbook, so the client receives a one-cell spreadsheet.
         handleError (errorMsg, sheet);
         return;
       }

       // Find the project
       Project project = ProjectConstants.getPersistentHomes().getProjectHome().findById (projectId);

       if (project == null)
       {
         String errorMsg = ResourceUtils.getMsgResource( "lockingAssetsExcelFileGenerator.projectNotFoundForId",
                                                         sResourceBundleName, sResourceBundle, projectId);
         handleError(errorMsg, sheet);
         return;
       }

       //if the project is checked in then we aren't going to really need to mess with this project
       if (project.isCheckedIn()) {
        // A checked-in project returns with nothing added, so the client gets a workbook holding
        // only the empty "Locked Assets" sheet.
        return;
       }

       // get the list of open assets on the project
       Set<ManagedElement> assets = project.getAssets();

       // With no assets there is nothing to check for locks; the message naming the project goes
       // in A1 instead.
       if ((assets == null) || (assets.isEmpty()))
       {
         String msg = ResourceUtils.getMsgResource ("lockingAssetsExcelFileGenerator.noOpenAssets",
                                                     sResourceBundleName, sResourceBundle, project.getDisplayName ());
         try
         {
           if (sheet != null)
           {
             Label error = createLabel (0, 0, msg);
             sheet.addCell (error);
           }
         }
         catch (Exception e)
         {
         // @todo logging, catching
           e.printStackTrace ();
         }
         return;
       }

       // The header order fixes the column meaning used by the row loop: 0 asset name, 1 locking
       // project, 2 source, 3 type, 4 base version, 5 current version, 6 status, 7 creator.
       String[]      assetColumnHeaders = {
                                             ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.assetNameColumnHeader", sResourceBundleName, sResourceBundle),
                                             ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.projectColumnHeader", sResourceBundleName, sResourceBundle),
                                             ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.sourceColumnHeader", sResourceBundleName, sResourceBundle),
                                             ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.typeColumnHeader", sResourceBundleName, sResourceBundle),
                                             ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.baseVersionColumnHeader", sResourceBundleName, sResourceBundle),
                                             ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.currentVersionColumnHeader", sResourceBundleName, sResourceBundle),
                                             ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.statusColumnHeader", sResourceBundleName, sResourceBundle),
                                             ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.projectCreatorColumnHeader", sResourceBundleName, sResourceBundle)
                                          };

       // find the projects that lock any of the assets open on this project
       Set<Workspace> lockingWorkspaces = mVersionManager.lockedBy (assets);
       // Each locking workspace is mapped back to its project. Workspaces with no project are
       // logged and skipped.
       List<Project> lockingProjects = new ArrayList<Project>();
       for (Iterator<Workspace> iter = lockingWorkspaces.iterator();iter.hasNext();)
       {
         Workspace lockingWorkspace  = iter.next();
         Project lockingProject = ProjectConstants.getPersistentHomes().getProjectHome ().findProjectByWorkspaceName (lockingWorkspace.getName ());
         if (lockingProject == null)
         {

           if (isLoggingError())
           {
            logError( ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.projectNotFoundForWorkspace", sResourceBundleName, sResourceBundle, lockingWorkspace.getName ()));
           }
           continue;
         }
         else if (lockingProject.getId ().equals (projectId))
         {
            // The requested project can appear among the lockers of its own assets; it is excluded
            // so only other projects are reported.
            continue;
         }

         lockingProjects.add (lockingProject);
       }

       // if no projects are locking assets, nothing to do.
       if (lockingProjects.isEmpty ())
       {
         // Locks were found, but none belong to another known project; a single message in A1
         // replaces the table.
         String msg = ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.noLockingProjects", sResourceBundleName, sResourceBundle, project.getDisplayName ());
         Label nada = createLabel (0, 0, msg);
         sheet.addCell (nada);
         return;
       }

       // The headers occupy row 0, so data rows start at row 1.
       for (int cIdx = 0; cIdx < assetColumnHeaders.length; cIdx++)
       {
          Label assetHeaderCell = createLabel (cIdx, 0, assetColumnHeaders[cIdx]);
          sheet.addCell (assetHeaderCell);
       }

       // rowIdx is shared across all locking projects so rows stay contiguous. If project A locks
       // two assets (rows 1 and 2), project B's first asset lands on row 3. An asset skipped for a
       // security error does not use up a row.
       int rowIdx        = 1;
       for (Iterator<Project> iter = lockingProjects.iterator ();iter.hasNext ();)
       {
         Project lockingProject   = iter.next ();
         String  projectName      = lockingProject.getDisplayName ();

         // Write one row for each asset the locking project locks
         Workspace ws = getVersionManager ().getWorkspaceByName(lockingProject.getWorkspace ());
         try
         {
           // push the workspace onto the workspace stack so that we
           // can see all of the asset on the locking project
           WorkingContext.pushDevelopmentLine (ws);

           // Only assets of the requested project that this particular locking project holds are
           // returned, not everything that project locks.
           Set<ManagedElement> lockedAssets = mServer.getLockedAssets(projectId, lockingProject.getId ());
           // Iterate through all assets locked by the locking project
           for (Iterator<ManagedElement> lockedAssetIter = lockedAssets.iterator();lockedAssetIter.hasNext();)
           {
             try
             {
               // Each locked element is read as an AssetVersion; the repository item may be null
               // for file-based assets.
               AssetVersion av = (AssetVersion)lockedAssetIter.next ();
               RepositoryItem item = av.getRepositoryItem ();

               // File assets show their virtual file path; repository assets show the item's
               // display name.
               Label assetNameCell = createLabel (0, rowIdx, (av.getVirtualFile () != null) ? av.getVirtualFile ().getAbsolutePath () :
                                                                                             item.getItemDisplayName ()
                                                 );
               Label projectNameCell = createLabel (1, rowIdx, projectName);
               // The source column shows the file system's component absolute name for file
               // assets, and the repository name otherwise.
               Label sourceCell = createLabel (2, rowIdx, (av.getVirtualFileSystem () != null) ? ((GenericService)av.getVirtualFileSystem ()).getAbsoluteName() : 
                                                                                                 item.getRepository().getRepositoryName() );
               // The type column is left empty when there is no repository item.
               Label assetTypeCell = createLabel (3, rowIdx, (item != null) ? item.getItemDescriptor ().getItemDescriptorName () : "");
               // The base version is the parent version's number. It is empty for an asset with no
               // parent, or a parent with no version.
               Label assetBaseVersionCell = createLabel (4, rowIdx, (av.getParentVersion () != null && av.getParentVersion ().getVersion () != null) ? av.getParentVersion ().getVersion ().toString () :
                                                                                                                     "" );
               Label assetCurVersionCell = createLabel (5, rowIdx, (av.getVersion () != null) ? av.getVersion ().toString () : "");
               String status;
               // Deleted takes precedence over created. A working version that is both deleted and
               // added is reported as deleted, and anything else is reported as modified.
               if (av.isDeleted ())
               {
                 status = ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.statusDeleted", sResourceBundleName, sResourceBundle);
               }
               else if ((av instanceof WorkingVersion) && (((WorkingVersion) av).isAdded ()))
               {
                 status = ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.statusCreated", sResourceBundleName, sResourceBundle);
               }
               else
               {
                 status = ResourceUtils.getMsgResource("lockingAssetsExcelFileGenerator.statusModified", sResourceBundleName, sResourceBundle);
               }
               Label assetStatusCell = createLabel (6, rowIdx, status);
               // The creator column shows the creator profile's login, using the property name
               // configured in the profile property manager; it is empty when the project has no
               // creator.
               Label projectCreator = createLabel (7, rowIdx, (lockingProject.getCreator () != null) ?  
                                                               (String)lockingProject.getCreator ().getPropertyValue (mProfileTools.getPropertyManager ().getLoginPropertyName ()) : 
                                                               "");

               // All eight labels are built before any cell is added, so an exception while
               // reading the asset leaves no partial row.
               sheet.addCell (assetNameCell);
               sheet.addCell (projectNameCell);
               sheet.addCell (sourceCell);
               sheet.addCell (assetTypeCell);
               sheet.addCell (assetBaseVersionCell);
               sheet.addCell (assetCurVersionCell);
               sheet.addCell (assetStatusCell);
               sheet.addCell (projectCreator);

               rowIdx ++;
             }
             catch (VersionException ve)
             {
               // Assets the user cannot read because of repository security are skipped without a
               // row. Any other VersionException goes to the outer catch, which writes its text to
               // A1.
               if (ve.getCause () instanceof RepositorySecurityException)
               {
                 continue;
               }
              throw ve;
             }
           } // for all assets
         }
         finally
         {
           // This pop balances the push above, so the working context is restored for the rest of
           // the request whatever happened inside the loop.
           WorkingContext.popDevelopmentLine();
         }
       } // for all locking projects

       // @TODO Should make this configurable
       sheet.setColumnView (0, 20);
       sheet.setColumnView (1, 20);
       // Widths are in characters; the source column is widest because it holds component or
       // repository names.
       sheet.setColumnView (2, 35);
       sheet.setColumnView (3, 20);
       sheet.setColumnView (4, 15);
       sheet.setColumnView (5, 15);
       sheet.setColumnView (6, 10);
       sheet.setColumnView (7, 15);
     }
     catch (Exception e)
     {
       // Any failure from the lookups or from writing cells is logged and its toString written to
       // A1 through handleError. The finally block still sends the workbook.
       if ((e.getMessage () != null) && (e.getMessage () != ""))
       {
         handleError (e.toString (), sheet);
       }
       else
       {
         // @todo (Localize error message)
         handleError(e.toString (), sheet);
       }
     }
     finally
     {
       if (workbook != null)
       {
         try
         {
           // write serializes every sheet to the stream given at creation and must come before
           // close.
           workbook.write ();

           workbook.close ();
         }
         catch (WriteException we)
         {
           // writing the workbook is unlikely to fail here
           if (isLoggingError ())
           {
              // Only WriteException is handled here. An IOException from write or close leaves
              // generateFile as its declared IOException.
              logError (we);
           }

         }
       }
       if (out != null)
       {
         // The response stream is closed only after the workbook has been written into it.
         out.close ();
       }
     }
   }

   /**
    * This protected factory lets a subclass change how the workbook is created;
    * Workbook.createWorkbook writes to the given stream.
    */
   protected WritableWorkbook createWriteableWorkbook(OutputStream pOut) throws Exception
   {
     return Workbook.createWorkbook (pOut);
   }

   /**
    * A jxl Label takes the column first and then the row, so createLabel(0, 0, ...) is cell A1 and
    * createLabel(7, 3, ...) is H4.
    */
   protected Label createLabel (int pColumnIndex, int pRowIndex, String pCellData) throws Exception
   {
     return new Label (pColumnIndex, pRowIndex, pCellData);
   }

   /**
    * The message is logged and placed in A1. With a null sheet it is only logged, and a failure to
    * add the cell is printed to standard error rather than thrown.
    */
   protected void handleError(String pErrorMsg, WritableSheet pSheet)
   {
      if (isLoggingError())
      {
         logError(pErrorMsg);
      }
      try
      {
         if (pSheet != null)
         {
            Label error = createLabel (0, 0, pErrorMsg);
            pSheet.addCell (error);
         }
      }
      catch (Exception e)
      {
         // @todo logging, catching
         e.printStackTrace();
      }
   }
}
