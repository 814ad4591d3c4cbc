package com.ibm.mobile.server.main;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Plays the Eclipse platform's part for the mobile adjuster's code, which asks Platform for its workspace (MQe
 * registry, saved settings) and for its bundle MobileAdjusterLogic (default settings): starts an Equinox framework
 * whose bundles load the classes of the class path (one class space, as an Eclipse application's plug-ins share
 * theirs), installs every bundle found on the class path, this module's among them, and starts the runtime. main
 * then runs the main class named by its first argument (the claims Server when there is none) with the others.
 * The workspace is the setting osgi.instance.area (system property), by default the folder "workspace" here.
 */
public class PlatformMain
{
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  public static Framework startPlatform(File workspace) throws Exception
  {
    Map<String, String> config = new HashMap<String, String>();
    config.put("osgi.instance.area", workspace.getAbsolutePath());
    config.put(Constants.FRAMEWORK_STORAGE, new File(workspace, ".metadata/framework").getAbsolutePath());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
    config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();

    try
    {
      BundleContext context = framework.getBundleContext();
      Bundle runtime = null;
      Enumeration<URL> manifests = PlatformMain.class.getClassLoader().getResources(MANIFEST);
      while (manifests.hasMoreElements())
      {
        URL manifest = manifests.nextElement();
        String name;
        try (InputStream in = manifest.openStream())
        {
          name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
        }
        if (name == null || name.split(";")[0].trim().equals(context.getBundle().getSymbolicName()))
          continue;
        // jar:file:/a.jar!/META-INF/MANIFEST.MF or file:/classes/META-INF/MANIFEST.MF
        String root = manifest.toString().substring(0, manifest.toString().length() - MANIFEST.length());
        if (root.startsWith("jar:"))
          root = root.substring(4, root.length() - 2);
        Bundle bundle = context.installBundle("reference:" + root);
        if ("org.eclipse.core.runtime".equals(bundle.getSymbolicName()))
          runtime = bundle;
      }
      framework.adapt(FrameworkWiring.class).resolveBundles(null);
      runtime.start();
    }
    catch (Exception e)
    {
      framework.stop();
      framework.waitForStop(10000);
      throw e;
    }
    return framework;
  }

  public static void main(String[] args) throws Exception
  {
    startPlatform(new File(System.getProperty("osgi.instance.area", "workspace")));
    String mainClass = args.length > 0 ? args[0] : Server.class.getName();
    Class.forName(mainClass).getMethod("main", String[].class)
        .invoke(null, (Object) Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
  }
}
