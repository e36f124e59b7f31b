package com.zalravia.Team.Action;

/**
 * Queries over the actions that are running now.
 */
public class TeamActionUtils {

	/** True if an action of the type runs whose leading inputs equal keys (numbers by value). */
	public static boolean isRunning(TeamActionType type, Object... keys) {
		for (TNAction a : TNAction.running.toArray(new TNAction[0])) {
			if (a.type != type || a.inputs.size() < keys.length)
				continue;
			boolean same = true;
			for (int i = 0; i < keys.length && same; i++)
				same = sameValue(a.inputs.get(i), keys[i]);
			if (same)
				return true;
		}
		return false;
	}

	/** True if a request for cmd about noteId is being sent. */
	public static boolean isRunningNetAction(long noteId, String cmd) {
		for (TNAction a : TNAction.running.toArray(new TNAction[0])) {
			if (a.type == TeamActionType.OpenUrl && a.inputs.size() > 3 && cmd.equals(a.inputs.get(1))
					&& sameValue(a.inputs.get(3), noteId))
				return true;
		}
		return false;
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).longValue() == ((Number) b).longValue();
		return a == null ? b == null : a.equals(b);
	}
}
