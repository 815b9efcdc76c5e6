/*
 * Holds a history as five registration lists (solutions, hours, materials, states and comments),
 * each entry tagged with a mobile user id. getGroupedItems flattens them into a map from calendar
 * day to user id to each entry's text, rebuilding the map on every call. The list getters never
 * return null, so grouping works when any list is absent.
 */
package businessobjects.MAS;

import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.HourRegistration;
import businessobjects.Registration.SolutionRegistration;
import businessobjects.Registration.StateRegistrationBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class History implements Serializable {
	private static final long serialVersionUID = -2631956570719256887L;

	private ArrayList<HistoryComment> comments;

	private ArrayList<HistoryState> states;

	private ArrayList<HistoryMaterial> materials;

	private ArrayList<HistoryHour> hours;

	private ArrayList<HistorySolution> solutions;

	/**
	 * Rebuilt by getGroupedItems before addToGroupedItems writes into it.
	 */
	private HashMap<Date, HashMap<String, List<String>>> groupedItems;

	public HashMap<Date, HashMap<String, List<String>>> getGroupedItems() {
		groupedItems = new HashMap<>();

		// Categories go in this order, so within one day and user, solutions come before hours,
		// materials, states and comments. The HashMap keys carry no day order.
		for (HistorySolution item : getSolutions()) {
			addToGroupedItems(item.getTimestamp(), item.getExternalmobileuserid(), item.toString());
		}

		for (HistoryHour item : getHours()) {
			addToGroupedItems(item.timestamp, item.getExternalmobileuserid(), item.toString());
		}

		for (HistoryMaterial item : getMaterials()) {
			addToGroupedItems(item.timestamp, item.getExternalmobileuserid(), item.toString());
		}

		for (HistoryState item : getStates()) {
			addToGroupedItems(item.timestamp, item.getExternalmobileuserid(), item.toString());
		}

		for (HistoryComment item : getComments()) {
			addToGroupedItems(item.timestamp, item.getExternalmobileuserid(), item.toString());
		}

		return groupedItems;
	}

	private void addToGroupedItems(Date timestamp, String externalmobileuserid, String item) {
		// Truncates to midnight in the default time zone so that all entries of one day share one
		// Date key; e.g. 09:15 and 17:40 on the same day both map to that day's 00:00, and Date
		// equality compares that instant.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(timestamp);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		timestamp = calendar.getTime();

		// Known day and user: append to that user's list; known day only: start a one-item list
		// for the user; new day: create the day map too. A null user id is a valid HashMap key.
		if (groupedItems.containsKey(timestamp)) {
			HashMap<String, List<String>> byTimestamp = groupedItems.get(timestamp);
			if (byTimestamp != null && byTimestamp.containsKey(externalmobileuserid)) {
				List<String> byUserId = byTimestamp.get(externalmobileuserid);
				byUserId.add(item);
			} else {
				List<String> items = new ArrayList<>();
				items.add(item);
				byTimestamp.put(externalmobileuserid, items);
			}
		} else {
			HashMap<String, List<String>> byTimestamp = new HashMap<>();
			List<String> byUserId = new ArrayList<>();
			byUserId.add(item);

			byTimestamp.put(externalmobileuserid, byUserId);
			groupedItems.put(timestamp, byTimestamp);
		}
	}

	public ArrayList<HistoryComment> getComments() {
		// The empty list returned when absent is new and not stored, so adding to it changes
		// nothing.
		return comments == null ? new ArrayList<HistoryComment>() : comments;
	}

	public ArrayList<HistoryState> getStates() {
		return states == null ? new ArrayList<HistoryState>() : states;
	}

	public ArrayList<HistoryMaterial> getMaterials() {
		return materials == null ? new ArrayList<HistoryMaterial>() : materials;
	}

	public ArrayList<HistoryHour> getHours() {
		return hours == null ? new ArrayList<HistoryHour>() : hours;
	}

	public ArrayList<HistorySolution> getSolutions() {
		return solutions == null ? new ArrayList<HistorySolution>() : solutions;
	}

	/**
	 * Solution entry tagged with the id of the mobile user who made it, the key getGroupedItems
	 * groups by.
	 */
	private static class HistorySolution extends SolutionRegistration {
		private static final long serialVersionUID = 3829780364018730708L;

		private String externalmobileuserid;

		public HistorySolution(Date timestamp) {
			super(timestamp);
		}

		public String getExternalmobileuserid() {
			return externalmobileuserid;
		}

		public void setExternalmobileuserid(String externalmobileuserid) {
			this.externalmobileuserid = externalmobileuserid;
		}
	}

	/**
	 * Hour entry tagged with its mobile user id.
	 */
	private static class HistoryHour extends HourRegistration {
		private static final long serialVersionUID = -5039651801626025280L;

		private String externalmobileuserid;

		public String getExternalmobileuserid() {
			return externalmobileuserid;
		}

		public void setExternalmobileuserid(String externalmobileuserid) {
			this.externalmobileuserid = externalmobileuserid;
		}
	}

	/**
	 * Material entry tagged with its mobile user id.
	 */
	private static class HistoryMaterial extends ArticleRegistration {
		private static final long serialVersionUID = 6110560811460125717L;

		private String externalmobileuserid;

		public String getExternalmobileuserid() {
			return externalmobileuserid;
		}

		public void setExternalmobileuserid(String externalmobileuserid) {
			this.externalmobileuserid = externalmobileuserid;
		}
	}

	/**
	 * State entry tagged with its mobile user id.
	 */
	private static class HistoryState extends StateRegistrationBase {
		private static final long serialVersionUID = -5501910834262033502L;

		private String externalmobileuserid;

		public String getExternalmobileuserid() {
			return externalmobileuserid;
		}

		public void setExternalmobileuserid(String externalmobileuserid) {
			this.externalmobileuserid = externalmobileuserid;
		}
	}

	/**
	 * Comment entry tagged with its mobile user id.
	 */
	private static class HistoryComment extends CommentRegistration {
		private static final long serialVersionUID = -1214809874502555915L;

		private String externalmobileuserid;

		public HistoryComment(UUID typeId) {
			super(typeId);
		}

		public String getExternalmobileuserid() {
			return externalmobileuserid;
		}

		public void setExternalmobileuserid(String externalmobileuserid) {
			this.externalmobileuserid = externalmobileuserid;
		}
	}
}
