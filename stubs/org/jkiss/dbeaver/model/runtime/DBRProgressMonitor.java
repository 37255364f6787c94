// Stand-in for the host platform (not part of this plug-in): a task's progress, which the user
// may cancel.
package org.jkiss.dbeaver.model.runtime;

public class DBRProgressMonitor {

    private volatile boolean canceled;

    public void beginTask(String name, int totalWork) {
    }

    public void subTask(String name) {
    }

    public void worked(int work) {
    }

    public void done() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
