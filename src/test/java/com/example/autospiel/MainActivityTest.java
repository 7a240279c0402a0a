/*
 * Drives MainActivity under Robolectric by clicking its views and stepping the paused main looper,
 * then checks the car's position and picture, the score text, the sounds, the stored record and
 * the dialogs. The @Before method launches the activity and runs its first 600 ms of scheduled
 * work. fahreBis, fahre and zurueck then bring the car into the states a test needs. Every
 * MediaPlayer the app creates is collected in players in creation order. The preference key REKORD
 * is read to check what persists, and some tests call starte again to relaunch.
 */
package com.example.autospiel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays MainActivity under Robolectric on its default 320 px wide screen, where the car is 48 px
 * wide and crashes past left 282. From rest, braking once the car reaches these left offsets stops
 * it at 74 (2624 points), at 270 (9574 points: a bonus) or lets it crash below speed 10.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * As the tests show, KURZ ends the game below the bonus threshold, BONUS brings up the
     * Bonusrunde dialog, and SPAET is too late to stop before the edge.
     */
    private static final int KURZ = 30;
    private static final int BONUS = 110;
    private static final int SPAET = 115;

    /**
     * Filled by the create listener, so the last entry is the sound just started and older entries
     * can be checked for release.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void starte() {
        // Every data source reports a 60 s duration and no prepare delay, so playback starts at
        // once and assertSpielt can require isPlaying.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails unless the manifest's launcher intent opens MainActivity, so the tests start the
        // app the way the home screen does.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs the activity through to resumed and visible, so views have laid-out sizes
        // when tests read widths and offsets.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        warte(600);
    }

    /** Steps the main looper task by task, since the record blink keeps idleFor from returning. */
    private static void warte(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long ende = SystemClock.uptimeMillis() + ms;
        // getNextScheduledTaskTime is zero when the queue is empty. The loop also runs tasks that
        // earlier tasks post, as long as they fall before the deadline.
        for (Duration t; !(t = looper.getNextScheduledTaskTime()).isZero() && t.toMillis() <= ende; ) {
            looper.runOneTask();
        }
        // Afterwards the clock is moved to the deadline. For example, warte(3000) at uptime 1000
        // runs every task due by 4000 and leaves the clock at 4000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, ende - SystemClock.uptimeMillis())));
    }

    private void klick(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ImageView auto() {
        return activity.findViewById(R.id.auto);
    }

    private int bild() {
        return shadowOf(auto().getDrawable()).getCreatedFromResId();
    }

    private void fahreBis(int links) {
        klick(R.id.start);
        // One task per step makes braking land on the first frame at or past the target offset,
        // not up to a whole interval later. The 1000 cap ends the loop if the car never gets
        // there.
        for (int i = 0; i < 1000 && auto().getLeft() < links; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void fahre(int bremsenBei) {
        fahreBis(bremsenBei);
        klick(R.id.bremsen);
        // Three seconds lets the car come to rest and the game end or the bonus dialog follow.
        warte(3000);
    }

    private void zurueck() {
        klick(R.id.zurueck);
        // Three seconds is enough for the car to drive back to left 0, as zurueckDrivesBack...
        // checks.
        warte(3000);
    }

    private void antworte(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the effects of the dialog click run before the test goes on.
        warte(100);
    }

    private void assertSpielt(int raw) {
        // Only the newest player is checked. Its source must be the android.resource URI of the
        // given raw id in this package.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("android.resource://com.example.autospiel/" + raw),
                shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("Auto", Context.MODE_PRIVATE);
    }

    @Test
    public void launchShowsHalfSizeCarAndStoredRecord() {
        // The record is stored before relaunching, so the new activity must read it at startup.
        prefs().edit().putInt("REKORD", 4321).commit();
        starte();

        assertEquals(View.VISIBLE, auto().getVisibility());
        // The car is shown at half its drawable's intrinsic size.
        assertEquals(auto().getDrawable().getIntrinsicWidth() / 2, auto().getWidth());
        assertEquals(auto().getDrawable().getIntrinsicHeight() / 2, auto().getHeight());
        assertEquals("4321", text(R.id.rekordAnzeige));
    }

    @Test
    public void startPlaysMotorAndDrivesRightWithLiveScore() {
        klick(R.id.start);
        assertSpielt(R.raw.motor);
        warte(1000);
        int links = auto().getLeft();
        int punkte = Integer.parseInt(text(R.id.linksAnzeige));
        assertTrue(links > 0 && punkte > 0);

        klick(R.id.start); // while driving: nothing
        warte(500);
        // The second start created no player and the car kept moving.
        assertEquals(1, players.size());
        assertTrue(auto().getLeft() > links);
        assertTrue(Integer.parseInt(text(R.id.linksAnzeige)) > punkte);
    }

    @Test
    public void bremsenPlaysBrakeSoundAndScoresShareOfTrack() {
        klick(R.id.bremsen); // at rest: nothing
        assertTrue(players.isEmpty());

        fahreBis(KURZ);
        klick(R.id.bremsen);
        assertSpielt(R.raw.bremsen);
        warte(3000);
        int links = auto().getLeft();
        warte(1000);
        // The offset is unchanged a second later, which proves the car has stopped rather than
        // slowed.
        assertEquals(links, auto().getLeft());
        int max = activity.findViewById(R.id.hintergrund).getWidth() - auto().getWidth() + 10;
        // Score is 10000 * left / (background width - car width + 10), in integer division. With
        // 320 - 48 + 10 = 282, left 74 gives 740000 / 282 = 2624, and left 270 gives 9574.
        assertEquals(Integer.toString(10000 * links / max), text(R.id.linksAnzeige));
    }

    @Test
    public void gameEndSetsBlinkingRecordOnlyWhenHigherAndKeepsItOverRestart() {
        fahre(KURZ);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Spielende"));
        assertEquals("2624", text(R.id.rekordAnzeige));
        // 2624 is stored because no record existed before.
        assertEquals(2624, prefs().getInt("REKORD", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.neuerRekord).getVisibility());
        zurueck();
        // Returning hides the new-record marker.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.neuerRekord).getVisibility());

        klick(R.id.start);
        klick(R.id.bremsen); // stops at once with 0 points: no record
        warte(1000);
        assertEquals("2624", text(R.id.rekordAnzeige));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.neuerRekord).getVisibility());

        zurueck();
        // After a relaunch the record comes back from preferences.
        starte();
        assertEquals("2624", text(R.id.rekordAnzeige));
    }

    @Test
    public void acceptedBonusBanksPointsAndRaisesThreshold() {
        fahre(BONUS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Bonusrunde?"));
        antworte(DialogInterface.BUTTON_POSITIVE);
        // Accepting the bonus stores no record.
        assertFalse(prefs().contains("REKORD"));
        zurueck();
        // After the return the banked 9574 is shown, not 0.
        assertEquals("9574", text(R.id.linksAnzeige));

        fahre(KURZ); // 12198 is above 9000 but not above 18000: game end
        // No new dialog was shown, so the same latest dialog is still the bonus one.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // The banked total 9574 + 2624 becomes the record.
        assertEquals("12198", text(R.id.rekordAnzeige));
    }

    @Test
    public void declinedBonusEndsGameWithRecord() {
        fahre(BONUS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.onBackPressed(); // only ok or nein ends the wait
        assertTrue(dialog.isShowing());
        antworte(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("9574", text(R.id.rekordAnzeige));
        // Declining saves the 9574 reached in that round.
        assertEquals(9574, prefs().getInt("REKORD", 0));
        zurueck();
        // The score is back to 0 once the car returns.
        assertEquals("0", text(R.id.linksAnzeige));
    }

    @Test
    public void crashAboveSpeed10IsSupercrashAndLosesPointsAndRound() {
        fahre(SPAET);
        assertEquals("Crash - verloren!", text(R.id.linksAnzeige));
        // A late crash shows the auto1 picture and still ends the game normally.
        assertEquals(R.drawable.auto1, bild());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Spielende"));
        zurueck();

        fahre(BONUS);
        antworte(DialogInterface.BUTTON_POSITIVE);
        zurueck();
        // In the bonus round the car is left unbraked for 3 s, so it reaches the edge fast enough
        // for a supercrash.
        klick(R.id.start);
        warte(3000);
        assertEquals("Supercrashhh !!!", text(R.id.linksAnzeige));
        assertSpielt(R.raw.crash);
        // The motor player, second to last, was released when the crash sound started.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 2)).getState());
        assertEquals(R.drawable.crash1, bild());
        // The banked points are lost, and nothing is saved.
        assertFalse(prefs().contains("REKORD"));
        zurueck();
        assertEquals("0", text(R.id.linksAnzeige));

        fahre(BONUS); // back in round 0: 9574 earns the bonus again
        // Two dialogs in all: the earlier bonus dialog and this one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void zurueckDrivesBackAfterGameEndAndStartWorksAgain() {
        klick(R.id.zurueck); // at rest: nothing
        assertTrue(players.isEmpty());

        fahre(KURZ);
        klick(R.id.zurueck);
        assertSpielt(R.raw.zurueck);
        warte(3000);
        // The return ends at the left edge with the score reset.
        assertEquals(0, auto().getLeft());
        assertEquals("0", text(R.id.linksAnzeige));
        for (MediaPlayer player : players) { // motor, brake and return sounds: all released
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        klick(R.id.start);
        assertSpielt(R.raw.motor);
        warte(500);
        assertTrue(auto().getLeft() > 0);
    }

    @Test
    public void roundAfterFifthAcceptedBonusIsDuckRoundUntilCrash() {
        for (int i = 0; i < 5; i++) {
            // Five accepted bonuses in a row, each followed by a return.
            fahre(BONUS);
            antworte(DialogInterface.BUTTON_POSITIVE);
            zurueck();
        }
        klick(R.id.start);
        // The sixth round plays quakquak instead of the motor and ends in qrash with the
        // crashente1 picture.
        assertSpielt(R.raw.quakquak);
        warte(3000);
        assertSpielt(R.raw.qrash);
        assertEquals(R.drawable.crashente1, bild());
        zurueck();

        klick(R.id.start);
        // After the return the duck round is over and the motor sounds again.
        assertSpielt(R.raw.motor);
    }

    @Test
    public void hilfeShowsAndHidesHelpText() {
        klick(R.id.hilfe);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hilfeText).getVisibility());
        klick(R.id.hilfe);
        // A second tap hides the help text again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hilfeText).getVisibility());
    }

    @Test
    public void seventhTapOnRecordSetsItToTenTimesCarOffset() {
        fahre(KURZ);
        for (int i = 0; i < 6; i++) {
            klick(R.id.rekordAnzeige);
        }
        // Six taps leave the record at 2624.
        assertEquals("2624", text(R.id.rekordAnzeige));
        klick(R.id.rekordAnzeige);
        // The seventh tap sets the record to ten times the car's offset, 740 at left 74, and
        // stores it.
        assertEquals(Integer.toString(10 * auto().getLeft()), text(R.id.rekordAnzeige));
        assertEquals(10 * auto().getLeft(), prefs().getInt("REKORD", 0));
    }
}
