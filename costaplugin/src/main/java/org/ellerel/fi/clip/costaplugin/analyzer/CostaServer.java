package org.ellerel.fi.clip.costaplugin.analyzer;

import java.io.IOException;

import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;

/**
 * Keeps one long-running "costa -S" process. Commands are written to its input, and their results
 * are collected by a CostaResultManager.
 */
public class CostaServer {

  Process process;
  StringBuffer buffer;
  CostaResultManager resultManager;
  Object initMutex = new Object();
  Object finishMutex = new Object();
  private static CostaServer instance;

  /**
   * @return the costa server, started again if it is not available
   * @throws CostaException
   */
  public static CostaServer getInstance() throws CostaException {
    // A new server process is started when there is none, or when it has ended or its streams are
    // unavailable.
    if (instance == null || !checkServer(instance)){
      instance = new CostaServer();
    }
    return instance;
  }

  /**
   * Default constructor
   * 
   * @throws CostaException
   */
  private CostaServer() throws CostaException {
    try {
      buffer = new StringBuffer();
      // The error output goes to the workbench's own, so the process never blocks on a full pipe.
      process = new ProcessBuilder("costa", "-S").redirectError(ProcessBuilder.Redirect.INHERIT).start();
      resultManager = new CostaResultManager(process.getInputStream(), buffer, initMutex, finishMutex);
      resultManager.start();
    } catch (IOException e) {
      ConsoleUtils.print("Running IO problem", e);
      throw new CostaException("Cannot start the costa server");
    }

  }

  /**
   * This method sends a command to the costa server and waits for its result
   * 
   * @param command the costa command to run
   * @throws CostaException
   */
  public String executeCommand(String command) throws CostaException {
    try {
      System.out.println("Costa command: " + command);
      try {
        // Wakes the reader so it clears the previous result, sends the command, then blocks until
        // the reader has seen the end of this one. finishMutex is held until the wait, so the
        // reader cannot signal the end before it.
        synchronized (finishMutex) {
          synchronized (initMutex) {
            initMutex.notify();
          }
          process.getOutputStream().write(command.getBytes());
          process.getOutputStream().write("\n".getBytes());
          process.getOutputStream().flush();
          // The reader sets ended while it holds finishMutex, so an end of the output is seen
          // either here or by the wait.
          if (!resultManager.ended) {
            finishMutex.wait();
          }
          if (resultManager.ended) {
            throw new CostaException("The costa server has stopped");
          }
        }
      } catch (InterruptedException e) {
        throw new CostaException("Cannot get the command result");
      }
    } catch (IOException e) {
      throw new CostaException("Cannot run the costa command");
    }
    // The buffer is shared with the reader thread and is cleared and refilled by the next command.
    return buffer.toString();
  }

  /**
   * @return true if the server process lives, its output is still read and its streams are available
   */
  private static boolean checkServer(CostaServer server) {
    try {
      // Any exception counts as unavailable.
      if (!server.process.isAlive() || server.resultManager.ended){
        return false;
      }
      if (server.process.getInputStream() == null){
        return false;
      }
      if (server.process.getOutputStream() == null){
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

}
