package org.ellerel.fi.clip.costaplugin.analyzer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.ellerel.fi.clip.costaplugin.activator.Activator;
import org.ellerel.fi.clip.costaplugin.bo.PreferenceOption;
import org.ellerel.fi.clip.costaplugin.bo.PreferencesManager;
import org.ellerel.fi.clip.costaplugin.exceptions.CostaException;
import org.ellerel.fi.clip.costaplugin.utils.ConsoleUtils;

/**
 * Builds one costa command line from the class, method and plug-in preferences, and runs it on the
 * shared server. The asymptotic and termination flags are set as side effects of building it.
 */
public class CostaShellCommand {

  String path;

  String classpath;

  Class clazz;

  MethodInfo methodInfo;

  boolean asymptotic = false;

  boolean terminationAn= false;

  String stdOut;

  public CostaShellCommand(String classpath, Class clazz, MethodInfo methodInfo) {
    this.clazz = clazz;
    this.methodInfo = methodInfo;
    this.classpath = classpath;
  }

  /**
   * This method executes the costa command through the costa server
   *
   * @throws CostaException
   */
  public void runCommand() throws CostaException {
    // getCommand runs before the server call, so both flags match the preferences when stdOut is
    // stored.
    stdOut = CostaServer.getInstance().executeCommand(getCommand());
  }

  /**
   * Returns the command to be executed where cp is the classpath, c the classname and m the
   * MethodSignature
   *
   * @return command in string format
   * @throws CostaException
   */
  private String getCommand() throws CostaException {
    StringBuffer buffer = new StringBuffer();
    buffer.append("costa");
    buffer.append(" ");
    buffer.append("-cp ");
    buffer.append(classpath);
    buffer.append(" ");
    buffer.append("-c ");
    // Names use '/' separators, so a.b.C becomes a/b/C and a nested a.b.C$D becomes a/b/C$D. The
    // context is converted the same way and is left empty when null.
    buffer.append(clazz.getName().replace('.', '/'));
    buffer.append(" ");
    buffer.append(methodInfo.getContext()!=null?methodInfo.getContext().replace('.', '/'):"");
    buffer.append(" -m ");
    buffer.append(methodInfo.getSignature());
    buffer.append(" ");
    // A non-blank check adds -u with the parameter list and the text after its first '='. For
    // example, "x = n*2" on static m(int n) gives -u '[n]=n*2'.
    if (methodInfo.getUbCheck()!=null && !"".equals(methodInfo.getUbCheck().trim())){
      buffer.append(" -u '");
      buffer.append(methodInfo.getParameterNames());
      buffer.append("=");
      buffer.append(parseUBCheck(methodInfo.getUbCheck()));
      buffer.append("' ");
    }
    buffer.append(getFlagsValues());
    buffer.append(" ");
    ConsoleUtils.print("The costa command is " + buffer);
    return buffer.toString();
  }

  /**
   * Return all the costa parameters
   * @return String representing the command
   */
  public String getFlagsValues() {
    // IPreferenceStore.getString returns an empty string for keys with no value.
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    StringBuffer buffer = new StringBuffer();
    // Termination only sets the flag. Number of calls also adds "-b" with the class and method to
    // count.
    if (store.getString("cost_model").equals(CostaAnalyzer.TERMINATION_TYPE)){
      setTerminationAn(true);
    } else if (store.getString("cost_model").equals(CostaAnalyzer.CALLS_TYPE)){
      // For the number of calls analysis the class and method to count are added
      buffer.append("-b ");
      buffer.append(store.getString("clazzName"));
      buffer.append(" ");
      buffer.append(store.getString("methodName"));
      buffer.append(" ");
    }
    buffer.append("compute_asymptotic_ub");
    buffer.append(" = ");
    buffer.append(store.getString("compute_asymptotic_ub"));
    buffer.append(" ");
    // Any value other than "no", including an empty one, makes the marker parsing look for the
    // asymptotic header.
    if (!"no".equals(store.getString("compute_asymptotic_ub"))){
      setAsymptotic(true);
    }
    // If the user has selected automatic option the preference -p is used
    if (! "Automatic".equals(store.getString("auto"))) {
      PreferencesManager manager = PreferencesManager.getInstance();
      for (int i = 0; i < manager.getManualOptions().size(); i++) {
        PreferenceOption option = manager.getManualOptions().get(i);
        buffer.append(option.getOption());
        buffer.append(" = ");
        buffer.append(store.getString(option.getOption()));
        buffer.append(" ");
      }
    } else {
      buffer.append("-p ");
      buffer.append(store.getString("level"));
      buffer.append(" ");
    }
    buffer.append("-v");
    buffer.append(" ");
    buffer.append(store.getString("-v"));
    buffer.append(" ");
    buffer.append("cost_model");
    buffer.append(" = ");
    buffer.append(store.getString("cost_model"));
    buffer.append(" ");
    // gc_model is sent only for the heap cost model.
    if ("heap".equals(store.getString("cost_model"))) {
      buffer.append("gc_model");
      buffer.append(" = ");
      buffer.append(store.getString("gc_model"));
      buffer.append(" ");
    }
    return buffer.toString();
  }


  public String getStdOut() {
    return stdOut;
  }



  /**
   * Parser the Ubcheck command
   * @param ubCheck
   * @return the trimmed text after the first '=', or an empty string
   */
  private String parseUBCheck(String ubCheck){
    // For example, "ub = n+1" gives "n+1", and text without '=' gives an empty string.
    if (ubCheck != null && ubCheck.contains("=")){
      int position = ubCheck.indexOf('=');
      return ubCheck.substring(position + 1, ubCheck.length()).trim();
    }
    return "";
  }

  public boolean hasAsymptotic() {
    return asymptotic;
  }

  public void setAsymptotic(boolean asymptotic) {
    this.asymptotic = asymptotic;
  }

  public boolean isTerminationAn() {
    return terminationAn;
  }

  public void setTerminationAn(boolean terminationAn) {
    this.terminationAn = terminationAn;
  }
}
