/* Part of the replacement server (see AppServer): the commands of contacts and profiles. */
package appserver;

public class ContactCommands extends Commands.Area {

	ContactCommands(Commands commands) {
		super(commands);
	}
}
