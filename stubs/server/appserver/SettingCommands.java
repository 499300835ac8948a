/* Part of the replacement server (see AppServer): the commands of settings and feedback. */
package appserver;

public class SettingCommands extends Commands.Area {

	SettingCommands(Commands commands) {
		super(commands);
	}
}
