// Stand-in for QuickBuild's part in running a step: loads the plugin jar, takes a step from the
// plugin's extensions, sets its properties as the step editor does, and runs it in a workspace.
package com.dalmelix.stubs;

import com.pmease.quickbuild.Context;
import com.pmease.quickbuild.QuickbuildException;
import com.pmease.quickbuild.annotation.Editable;
import com.pmease.quickbuild.extensionpoint.StepProvider;
import com.pmease.quickbuild.pluginsupport.AbstractPlugin;
import com.pmease.quickbuild.stepsupport.Step;
import com.pmease.quickbuild.stepsupport.StepRuntime;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;

public class StubHost {

    /** Usage: StubHost plugin.jar "Solsta Deploy" workspace name=value... */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StubHost <plugin jar> <step name> <workspace> [property=value...]");
            System.exit(2);
        }
        Map<String, String> properties = new LinkedHashMap<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Step step = load(new File(args[0]), args[1], new File(args[2]), properties);
        try {
            step.run();
        } catch (QuickbuildException e) {
            System.err.println("Step failed: " + e.getMessage());
        }
        System.out.println("Step status: " + step.getStatus());
        System.exit(step.getStatus() == StepRuntime.Status.SUCCESSFUL ? 0 : 1);
    }

    /** Returns the named step of the plugin in the jar, with its properties set, ready to run. */
    public static Step load(File jar, String stepName, File workspace, Map<String, String> properties)
            throws Exception {
        String activator;
        try (JarFile jarFile = new JarFile(jar)) {
            activator = jarFile.getManifest().getMainAttributes().getValue("Bundle-Activator");
        }
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StubHost.class.getClassLoader());
        AbstractPlugin plugin = (AbstractPlugin) loader.loadClass(activator).getDeclaredConstructor().newInstance();
        plugin.setClasspath(jar.getAbsolutePath());

        for (Object extension : plugin.getExtensions()) {
            if (!(extension instanceof StepProvider)) {
                continue;
            }
            Class<? extends Step> stepClass = ((StepProvider) extension).getStepClass();
            if (!stepName.equals(stepClass.getAnnotation(Editable.class).name())) {
                continue;
            }
            Step step = stepClass.getDeclaredConstructor().newInstance();
            step.setPlugin(plugin);
            for (Map.Entry<String, String> property : properties.entrySet()) {
                String name = property.getKey();
                String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                stepClass.getMethod(setter, String.class).invoke(step, property.getValue());
            }
            Context.setConfiguration(new Context.Configuration(workspace.getAbsoluteFile()));
            return step;
        }
        throw new IllegalArgumentException("The plugin offers no step named " + stepName);
    }
}
