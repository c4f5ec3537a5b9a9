// Stand-in for the publishing platform's working context: the stack of workspaces this thread works in.
package atg.versionmanager;

import java.util.ArrayDeque;
import java.util.Deque;

public class WorkingContext {
    private static final ThreadLocal<Deque<Workspace>> sDevelopmentLines = ThreadLocal.withInitial(ArrayDeque::new);

    public static void pushDevelopmentLine(Workspace pWorkspace) {
        sDevelopmentLines.get().push(pWorkspace);
    }

    public static void popDevelopmentLine() {
        sDevelopmentLines.get().pop();
    }
}
