/*
 * Drives MainActivity under Robolectric through setup, the voice-data check, text-to-speech
 * initialisation and the on-screen controls, and checks the notification, the wake lock, the
 * spoken text and view visibility. Each test starts from a freshly set-up activity whose first
 * launch for a result is kept as the check intent. engineReady answers that intent with a pass and
 * fires the engine's init listener, which any test that wants speech must call before clicking.
 * Spoken text is matched against PHRASE or a minutes-only pattern, and timed announcements are
 * awaited by polling in spokenWithin.
 */
package com.DalviDor.TalkingClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Matches only the full phrase with seconds; group 1 is the hour, which
	 * spokenHourAtThreeInTheAfternoon reads back.
	 */
	private static final Pattern PHRASE = Pattern.compile("It is (\\d+) hours (\\d+) minutes and (\\d+) seconds");

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowActivity shadow;
	private Intent checkIntent;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so the notification, the
		// check intent and the wake lock already exist when a test body runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadow = shadowOf(activity);
		// The first activity started for a result is taken as the voice-data check; tests hand it
		// back through receiveResult.
		checkIntent = shadow.getNextStartedActivityForResult().intent;
	}

	private ShadowTextToSpeech engineReady() {
		// A passing result makes the activity create its engine; the listener is then called by
		// hand with SUCCESS so the activity acts as if the engine had finished initialising.
		shadow.receiveResult(checkIntent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Polls in 10 ms steps until some text has been spoken or the time runs out, so announcements
	 * made away from the test thread can still be seen; on timeout it returns null. For 2000 ms
	 * the deadline is 2,000,000,000 ns ahead.
	 */
	private String spokenWithin(ShadowTextToSpeech tts, long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000;
		while (tts.getLastSpokenText() == null && System.nanoTime() < end) {
			Thread.sleep(10);
		}
		return tts.getLastSpokenText();
	}

	@Test
	public void startPostsNotificationChecksVoiceDataAndSelectsOneMinute() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by id 1, which must match the id the activity posts it
		// under.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(activity.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(activity.getString(R.string.start), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, checkIntent.getAction());
		// Index 2 is the selection the spinner is expected to start on.
		assertEquals(2, ((Spinner) view(R.id.spinner)).getSelectedItemPosition());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void voiceDataPassCreatesEngineAndSetsAvailableLanguage() {
		// Only UK is registered as available, yet the engine is expected to end up on the English
		// default locale.
		Locale.setDefault(Locale.ENGLISH);
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		ShadowTextToSpeech tts = engineReady();
		assertEquals(activity, tts.getOnInitListener());
		assertEquals(Locale.ENGLISH, tts.getCurrentLanguage());
	}

	@Test
	public void missingVoiceDataOrFailedEngineAsksToInstall() {
		// A failing check must create no engine, show the install toast and start the install
		// action.
		shadow.receiveResult(checkIntent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals(activity.getString(R.string.toastInstall), ShadowToast.getTextOfLatestToast());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadow.getNextStartedActivity().getAction());

		// An engine init error must show a second toast, so the count of 2 includes the one from
		// the failed check.
		activity.onInit(TextToSpeech.ERROR);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadow.getNextStartedActivity().getAction());
	}

	@Test
	public void testButtonWithoutEngineChecksVoiceDataAgain() {
		// No engine exists yet, so the click is expected to start the voice-data check again.
		view(R.id.button1).performClick();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA,
				shadow.getNextStartedActivityForResult().intent.getAction());
	}

	private int spokenHourAtThreeInTheAfternoon(Locale locale) {
		// A zone where it is now 15 o'clock tells the 12-hour field from the 24-hour one.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Hours to add to UTC to reach 15 o'clock; for example utcHour 20 gives (15 - 20 + 24) %
		// 24 = 19, and utcHour 10 gives 5.
		int offset = (15 - utcHour + 24) % 24;
		// Offsets above 12 are folded to negative ones, so 19 becomes GMT-5 and 5 becomes GMT+5,
		// keeping the zone id within GMT-11 to GMT+12.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
		Locale.setDefault(locale);
		ShadowTextToSpeech tts = engineReady();
		((SeekBar) view(R.id.seekBar1)).setProgress(90);
		((SeekBar) view(R.id.seekBar2)).setProgress(0);
		// Pitch bar at 90 and speed bar at 0 before speaking, checked below through the engine's
		// parameter bundle.
		view(R.id.button1).performClick();

		// The bundle is read by reflection from the engine instance.
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		assertEquals(190, params.getInt("pitch"));
		assertEquals(10, params.getInt("rate"));
		assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
		Matcher m = PHRASE.matcher(tts.getLastSpokenText());
		assertTrue(tts.getLastSpokenText(), m.matches());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void testButtonSpeaksTwelveHourFieldInEnglish() {
		// In English the spoken hour must come from the 12-hour field, so 15 o'clock is spoken
		// below 12.
		assertTrue(spokenHourAtThreeInTheAfternoon(Locale.ENGLISH) < 12);
	}

	@Test
	public void testButtonSpeaksTwentyFourHourFieldInOtherLanguages() {
		// In German the 24-hour field is used, so the hour is 12 or more.
		assertTrue(spokenHourAtThreeInTheAfternoon(Locale.GERMAN) >= 12);
	}

	@Test
	public void resetPutsBothBarsBackToNeutral() {
		SeekBar pitchBar = (SeekBar) view(R.id.seekBar1);
		SeekBar speedBar = (SeekBar) view(R.id.seekBar2);
		pitchBar.setProgress(3);
		speedBar.setProgress(80);
		view(R.id.button2).performClick();
		// Reset sets both bars to 45.
		assertEquals(45, pitchBar.getProgress());
		assertEquals(45, speedBar.getProgress());
	}

	@Test
	public void proButtonOpensTheProVersionInTheStore() {
		view(R.id.proVersion).performClick();
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.DalviDor.TalkingClockPro", intent.getDataString());
	}

	@Test
	public void tappingOneClockShowsTheOther() {
		// A tap on either clock hides it and shows the other.
		view(R.id.clock).performClick();
		assertEquals(View.VISIBLE, view(R.id.aclock).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.clock).getVisibility());
		view(R.id.aclock).performClick();
		assertEquals(View.INVISIBLE, view(R.id.aclock).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.clock).getVisibility());
	}

	@Test
	public void toggleOnAnnouncesHoursAndMinutesAndOffRestoresSettings() throws InterruptedException {
		ShadowTextToSpeech tts = engineReady();
		ToggleButton toggle = (ToggleButton) view(R.id.onOffButton);
		toggle.performClick();
		assertEquals(View.INVISIBLE, view(R.id.spinner).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.button1).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.clock).getVisibility());
		// Switching on hides the controls, shows the digital clock and, at the default interval,
		// announces hours and minutes without seconds.
		assertTrue(spokenWithin(tts, 2000).matches("It is \\d+ hours and \\d+ minutes"));

		// The analog clock is shown first, so switching off is checked to hide both clocks.
		view(R.id.clock).performClick();
		toggle.performClick();
		assertEquals(View.VISIBLE, view(R.id.spinner).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.seekBar1).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.clock).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.aclock).getVisibility());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Switching on again must take the wake lock again; the last click turns it off before the
		// test ends.
		toggle.performClick();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		toggle.performClick();
	}

	@Test
	public void recreatingWithClockOnReleasesOldWakeLockAndCanSwitchOff() {
		engineReady();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		view(R.id.onOffButton).performClick();
		// Recreating with the clock on must release the first wake lock and keep the toggle
		// checked, and switching off must still bring the controls back.
		activity = controller.recreate().get();
		assertFalse(first.isHeld());
		ToggleButton toggle = (ToggleButton) view(R.id.onOffButton);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals(View.VISIBLE, view(R.id.button1).getVisibility());
	}

	@Test
	public void chosenIntervalOfTenSecondsAnnouncesSeconds() throws InterruptedException {
		ShadowTextToSpeech tts = engineReady();
		((Spinner) view(R.id.spinner)).setSelection(0);
		// Idling the main looper lets the callback for the new spinner selection run before the
		// clock is switched on.
		ShadowLooper.idleMainLooper();
		view(R.id.onOffButton).performClick();
		String said = spokenWithin(tts, 2000);
		// The clock is switched off before the assertion, so announcing stops whether or not the
		// phrase matches.
		view(R.id.onOffButton).performClick();
		assertTrue(said, PHRASE.matcher(said).matches());
	}

	@Test
	public void finishingCancelsNotificationAndReleasesWakeLock() {
		activity.finish();
		// finish and the lifecycle through destroy must cancel notification 1 and release the wake
		// lock.
		controller.pause().stop().destroy();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(1));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
