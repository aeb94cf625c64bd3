// Stand-in for QuickBuild, the CI server that loads this plugin: only the members that the plugin and the stand-in host call.
package com.pmease.quickbuild;

import java.io.File;

public class Context {
    private static final Logger logger = new Logger();
    private static Configuration configuration;

    public static Logger getLogger() {
        return logger;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void setConfiguration(Configuration configuration) {
        Context.configuration = configuration;
    }

    /** The build log: each line goes to standard error with its level. */
    public static class Logger {
        public void info(String message) {
            System.err.println("[INFO] " + message);
        }

        public void error(String message) {
            System.err.println("[ERROR] " + message);
        }
    }

    /** The configuration of the running build, of which the plugin reads the workspace. */
    public static class Configuration {
        private final File workspaceDir;

        public Configuration(File workspaceDir) {
            this.workspaceDir = workspaceDir;
        }

        public File getWorkspaceDir() {
            return workspaceDir;
        }
    }
}
