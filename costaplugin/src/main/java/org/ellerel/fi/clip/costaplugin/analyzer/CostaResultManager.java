package org.ellerel.fi.clip.costaplugin.analyzer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;

/**
 * Reads the costa server output for as long as the process lives, and hands each command result to
 * CostaServer through the two shared monitors.
 */
class CostaResultManager extends Thread {
    InputStream is;
    StringBuffer bufferResult;
    Object initMutex;
    Object finishMutex;
    /** Set once the output has ended or cannot be read: no result comes any more */
    boolean ended = false;

    CostaResultManager(InputStream is, StringBuffer buffer, Object initMutex, Object finishMutex) {
      this.is = is;
      this.bufferResult = buffer;
      this.initMutex = initMutex;
      this.finishMutex = finishMutex;
    }

    public void run() {
      try {

        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        // Two consecutive blank lines mark the end of a command result
        boolean ending = false;
        while (true) {
          line = br.readLine();
          if (line == null) {
            break;
          }
          bufferResult.append(line);
          System.out.println(line);
          bufferResult.append("\n");
          // On the second consecutive blank line the waiting caller is woken. This thread then
          // blocks until the next command is sent.
          if ("".equals(line.trim())) {
            if (ending) {
              try {
                ending = false;
                // initMutex is held from the signal until the wait, so the next command cannot
                // wake this thread before it waits.
                synchronized (initMutex) {
                  synchronized (finishMutex) {
                    finishMutex.notify();
                  }
                  initMutex.wait();
                }
                // The buffer is cleared only after the next command arrives, so the caller can
                // read the finished result first.
                bufferResult.delete(0, bufferResult.length());
              } catch (InterruptedException e) {
                ConsoleUtils.print("There is a problem getting the command results", e);
              }
            }
          }
          ending = "".equals(line.trim());
        }
      } catch (IOException ioe) {
        ConsoleUtils.print("There is a problem reading the command results", ioe);
      }
      // The process has closed its output: the waiting caller is woken and told so.
      synchronized (finishMutex) {
        ended = true;
        finishMutex.notify();
      }
    }
  }
