/*
 * Runs a list of consumers on a five-field cron-like schedule: minute, hour, day of month, month
 * and day of week. start() parses cronLikeTab into a CronLikeTabItem and runs a MainJob on a
 * ManagedThread. That job polls every watchInterval ms and asks the item whether the current
 * minute matches; if it does, the job calls each consumer in list order with the Calendar. The
 * minute is marked done only when the returned status is not 5, so a failed run is tried again on
 * later polls within the same minute. The setters take effect only if called before start().
 */
package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.util.StringUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * 似cron作业调度[[分] [时] [日] [月] [周]]任务监测器.
 *
 */
public class CronLikeWatcher implements Watcher {

	static Logger logger = Logger.getLogger(CronLikeWatcher.class);
	private String name = "CronLikeWatcher";
	private List consumers = null;
	private MainJob mainJob = null;
	/**
	 * Poll period in milliseconds; see setWatchInterval for the range it is kept in.
	 */
	private long watchInterval = 5000L;
	private String cronLikeTab = null;
	/**
	 * Parsed form of cronLikeTab; it is built only in start(), so the tab must be set before then.
	 */
	private CronLikeTabItem cronLikeTabItem = null;

	public void setConsumers(List consumers) {
		this.consumers = consumers;
	}

	public List getConsumers() {
		return consumers;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the absolute value, capped at 60000; for example, -3000 becomes 3000, and 90000
	 * becomes 60000 with a warning.
	 */
	public void setWatchInterval(long millis) {
		if (Math.abs(millis) > 60000L) {
			if (logger.isEnabledFor(Priority.WARN)) {
				logger
						.warn("The minimum of interval is 60000! The interval was set by 60000.");
			}
			this.watchInterval = 60000L;
		}
		else {
			this.watchInterval = Math.abs(millis);
		}
	}

	public long getWatchInterval() {
		return watchInterval;
	}

	public void setCronLikeTab(String cronLikeTab) {
		this.cronLikeTab = cronLikeTab;
	}

	public String getCronLikeTab() {
		return cronLikeTab;
	}

	public void start() throws AppIntegrationException {
		this.cronLikeTabItem = new CronLikeTabItem(cronLikeTab);
		this.mainJob = new MainJob(this);
		String jobThreadName = null;
		// Only the default name gets the tab's hash appended, which tells apart default-named
		// watchers with different tabs; a null tab is hashed as the text "null".
		if ("CronLikeWatcher".equals(this.name)) {
			jobThreadName = this.name
					+ ("" + cronLikeTab).hashCode();
		}
		else {
			jobThreadName = this.name;
		}
		ManagedThread jobThread = new ManagedThread(this.mainJob, jobThreadName);
		jobThread.start();
	}

	public void stop() throws AppIntegrationException {
		// Only raises the stop flag; the loop sees it on its next check, at the latest after the
		// current wait of watchInterval ends.
		this.mainJob.stop();
	}

	class MainJob implements Runnable {

		private boolean stopRequested = false;
		private ConsumeContext consumeContext = null;

		/**
		 * A single context, holding the watcher under "watcher", is passed to every consume call
		 * made by this job.
		 */
		public MainJob(Watcher watcher) {
			this.consumeContext = new DefaultConsumeContext();
			this.consumeContext.set("watcher", watcher);
		}

		public void stop() {
			this.stopRequested = true;
		}

		public void run() {
			while (!stopRequested) {
				Calendar rightNow = Calendar.getInstance();
				//按分钟为单位严格访问
				if (cronLikeTabItem.isNowTheTime(rightNow)) {
					int sc = triggerConsumers(rightNow);
					// 5: consuming failed, the stamp is not committed
					if ((5 != sc)) {
						// Recording the minute makes isNowTheTime return false for the rest of
						// that minute, so the consumers run once per matching minute.
						cronLikeTabItem.commitStamp();
					}
				}
				// wait() needs this monitor. An InterruptedException is swallowed, so only
				// stopRequested ends the loop.
				synchronized (this) {
					try {
						this.wait(watchInterval);
					}
					catch (InterruptedException ie) {
					}
				}
			}
		}

		/**
		 * Returns the status of the last consumer called, or 5 if that consumer threw. An empty
		 * list returns 0, so run() still commits the minute.
		 */
		private int triggerConsumers(Object param) {
			int sc = 0;
			Iterator it = consumers.iterator();
			Consumer consumer = null;
			int cnt = 0;
			while (it.hasNext()) {
				consumer = (Consumer) it.next();
				try {
					sc = consumer.consume(consumeContext, param);
				}
				catch (Exception e) {
					// 5 is the failure status that run() checks before committing the stamp.
					sc = 5;
					if (logger.isDebugEnabled()) {
						logger.warn("Error during consuming: "
								+ e.getMessage(), e);
					}
					else if (logger.isEnabledFor(Priority.WARN)) {
						logger.warn("Error during consuming: "
								+ e.getMessage());
					}
				}
				finally {
					// Runs after each consumer; when the current thread is a ManagedThread, it
					// frees that thread's disposables, and a failed cast or release is ignored.
					try {
						ManagedThread mt = (ManagedThread) Thread
								.currentThread();
						mt.releaseDisposables();
					}
					catch (Throwable cce) {
					}
				}

			}
			return sc;
		}
	}

	//管线表项定义
	class CronLikeTabItem {
		/**
		 * Wildcard entry; any field holding it matches every value.
		 */
		private final static int IGNORED_VALUE = -1;
		private int[] minutes;
		private int[] hours;
		private int[] dayOfMonths;
		private int[] monthOfYears;
		private int[] dayOfWeeks;
		/**
		 * Minute number of the latest match, which is held here until run() commits it into
		 * lastStamp.
		 */
		private long preparedLastStamp = 0L;
		private long lastStamp = 0L;

		public CronLikeTabItem() {
			super();
		}

		public CronLikeTabItem(String line) {
			super();
			this.setLine(line);
		}

		///访问时间附合条件即返回true
		public boolean isNowTheTime(Calendar rightNow) {
			// Whole minutes since the epoch; for example, polls at 10:00:05 and 10:00:10 give the
			// same value, so after a commit the second poll returns false.
			long tim = (rightNow.getTime().getTime()) / 60000L;//严格到分钟
			if (tim == lastStamp) {
				return false;
			}
			int i = 0;
			boolean validMinute = false;
			boolean validHour = false;
			boolean validDayOfMonth = false;
			boolean validMonthOfYear = false;
			boolean validDayOfWeek = false;
			int curMinute = rightNow.get(Calendar.MINUTE);
			int curHour = rightNow.get(Calendar.HOUR_OF_DAY);
			int curDayOfMonth = rightNow.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based; setLine converts tab months to that range.
			int curMonthOfYear = rightNow.get(Calendar.MONTH);
			int curDayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK);

			// A field matches if any entry is the wildcard or equals the current value. All five
			// fields must match.
			for (i = 0; i < minutes.length; i++) {
				if (IGNORED_VALUE == this.minutes[i]) {
					validMinute = true;
					break;
				}
				if (curMinute == this.minutes[i]) {
					validMinute = true;
					break;
				}
			}
			for (i = 0; i < hours.length; i++) {
				if (IGNORED_VALUE == this.hours[i]) {
					validHour = true;
					break;
				}
				if (curHour == this.hours[i]) {
					validHour = true;
					break;
				}
			}
			for (i = 0; i < dayOfMonths.length; i++) {
				if (IGNORED_VALUE == this.dayOfMonths[i]) {
					validDayOfMonth = true;
					break;
				}
				if (curDayOfMonth == this.dayOfMonths[i]) {
					validDayOfMonth = true;
					break;
				}
			}
			for (i = 0; i < monthOfYears.length; i++) {
				if (IGNORED_VALUE == this.monthOfYears[i]) {
					validMonthOfYear = true;
					break;
				}
				if (curMonthOfYear == this.monthOfYears[i]) {
					validMonthOfYear = true;
					break;
				}
			}
			for (i = 0; i < dayOfWeeks.length; i++) {
				if (IGNORED_VALUE == this.dayOfWeeks[i]) {
					validDayOfWeek = true;
					break;
				}
				if (curDayOfWeek == this.dayOfWeeks[i]) {
					validDayOfWeek = true;
					break;
				}
			}
			if (validMinute && validHour && validDayOfMonth && validMonthOfYear
					&& validDayOfWeek) {
				//更新预备最后历时值
				this.preparedLastStamp = tim;
				return true;
			}
			else {
				return false;
			}
		}

		public void commitStamp() {
			this.lastStamp = this.preparedLastStamp;
		}

		public int[] getMinutes() {
			return minutes;
		}

		public int[] getHours() {
			return hours;
		}

		public int[] getDayOfMonths() {
			return dayOfMonths;
		}

		public int[] getMonthOfYears() {
			return monthOfYears;
		}

		public int[] getDayOfWeeks() {
			return dayOfWeeks;
		}

		public void setLine(String line) {
			// Fields are taken by position: minute, hour, day of month, month, day of week. Any
			// field past the fifth is ignored.
			String[] lineArr = StringUtils.split(line, " ");
			final int len = (null == lineArr ? 0 : lineArr.length);
			int i = 0;
			int j = 0;
			int len2 = 0;
			int[] nums = null;
			for (i = 0; i < len; i++) {
				nums = this.splitNumbers(lineArr[i], ",");
				len2 = nums.length;
				switch (i) {
					case 0:
						this.minutes = new int[len2];
						for (j = 0; j < len2; j++) {
							if (nums[j] >= 0) {
								// Minutes wrap at 60; for example, 75 becomes 15. The else branch
								// keeps the -1 wildcard.
								this.minutes[j] = (nums[j] % 60);
							}
							else {
								this.minutes[j] = nums[j];
							}
						}
						break;
					case 1:
						this.hours = new int[len2];
						for (j = 0; j < len2; j++) {
							if (nums[j] >= 0) {
								// Hours wrap at 24; for example, 24 becomes 0 and 25 becomes 1.
								this.hours[j] = (nums[j] % 24);
							}
							else {
								this.hours[j] = nums[j];
							}
						}
						break;
					case 2:
						this.dayOfMonths = new int[len2];
						for (j = 0; j < len2; j++) {
							if (nums[j] >= 0) {
								// This keeps days in 1..31; for example, 32 becomes 1 and 0 becomes 31.
								this.dayOfMonths[j] = (((nums[j] + 30) % 31) + 1);
							}
							else {
								this.dayOfMonths[j] = nums[j];
							}
						}
						break;
					case 3:
						// Calendar months are zero-based
						this.monthOfYears = new int[len2];
						for (j = 0; j < len2; j++) {
							if (nums[j] >= 0) {
								// Months 1..12 map to Calendar's 0..11; for example, 12 becomes 11,
								// 13 becomes 0 and 0 becomes 11.
								this.monthOfYears[j] = ((nums[j] + 11) % 12);
							}
							else {
								this.monthOfYears[j] = nums[j];
							}
						}
						break;
					case 4:
						this.dayOfWeeks = new int[len2];
						for (j = 0; j < len2; j++) {
							if (nums[j] >= 0) {
								// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; 0
								// becomes 7 and 8 becomes 1.
								this.dayOfWeeks[j] = (((nums[j] + 6) % 7) + 1);
							}
							else {
								this.dayOfWeeks[j] = nums[j];
							}
						}
						break;
					default:
						break;
				}
			}
		}

		/**
		 * Turns one comma-separated field into numbers, where "*" becomes IGNORED_VALUE and other
		 * items lose their sign.
		 */
		private int[] splitNumbers(String s, String delim) {
			int[] arr = null;
			String[] arrTemp = StringUtils.split(s, delim);
			int cnt = (null == arrTemp ? 0 : arrTemp.length);
			// StringUtils.split keeps empty items, so only a null field yields this single wildcard.
			if (0 == cnt) {
				arr = new int[1];
				arr[0] = IGNORED_VALUE;
			}
			else {
				arr = new int[cnt];
				for (int i = 0; i < cnt; i++) {
					String item = arrTemp[i];
					if ("*".equals(item)) {
						arr[i] = IGNORED_VALUE;
					}
					else {
						try {
							// Signs are dropped, so -1 comes only from "*" or a null field. Text that is
							// no number, an empty item too, is rethrown, so start() fails.
							arr[i] = Math.abs(Integer.parseInt(arrTemp[i]));
						}
						catch (NumberFormatException nfe) {
							if (logger.isEnabledFor(Priority.ERROR)) {
								logger.error("Cannot parse number: \""
										+ arrTemp[i] + "\"", nfe);
							}
							throw nfe;
						}
					}
				}
			}
			return arr;
		}
	}

}
