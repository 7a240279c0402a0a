/*
 * Runs a braking game: Start accelerates a car image across a FrameLayout on 25 ms Handler ticks,
 * Bremsen slows it, and the further it stops without passing the right-hand limit, the more points
 * it scores. All state lives in fields shared by the tick loops vor(), bremsen() and zurHuette(),
 * which repost themselves only while modus holds their value, so a button press that changes modus
 * hands control from one loop to the next. A stop ends the round in rundenEnde(), which either
 * offers a bonus round through a dialog that anfrage() polls, or ends the game; a crash resets
 * points and rounds. Zurück drives the car back to the left edge and rearms Start, and the best
 * score is kept in SharedPreferences and flashed by blinken().
 */
package com.example.autospiel;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

/**
 * Registered as the click listener of every button and of the record display, so onClick
 * dispatches by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Number of bonus rounds accepted in the current game; it raises the bonus threshold and
     * selects a duck run after every fifth round.
     */
    private int runde = 0;
    /**
     * Best score, read from and written to the SharedPreferences file Auto under the key REKORD.
     */
    private int rekord;
    /**
     * Points banked from earlier rounds of this game; berechne() adds the current position on top.
     */
    private int punkte = 0;

    /**
     * The seventh tap overwrites the record and restarts the count.
     */
    private int rekordTaps = 0;	//für versteckten Rekord-Cheat
    /**
     * Points needed per round to earn a bonus: round n (counting from 0) needs more than
     * (n+1)*9000 in total.
     */
    private static final int BONUSWERT = 9000;
    /**
     * Reference speed in pixels per tick: base acceleration is derived from it, and a crash faster
     * than it is a supercrash.
     */
    private static final int VMAX = 10;

    private Random random=new Random();
    /**
     * Added to VMAX to give the speed at which acceleration stops; redrawn for every new run.
     */
    private int randomLimit; //int 0-9
    private int frame; //für Animation (Zähler 0-9)
    private ImageView auto;
    /**
     * Pixels moved per 25 ms tick, positive to the right; zurHuette() sets it to -5.
     */
    private float speed;
    private float acceleration; //Grundbeschleunigung, 0 ab Höchstgeschwindigkeit
    /**
     * At 0.15 per tick, a car cruising at 13 px/tick needs about 87 ticks, roughly 2.2 s, to stop.
     */
    private float brakeAcceleration;
    private float deltaX;
    private int max; //Breite des Screens, ab da crash!
    /**
     * Stays null until the first Start press, which is why onDestroy() checks it.
     */
    private MediaPlayer player;
    private TextView kontrolle;
    /**
     * Drives blinken(): 0 fades in, 1 fades out, and any negative value stops the loop and hides
     * the record label.
     */
    private int blinkPhase=0;
    /**
     * modus drives every loop: 0 ready, 1 accelerating, 2 braking, -1 stopped or bonus accepted,
     * -2 game over, -3 crash, -4 supercrash. vor() repeats only while 1, bremsen() only while 2
     * and zurHuette() while below 0. Start works only at 0 and zurück only below 0, once per return.
     */
    private int modus = 0;
    private boolean hilfeAn = false;
    /**
     * Set when Zurück starts a return, so repeated presses during the drive back cannot start a
     * second zurHuette() loop; cleared on arrival.
     */
    private boolean zurueckFahrt = false;
    private boolean antwort;
    /**
     * True while the bonus dialog is open; anfrage() polls it and both dialog buttons clear it.
     */
    private boolean warten;
    private AlertDialog.Builder dialog;
    /**
     * Selects the duck images and sounds instead of the car ones.
     */
    private boolean entenrunde = false;
    /**
     * Counts crashes and game ends together; after five, the end message drops the Zurück hint and
     * shows only briefly.
     */
    private int crashCount = 0;

    /**
     * Created on the thread that constructs the activity, so every posted step runs on the UI
     * thread, one at a time, and may touch views directly.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // getWidth() and getHeight() report 0 before the first layout pass, so setup is deferred
        // 500 ms rather than run here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spielStarten();
            }
        }, 500);
    }

    /**
     * Wires the click listeners, halves the car image, computes the crash limit and loads the
     * record; it reads view sizes and positions, so it depends on layout having happened.
     */
    private void spielStarten() {
        Button sButton=findViewById(R.id.start);
        sButton.setOnClickListener(this);

        Button bButton=findViewById(R.id.bremsen);
        bButton.setOnClickListener(this);

        Button zButton=findViewById(R.id.zurueck);
        zButton.setOnClickListener(this);

        Button hButton=findViewById(R.id.hilfe);
        hButton.setOnClickListener(this);

        TextView rekordAnzeige;
        rekordAnzeige = findViewById(R.id.rekordAnzeige);
        rekordAnzeige.setOnClickListener(this); //invisible Rekord-Button ;)

        auto = findViewById(R.id.auto);
        int ab = auto.getWidth();
        int ah = auto.getHeight();

        //Größe wird verkleinert
        ab=Math.round(ab/2);
        // Example: a 200 x 150 px car becomes 100 x 75.
        ah=Math.round(ah/2);

        //Positionierung
        int links = auto.getLeft();
        // The top edge moves down by the halved height, e.g. 75 px.
        int oben = auto.getTop() + ah;

        FrameLayout.LayoutParams mp= new FrameLayout.LayoutParams(ab,ah);
        mp.setMargins(links, oben, 0, 0);
        auto.setLayoutParams(mp);
        auto.setVisibility(View.VISIBLE);

        FrameLayout hintergrund=findViewById(R.id.hintergrund);
        int hintergrundW = hintergrund.getWidth();

        //Anpassungen: - Breite des Autos, da es an der Position links-oben gesetzt wird
        //+10, damit crash auch wirklich passiert...
        max=hintergrundW-ab+10;

        // 10/50 gives 0.2 px per tick per tick, the same value neuesSpiel(), zurHuette() and
        // spielende() restore.
        acceleration=((float) VMAX)/50; //Beschl. = vmax/50
        brakeAcceleration=-0.15f;

        //Rekord holen
        SharedPreferences prefs=getSharedPreferences("Auto",MODE_PRIVATE);
        // Defaults to 0 on first launch, when no record is stored.
        rekord=prefs.getInt("REKORD",0);
        rekordAnzeige.setText(Integer.toString(rekord));

        randomLimit = random.nextInt(10); //erhöht die Spannung

        if(entenrunde) auto.setImageResource(R.drawable.ente1);

    } //Ende Start

    /**
     * Resets a game after a crash: banked points and bonus rounds drop to 0 and a fresh speed cap
     * is drawn; modus is left to the caller.
     */
    private void neuesSpiel() {
        punkte=0;
        runde=0;
        acceleration=0.2f;
        randomLimit = random.nextInt(10);
    }

    /**
     * Ends a run at the right border: stops the current sound, pins the car at max and zeroes the
     * game, leaving modus at -3, or -4 above VMAX so zurHuette() shows the wrecked sprite on the
     * way back.
     */
    private void crash() {
        player.release();
        modus=-3;
        String s="Crash - verloren!";

        //Auto zeigt crash..._1, nach der Huette-Rundfahrt _2
        if(entenrunde) {
            auto.setImageResource(R.drawable.ente2);
        } else {
            auto.setImageResource(R.drawable.auto1);
        }

        // Example: with randomLimit 3 the car cruises at about 13 px/tick, so reaching the border
        // without braking is a supercrash; a braked car still above 10 px/tick is one too.
        if(speed>VMAX) //Supercrash!
        {
            modus = -4; //modus auf Neu-Start nach Huette-Rundfahrt...
            if(entenrunde) {
                player=MediaPlayer.create(this, R.raw.qrash);
            } else {
                player=MediaPlayer.create(this, R.raw.crash); //from res-folder
            }

            player.start();
            if(entenrunde) {
                auto.setImageResource(R.drawable.crashente1);
            } else {
                auto.setImageResource(R.drawable.crash1);
            }
            s="Supercrashhh !!!";
        }
        setzen(max);

        anzeigen(s);

        // The counter is shared with rundenEnde(), so the sixth end of either kind switches to the
        // short message.
        crashCount++;
        s = "Spielende !!!\nGleich nochmal versuchen !\nKlicke auf 'zur\u00fcck'!"; //erscheint nur bei den ersten fünf Crashes
        if (crashCount > 5) {
            s = "Spielende !!!\nGleich nochmal versuchen !";
            Toast.makeText(this, s,
                    Toast.LENGTH_SHORT).show();
        } else Toast.makeText(this, s,
                Toast.LENGTH_LONG).show();

        neuesSpiel();

    }

    /**
     * Writes s to the left status field, used both for the running score and for crash messages.
     */
    private void anzeigen(String s) {

        TextView linksAnzeige;
        linksAnzeige = findViewById(R.id.linksAnzeige);
        linksAnzeige.setText(s);

    }

    /**
     * Moves the car by rebuilding its layout params with a new left margin, keeping its current
     * size and top.
     */
    private void setzen(int links) {
        FrameLayout.LayoutParams mp= new FrameLayout.LayoutParams(auto.getWidth(),auto.getHeight());
        mp.setMargins(links, auto.getTop(), 0, 0);
        auto.setLayoutParams(mp);
    }

    /**
     * Advances by speed rounded to whole pixels, so speeds under 0.5 do not move the car: the
     * first two ticks from rest (0.2, 0.4) leave it in place.
     */
    private void bewegen(){

        int links = auto.getLeft();

        links=Math.round (links+ speed);
        setzen(links);
    }

    /**
     * Scales the left edge to 0..10000 against max with integer division and adds banked points,
     * e.g. left 495 of max 990 gives 5000.
     */
    private int berechne() { //Annahme: Breite Spielfeld=100
        int f=100;
        return Math.round(punkte+(f*100*auto.getLeft()/max));
    }

    /**
     * One accelerating tick: speeds up, moves, redraws score and sprite, checks the border, and
     * reposts every 25 ms while modus stays 1. After Bremsen sets 2, a tick already queued still
     * runs once, then stops reposting.
     */
    private void vor() {
        speed=speed+acceleration;
        // randomLimit is 0..9, so speed stops rising somewhere from 10 to about 19 px per tick.
        // crash() counts anything above VMAX as a supercrash.
        if(speed>=randomLimit+VMAX) acceleration=0; //ab jetzt gleich schnell weiter

        bewegen();

        anzeigen(Integer.toString(berechne())); //Spielstand anzeigen

        if(entenrunde) {
            if(frame==0)   auto.setImageResource(R.drawable.ente1);
            if(frame==4)   auto.setImageResource(R.drawable.ente2);
        } else {
            if(frame==0)   auto.setImageResource(R.drawable.auto1);
            if(frame==4)   auto.setImageResource(R.drawable.auto2);
        }

        // crash() sets modus below 0, so the repost check further down ends this loop.
        if(auto.getLeft()>max) //crash
        {
            crash();
        }

        // frame cycles 0..9 and is shared with zurHuette(): the image flips at 0 and 4, twice
        // every 250 ms.
        frame=frame+1;
        if(frame==10) frame=0;

        if(modus==1) {
                handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vor();
                }
            }, 25);
        }
    }

    /**
     * One braking tick: slows by 0.15, moves and scores, and reposts while modus stays 2. Reaching
     * speed 0 sets modus -1, so the last tick falls through to rundenEnde(), which scores the
     * final position.
     */
    private void bremsen() {    //analog zu vor()!

        speed=speed+brakeAcceleration;

        // The last step can leave speed up to 0.15 below zero, which rounds to no movement in
        // bewegen().
        if(speed<=0) {
            modus = -1;
            if(entenrunde) {
                auto.setImageResource(R.drawable.ente2);
            } else {
                auto.setImageResource(R.drawable.auto1);
            }
        }

        bewegen();

        anzeigen(Integer.toString(berechne())); //Spielstand anzeigen

        if(auto.getLeft()>max) //crash
        {
            crash();
        }

        if(modus==2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bremsen();
                }
            }, 25);
        } else if(modus>-3){ //nicht nach einem Crash
            rundenEnde();
        }
    }

    /**
     * Drives the car left 5 px per tick after a round, shows banked points and animates the normal
     * or wrecked sprite; at the left edge it prepares the next run and sets modus 0, which ends
     * the loop.
     */
    private void zurHuette() {

        // Fixed backward speed; speed stays negative until Start zeroes it.
        speed=-5;

        bewegen();

        //Punkte bleiben stehen. Sonst sammelt der häufigste Crash-Verursacher die meisten Punkte...
        anzeigen(Integer.toString(punkte));

        if(modus>-4) { //wenn kein Supercrash!

            if(entenrunde) {
                if(frame==0)   auto.setImageResource(R.drawable.ente1);
                if(frame==4)   auto.setImageResource(R.drawable.ente2);
            } else {
                if(frame==0)   auto.setImageResource(R.drawable.auto1);
                if(frame==4)   auto.setImageResource(R.drawable.auto2);
            }

        } else { //Super-Crash!
            if(entenrunde) {
                if(frame==0)   auto.setImageResource(R.drawable.crashente1);
                if(frame==4)   auto.setImageResource(R.drawable.crashente2);
            } else {
                if(frame==0)   auto.setImageResource(R.drawable.crash1);
                if(frame==4)   auto.setImageResource(R.drawable.crash2);
            }
        }

        frame=frame+1;
        if(frame==10) frame=0;

        // setzen(0) below snaps the car to the edge, whatever position within the last step it
        // reached.
        if(auto.getLeft()<3) //zurück am linken Rand
        {
            acceleration=0.2f;
            randomLimit = random.nextInt(10);
            player.release();

            // Only a game over clears rounds and points here; a crash has already cleared them,
            // and an accepted bonus keeps them.
            if(modus==-2) { //nach Spielende
                runde=0;
                punkte=0;
                anzeigen("0"); //bei Spielende zurücksetzen...
            } else {
                // After bonus rounds 5, 10, 15 and so on, the next run uses the duck; a crash has
                // reset runde to 0, so it goes back to the car.
                if(runde>0 && runde%5==0) {
                    entenrunde = true;
                } else {
                    entenrunde = false;
                }
            }

            // Setting modus 0 rearms Start and makes the repost check below fail, which ends the
            // loop.
            modus=0;
            zurueckFahrt=false;
            setzen(0);

        }

        if(modus<0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zurHuette();
                }
            }, 25);
        }

    }

    /**
     * Polling is needed because show() returns at once; spielende() runs on the first tick after a
     * dialog button clears warten.
     */
    public void anfrage() { //Schleife, die solange wartet, bis im Dialog eine Antwort gegeben ist
        if(warten) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    anfrage();
                }
            }, 25);
        } else {
            spielende();
        }
    }

    /**
     * Finishes a round once its outcome is known: pauses the brake sound and resets acceleration
     * and the speed cap; only a game over (modus -2) above the record saves punkte as the new
     * record and starts the blinking label.
     */
    public void spielende() {
        acceleration=0.2f;
        player.pause();
        randomLimit = random.nextInt(10);

        if(modus==-2) {
            // Example: a game ending at 9500 against record 9000 saves 9500; an equal score does
            // not.
            if(punkte>rekord) {
                rekord=punkte;

                //Anzeige Rekord-Feld:
                TextView neuerRekord = findViewById(R.id.neuerRekord);
                neuerRekord.setVisibility(View.VISIBLE);
                blinkPhase = 0; //blinkPhase 1/0 für Einblend-Animation
                blinken(); //1. Blinken starten

                //Rekord anzeigen:

                TextView rekordAnzeige;
                rekordAnzeige=findViewById(R.id.rekordAnzeige);
                rekordAnzeige.setText(Integer.toString(punkte));
                //Rekord speichern:

                SharedPreferences pref=getSharedPreferences("Auto",MODE_PRIVATE);
                SharedPreferences.Editor edit=pref.edit();
                edit.putInt("REKORD",punkte);
                edit.commit();
            }
        }
    }

    /**
     * Called once per braked stop: banks the final position into punkte, then either offers a
     * bonus round or ends the game.
     */
    public void rundenEnde() {
            punkte=berechne();

            // The threshold grows per round while punkte keeps accumulating: round 0 needs over
            // 9000 (the car past about 90% of max), round 1 over 18000 in total.
            if(punkte>(runde+1)*BONUSWERT) //wenn genug Punkte für Bonusrunde
            {
                //Spielpause

                warten=true;

            DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                       @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // Accepting counts the round and keeps modus -1, so Zurück returns without
                        // clearing punkte and the next run adds to them.
                        runde = runde + 1;
                        modus = -1;
                        warten=false;
                        dialog.dismiss();
                    }
                  };

                                    DialogInterface.OnClickListener nl = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining makes this a game over, so spielende() may
                                            // record the score and zurHuette() will zero it.
                                            modus = -2;
                                            warten=false;
                                            dialog.dismiss();
                                        }
                                    };


                String t="Bonusrunde?\n\nBei einem Crash verlierst du alle Punkte!";


                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);

                builder.setMessage(t)
                        .setCancelable(false) //nur "ok" oder "nein" beenden anfrage()
                        .setPositiveButton("ok",pl)
                        .setNegativeButton("nein",nl)
                        .show();

                anfrage();


            } else {
                // Not enough for a bonus: game over, decided at once without a dialog.
                modus=-2;

                String s = "Spielende !!!\nGleich nochmal versuchen !\nKlicke auf 'zur\u00fcck'!"; //erscheint nur bei den ersten fünf Spielenden
                crashCount++;
                if (crashCount > 5) {
                    s = "Spielende !!!\nGleich nochmal versuchen !";
                    Toast.makeText(this, s,
                            Toast.LENGTH_SHORT).show();
                } else Toast.makeText(this, s,
                        Toast.LENGTH_LONG).show();


                spielende();
            }
    }

    /**
     * Routes clicks by view id; each button acts only when modus is in the state it expects, so a
     * press cannot start a loop out of turn.
     */
    @Override
    public void onClick(View view)
    {

        if (view.getId() == (R.id.rekordAnzeige)) {
            //cheat!
            rekordTaps++;
            // The seventh tap sets the record to ten times the car's current left position and
            // saves it, e.g. 0 with the car at the left edge.
            if(rekordTaps==7) {
                int links = auto.getLeft();
                rekord = Math.round(links*10);
                TextView rekordAnzeige = findViewById(R.id.rekordAnzeige);
                rekordAnzeige.setText(Integer.toString(rekord));

                SharedPreferences pref = getSharedPreferences("Auto", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt("REKORD", rekord);
                edit.commit();

                rekordTaps=0;
            }
        }

        // True for every view except Hilfe; record taps land here too but match none of the
        // buttons below.
        if (!(view.getId() == R.id.hilfe) || view.getId() == R.id.rekordAnzeige) {

            if (view.getId() == R.id.start) {

                // modus is 0 at launch and again once the car has returned.
                if (modus == 0) {

                    modus = 1;
                    // speed is zeroed here rather than in zurHuette(), which leaves it at -5.
                    speed = 0;
                    if(entenrunde) {
                        player=MediaPlayer.create(this, R.raw.quakquak); //from res-folder
                    } else {
                        player=MediaPlayer.create(this, R.raw.motor); //from res-folder
                    }
                    player.start();

                    // The first tick runs 200 ms after the sound starts.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vor();
                        }
                    }, 200);
                }
            }

            if (view.getId() == R.id.bremsen) {
                // Only while accelerating: modus 2 makes vor() stop reposting and lets bremsen()
                // take over.
                if(modus==1) {
                    modus = 2;
                    // The motor sound is released before player is replaced by the brake sound.
                    player.release();
                    if(entenrunde) {
                        player=MediaPlayer.create(this, R.raw.entebremst); //from res-folder
                        auto.setImageResource(R.drawable.ente1);
                    } else {
                        auto.setImageResource(R.drawable.auto2);
                        player = MediaPlayer.create(this, R.raw.bremsen); //from res-folder
                    }

                    player.start();
                    // Runs the first braking tick at once; it reposts itself from then on.
                    bremsen();
                }
            }

            if (view.getId() == R.id.zurueck) {

                // Allowed after any stop, crash or game over, but only once per return.
                if (modus < 0 && !zurueckFahrt) {
                    zurueckFahrt=true;
                    player.release();
                    blinkPhase=-10; //Rekord-Feld ausblenden
                    if(entenrunde) {
                        player=MediaPlayer.create(this, R.raw.quakquak); //from res-folder
                    } else {
                        player=MediaPlayer.create(this, R.raw.zurueck); //from res-folder
                    }
                    player.start();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            zurHuette();
                        }
                    }, 200);
                }
            }
        } else {

            // Hilfe toggles the help text, with hilfeAn tracking its visibility.
            TextView hilfeText;
            hilfeText = findViewById(R.id.hilfeText);

            //hilfeAn = true für 'Hilfe ein!'
            if (!hilfeAn) {
                hilfeText.setVisibility(View.VISIBLE);
                hilfeAn = true;
            } else {
                hilfeText.setVisibility(View.INVISIBLE);
                hilfeAn = false;
            }

        }

    } //Ende: onClick

    @Override
    protected void onDestroy() {
        // Ends the game loops and the record blink, which would otherwise outlive the activity.
        handler.removeCallbacksAndMessages(null);
        // player is null until the first Start.
        if(player!=null) player.release();
        super.onDestroy();
    }

    //Animation zum Einblenden:
    public void einblenden(View view) {
        // Lasts 500 ms, the same period at which blinken() reposts, so the fades run back to back.
        AlphaAnimation a = new AlphaAnimation(0f, 1.0f);
        a.setDuration(500);
        view.startAnimation(a);
    }

    //Animation zum Ausblenden:
    public void ausblenden(View view) {
        AlphaAnimation a = new AlphaAnimation(1.0f, 0f);
        a.setDuration(500);
        view.startAnimation(a);
    }

    //Animation zum mehrmaligen Blinken
    public void blinken() {

        // Alternates fade-in and fade-out every 500 ms for as long as blinkPhase stays 0 or 1;
        // Zurück sets it to -10, which the next call steps to -9 and treats as the signal to hide
        // the label and stop.
        final TextView blinkView = findViewById(R.id.neuerRekord);
        blinkView.setVisibility(View.VISIBLE);

        if (blinkPhase == 0) {
            einblenden(blinkView);
        }
        if (blinkPhase == 1) {

            ausblenden(blinkView);
        }
        // 0 becomes 1 and 1 wraps to 0, while a negative value stays negative.
        blinkPhase++;
        if (blinkPhase > 1) {
            blinkPhase=0;
        }

        if (blinkPhase>=0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    blinken();
                }
            }, 500);
        } else {
            blinkView.setVisibility(View.INVISIBLE);
        }
    }
}
