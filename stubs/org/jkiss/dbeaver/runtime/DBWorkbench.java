// Stand-in for the host platform (not part of this plug-in): the running platform, whose flags
// are set by whoever starts it.
package org.jkiss.dbeaver.runtime;

public class DBWorkbench {

    private static final Platform platform = new Platform();
    /**
     * These flags start false and change only through their setters, while the host reads them
     * from the application that is running.
     */
    private static boolean distributed;

    public static Platform getPlatform() {
        return platform;
    }

    public static boolean isDistributed() {
        return distributed;
    }

    public static void setDistributed(boolean distributed) {
        DBWorkbench.distributed = distributed;
    }

    public static class Platform {
        private final Application application = new Application();

        public Application getApplication() {
            return application;
        }
    }

    public static class Application {
        private boolean headlessMode;
        private boolean multiuser;

        public boolean isHeadlessMode() {
            return headlessMode;
        }

        public void setHeadlessMode(boolean headlessMode) {
            this.headlessMode = headlessMode;
        }

        public boolean isMultiuser() {
            return multiuser;
        }

        public void setMultiuser(boolean multiuser) {
            this.multiuser = multiuser;
        }
    }
}
