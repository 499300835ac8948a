/* Part of the replacement server (see AppServer): the commands of public accounts and apps. */
package appserver;

public class AppCommands extends Commands.Area {

	AppCommands(Commands commands) {
		super(commands);
	}
}
