/* Part of the replacement server (see AppServer): the commands of messages and chat: public account menus and history. */
package appserver;

public class MessageCommands extends Commands.Area {

	MessageCommands(Commands commands) {
		super(commands);
	}
}
