/* Part of the replacement server (see AppServer): the commands of settings and feedback. */
package appserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class SettingCommands extends Commands.Area {

	SettingCommands(Commands commands) {
		super(commands);
	}

	/** Keeps a user's feedback text (FeedBackActivity); an empty text is refused. */
	public Map<String, Object> submitFeedBack(String userId, Map<String, Object> data) {
		commands.me(userId);
		String content = Commands.text(data, "content");
		if (content.isEmpty()) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		store.feedback.add(Commands.map("userId", userId, "content", content, "time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		return Commands.map("result", "true");
	}
}
