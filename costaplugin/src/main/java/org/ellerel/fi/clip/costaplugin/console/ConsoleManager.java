package org.ellerel.fi.clip.costaplugin.console;

import java.io.OutputStream;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

/**
 * Class to manage Output Console Of Costa Plugin
 */
public class ConsoleManager 
{

	/**
	 * Unique Identifier for Costa Plugin Console
	 */
	public static final String ID_CONSOLE_VIEW = "CostaConsole";

	/**
	 * Method to find the correct output console.
	 * It creates and registers the console if it does not exist yet
	 * @return MessageConsole
	 */
	public static MessageConsole findCostaConsole() 
	{
		ConsolePlugin plugin = ConsolePlugin.getDefault();

		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		// The lookup is by console name. Any console named CostaConsole is reused and cast to
		// MessageConsole.
		for (int i = 0; i < existing.length; i++)
			if (ID_CONSOLE_VIEW.equals(existing[i].getName()))
				return (MessageConsole) existing[i];

		// no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(ID_CONSOLE_VIEW, null);
		// Only a newly created console is activated. An existing one is returned without being
		// brought forward.
		myConsole.activate();
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}
	
	/**
	 * Method to get stream to write the messages
	 * to Costa console
	 * @return OutputStream 
	 */
	public static OutputStream getCostaConsoleStream() 
	{
		// Each call opens a new stream on the shared console.
		return findCostaConsole().newMessageStream();
	}

}
