package com.cydavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the trip log rests on: LogData's record string and update rules, DBHelper's days. */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {
	/** A stored record as Data2Str writes it, starting at the given time. */
	static String record(String start) {
		return start + ",60000,2000,360,3000,288,500,480,100,0.100000,5000.000000,40,35,35,40,500,100,360,3000,S";
	}

	/** DBHelper keeps its first helper in a static; each test has a new database. */
	static void newDatabase() throws Exception {
		Field f = DBHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		newDatabase();
	}

	@Test
	public void recordStringRoundTrip() {
		LogData a = new LogData();
		a.Init();
		a.UpdateData(36, 3000, 500, 120, 45, 38, 2);
		LogData b = new LogData();
		assertEquals(0, b.Str2Data(a.Data2Str()));
		assertTrue(b.bValid);
		assertEquals(a.Data2Str(), b.Data2Str());
		assertArrayEquals(a.getStrExl(), b.getStrExl());
		assertEquals(500, b.MinVolBuf);

		LogData bad = new LogData();
		assertEquals(-1, bad.Str2Data("2024-05-01 10:00:00,1000,x"));
		assertEquals(-1, bad.Str2Data("2024-05-01 10:00:00,1000"));
		assertFalse(bad.bValid);
	}

	@Test
	public void updateRules() {
		LogData d = new LogData();
		d.Init();
		d.UpdateData(0, 0, 500, 100, 20, 20, 0);
		// no distance yet: no consumption per 100 km
		assertEquals(0, d.Dsitance);
		assertEquals(0.0, d.Consumed100, 0);
		assertEquals(500 * 100 / 1440000.0, d.Consumed, 1e-12); // 50.0 V x 10.0 A for 250 ms
		assertEquals(500, d.MinVol); // the first voltage is the minimum at once

		d.UpdateData(36, 4000, 520, 300, 60, 30, 1);
		assertEquals(500, d.Duration);
		assertEquals(25, d.Dsitance); // 36 km/h for 250 ms is 2.5 m
		assertEquals(25 * 3600 / 500, d.AveSpeed);
		assertEquals(d.Consumed * 10000 * 100 / d.Dsitance, d.Consumed100, 1e-9);
		assertEquals("E", d.SpeedMode);
		d.UpdateData(10, 1000, 510, 50, 30, 40, 2);
		assertEquals("N", d.SpeedMode);
		assertEquals(10, d.Speed);
		assertEquals(360, d.MaxSpeed); // tenths of km/h
		d.UpdateData(40.5f, 1000, 510, 50, 30, 40, 2);
		assertEquals(405, d.MaxSpeed);
		assertEquals(4000, d.MaxMSpeed);
		assertEquals(520, d.MaxVol);
		assertEquals(300, d.MaxCurr);
		assertEquals(60, d.MaxTemp);
		assertEquals(40, d.MaxCtrlTemp); // the controller's highest temperature

		// a new low is held for 40 calls before it becomes the minimum
		d.UpdateData(0, 0, 480, 0, 0, 0, 0);
		for (int i = 0; i < 38; i++) {
			d.UpdateData(0, 0, 500, 0, 0, 0, 0);
		}
		assertEquals(500, d.MinVol);
		d.UpdateData(0, 0, 500, 0, 0, 0, 0);
		assertEquals(480, d.MinVol);
		assertEquals("S", d.SpeedMode);
	}

	/** The meter feeds km/h every 250 ms: a minute at 36 km/h and 50.0 V x 10.0 A (500 W). */
	@Test
	public void aMinuteAt36KmhAt500W() {
		LogData d = new LogData();
		d.Init();
		for (int i = 0; i < 240; i++) {
			d.UpdateData(36, 3000, 500, 100, 40, 35, 0);
		}
		String[] s = d.getStr();
		assertEquals("00:01:00", s[1]);
		assertEquals("0.600", s[2]); // km
		assertEquals("36.0", s[3]); // max km/h
		assertEquals("36.0", s[5]); // average km/h
		assertEquals("8.333", s[9]); // Wh
		assertEquals("1388.889", s[10]); // Wh per 100 km
	}

	@Test
	public void daysDistinctNewestFirst() {
		DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		db.save("2024-05-01", record("2024-05-01 08:00:00"));
		db.save("2024-05-03", record("2024-05-03 08:00:00"));
		db.save("2024-05-01", record("2024-05-01 09:30:00"));
		db.save("2024-05-02", record("2024-05-02 08:00:00"));
		assertEquals(Arrays.asList("2024-05-03", "2024-05-02", "2024-05-01"), db.getDates());
		List<LogData> day = db.getLogList("2024-05-01");
		assertEquals(2, day.size());
		assertEquals("2024-05-01 09:30:00", day.get(0).getStartTime());
		assertEquals("2024-05-01 08:00:00", day.get(1).getStartTime());
		assertTrue(day.get(1).bValid);
		assertTrue(db.getLogList("2024-04-30").isEmpty());
	}
}
