/*
 * Pairs day labels with day numbers by index and exposes them as WeekDay objects, whose toString
 * shows the label.
 */
package businessobjects;

import java.util.ArrayList;
import java.util.List;

public class WeekDays
{
	String[] labels;
	int[] numbers;

	public WeekDays(String[] labels, int[] numbers) {
		super();
		this.labels = labels;
		this.numbers = numbers;
	}

	public List<WeekDay> toList()
	{
		List<WeekDay> weekdays = new ArrayList<WeekDays.WeekDay>();

		// Loops over labels, so numbers must be at least as long; extra numbers are ignored.
		for (int i = 0; i < labels.length; i++)
		{
			weekdays.add(new WeekDay(labels[i], numbers[i]));
		}

		return weekdays;
	}

	public static class WeekDay
	{
		public String label;
		public int number;

		public WeekDay(String label, int number)
		{
			this.label = label;
			this.number = number;
		}

		@Override
		public String toString()
		{
			return label != null ? label : "";
		}
	}
}
