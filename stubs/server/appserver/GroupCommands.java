/* Part of the replacement server (see AppServer): the commands of groups and discussion groups. */
package appserver;

public class GroupCommands extends Commands.Area {

	GroupCommands(Commands commands) {
		super(commands);
	}
}
