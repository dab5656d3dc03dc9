package stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the launch-tracking service (can't be had here): keeps each report.
 */
public class Tracking {
	private static final List<String> reports = new ArrayList<String>();

	public static void reportLaunch(String packageName, String deviceId) {
		reports.add(packageName + " " + deviceId);
		System.out.println("tracking <- launch " + packageName + " " + deviceId);
	}

	public static List<String> getReports() {
		return reports;
	}
}
