package com.ibm.mobile.server.main;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

/**
 * The claims server as its own process, started as the README starts it (PlatformMain, which runs Server.main in
 * the platform), with its workspace and registry in folder, made empty, and listening on port.
 */
public class ClaimsServerProcess
{
  public final File folder;
  public final int port;
  private final File output;
  private Process process;

  public ClaimsServerProcess(File folder, int port) throws IOException
  {
    if (folder.exists())
      Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    this.folder = folder;
    this.port = port;
    output = new File(folder.getParentFile(), folder.getName() + ".log");
  }

  public static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  /** Starts the server and waits until its transport runs. */
  public void start() throws Exception
  {
    folder.mkdirs();
    Files.deleteIfExists(output.toPath());
    process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "-Dosgi.instance.area=" + folder, "-DMQE_FILEDIR=" + new File(folder, "MQeRegistry"),
        "-DMQE_SERVERPORT=" + port, PlatformMain.class.getName())
        .redirectErrorStream(true).redirectOutput(output).start();
    waitFor("Transport thread started.", 60000);
  }

  public void stop() throws InterruptedException
  {
    process.destroy();
    process.waitFor();
  }

  public String output() throws IOException
  {
    return output.exists() ? new String(Files.readAllBytes(output.toPath())) : "";
  }

  /** Waits until the server has written text. */
  public void waitFor(String text, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!output().contains(text))
    {
      if (System.currentTimeMillis() > end || !process.isAlive())
        throw new AssertionError("Server did not write \"" + text + "\":\n" + output());
      Thread.sleep(100);
    }
  }
}
