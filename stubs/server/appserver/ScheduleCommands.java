/* Part of the replacement server (see AppServer): the commands of schedules. */
package appserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Each user's schedules (Store.schedules), times as "yyyyMMddHHmmss". A schedule belongs to every day
 * from its start day to its end day.
 */
public class ScheduleCommands extends Commands.Area {
	private static final List<String> REMINDS = Arrays.asList("-1", "0", "5m", "10m", "15m", "30m", "1h", "1d", "2d", "7d");
	private int seq;

	ScheduleCommands(Commands commands) {
		super(commands);
	}

	private List<Map<String, Object>> mine(String userId) {
		commands.me(userId);
		List<Map<String, Object>> list = store.schedules.get(userId);
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			store.schedules.put(userId, list);
		}
		return list;
	}

	private static String digits(Map<String, Object> data, String key, int length) {
		String value = Commands.text(data, key);
		if (!value.matches("\\d{" + length + "}")) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		return value;
	}

	/** Whether the schedule covers the day (yyyyMMdd). */
	private static boolean covers(Map<String, Object> schedule, String day) {
		return schedule.get("startTime").toString().substring(0, 8).compareTo(day) <= 0
				&& schedule.get("endTime").toString().substring(0, 8).compareTo(day) >= 0;
	}

	public Map<String, Object> queryMonthFeedDays(String userId, Map<String, Object> data) {
		String month = digits(data, "month", 6);
		TreeSet<Integer> days = new TreeSet<Integer>();
		for (Map<String, Object> schedule : mine(userId)) {
			for (int d = 1; d <= 31; d++) {
				if (covers(schedule, month + (d < 10 ? "0" : "") + d)) {
					days.add(d);
				}
			}
		}
		List<String> list = new ArrayList<String>();
		for (Integer d : days) {
			list.add(String.valueOf(d));
		}
		return Commands.map("days", list);
	}

	public Map<String, Object> queryDaySchedules(String userId, Map<String, Object> data) {
		String day = digits(data, "day", 8);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> schedule : mine(userId)) {
			if (covers(schedule, day)) {
				list.add(schedule);
			}
		}
		return Commands.map("schedules", list);
	}

	/** The fields addSchedule and updateSchedule take, checked. */
	private static Map<String, Object> fields(Map<String, Object> data) {
		String name = Commands.text(data, "scheduleName").trim();
		String start = digits(data, "startTime", 14);
		String end = digits(data, "endTime", 14);
		String remind = Commands.text(data, "earlyRemind");
		String wholeDay = Commands.text(data, "isWholeDay");
		if (name.isEmpty() || end.compareTo(start) < 0 || !REMINDS.contains(remind)
				|| !(wholeDay.equals("1") || wholeDay.equals("0"))) {
			throw new Commands.Refused("109", "传入参数不正确！");
		}
		return Commands.map("scheduleName", name, "startTime", start, "endTime", end, "earlyRemind", remind,
				"isWholeDay", wholeDay);
	}

	public Map<String, Object> addSchedule(String userId, Map<String, Object> data) {
		Map<String, Object> schedule = fields(data);
		List<Map<String, Object>> list = mine(userId);
		schedule.put("scheduleId", "sch" + (++seq));
		list.add(schedule);
		return Commands.map("scheduleId", schedule.get("scheduleId"));
	}

	private Map<String, Object> find(String userId, Map<String, Object> data, String code, String desc) {
		for (Map<String, Object> schedule : mine(userId)) {
			if (schedule.get("scheduleId").equals(Commands.text(data, "scheduleId"))) {
				return schedule;
			}
		}
		throw new Commands.Refused(code, desc);
	}

	public Map<String, Object> updateSchedule(String userId, Map<String, Object> data) {
		Map<String, Object> schedule = find(userId, data, "105", "修改单条数据出错!");
		schedule.putAll(fields(data));
		return Commands.map();
	}

	public Map<String, Object> deleteSchedule(String userId, Map<String, Object> data) {
		mine(userId).remove(find(userId, data, "106", "删除数据出错!"));
		return Commands.map();
	}
}
