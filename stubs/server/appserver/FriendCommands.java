/* Part of the replacement server (see AppServer): the commands of friends and QR codes. */
package appserver;

public class FriendCommands extends Commands.Area {

	FriendCommands(Commands commands) {
		super(commands);
	}
}
