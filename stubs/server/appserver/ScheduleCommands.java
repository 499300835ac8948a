/* Part of the replacement server (see AppServer): the commands of schedules. */
package appserver;

public class ScheduleCommands extends Commands.Area {

	ScheduleCommands(Commands commands) {
		super(commands);
	}
}
