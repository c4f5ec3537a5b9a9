// Stand-in for the publishing platform's project homes: the projects, held in memory.
package atg.epub.project;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectConstants {
    private static final PersistentHomes sPersistentHomes = new PersistentHomes();

    public static PersistentHomes getPersistentHomes() {
        return sPersistentHomes;
    }

    public static class PersistentHomes {
        private final ProjectHome mProjectHome = new ProjectHome();

        public ProjectHome getProjectHome() {
            return mProjectHome;
        }
    }

    public static class ProjectHome {
        private final Map<String, Project> mProjects = new ConcurrentHashMap<String, Project>();

        public void addProject(Project pProject) {
            mProjects.put(pProject.getId(), pProject);
        }

        public Project findById(String pId) {
            return mProjects.get(pId);
        }

        public Project findProjectByWorkspaceName(String pWorkspaceName) {
            for (Project project : mProjects.values()) {
                if (Objects.equals(project.getWorkspace(), pWorkspaceName)) {
                    return project;
                }
            }
            return null;
        }
    }
}
