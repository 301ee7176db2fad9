/*
 * Runs the game's single activity: a logo screen first, then a main menu built on a CrBtView
 * surface that an ObjectGameThread draws into. Other screens (level picker, game over, high
 * scores, about) replace the whole layout with setContentView, so views found earlier stop being
 * shown. The game thread reports back through mHandler messages keyed by bundle strings, and the
 * menu buttons move it between STATE_PLAY, STATE_RUNNING, STATE_PAUSE and STATE_LOSE. handlerTimer
 * runs the delayed menu, new-game, volume and banner-refresh tasks on the main thread. Background
 * threads call AGLib.netSender and post their results back before touching any view.
 */
package com.valdalia.game.crazybitlees;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The activity is also the click listener that buttonNewGame is given, so onClick below handles
 * New Game presses.
 */
public class CrazyBeetles extends Activity implements OnClickListener {
  private ImageButton buttonNewGame;
  private ImageButton buttonHighScore;
  private ImageButton buttonResume;
  private ImageButton buttonStopGame;
  private ImageButton buttonAbout;
  private ImageButton buttonBuyApp;
  private ImageButton buttonExit;
  private CrBtView mGameView;
  public ObjectGameThread mGameThread;
  public PathCB mainPath = new PathCB();
  private Handler handlerTimer = null;
  public String gCode = "";
  private ImageView adView = null;
  /**
   * One entry per level block of the raw level file, indexed by block position, with room for 100
   * blocks.
   */
  public int[] gLevelImage = new int[100];
  private String[] gLevelName = new String[100];
  private String[] gLevelNameRu = new String[100];
  private String gTextScore = "";
  /**
   * Counts "image" lines in the level file; the level picker builds this many entries.
   */
  public int gLevelCount = 0;
  public int gSelectLeve = 0;
  /**
   * Loop counter shared with showSelectLevel; each tap listener copies it into its own final field
   * because this value keeps changing as the loop runs.
   */
  public int gILevel = 0;
  /**
   * 2 when the lang string resource is "ru", otherwise 1; picks which name array the level picker
   * shows.
   */
  public int gLang = 1;
  /**
   * Becomes true once the logo delay is scheduled and is saved across recreation, so a recreated
   * activity skips the 5 s logo.
   */
  private boolean gShowLogo = false;
  /**
   * Set in onPause and on recreation, cleared in onResume.
   */
  private boolean gMusicHold = false;
  /**
   * Keeps showAdmob from scheduling a second banner-refresh task while one is pending.
   */
  private boolean handlerStart = false;
  /**
   * Opened when the banner is tapped; the background fetch replaces it only together with a
   * decodable banner image.
   */
  private String reklamaUrl = "market://details?id=com.example.car_sms_alarm";
  private Bitmap bmpReklama = null;
  /**
   * The activity itself, for anonymous classes that need an Activity rather than the application
   * context (dialog builder, AGLib.buy, startActivity).
   */
  CrazyBeetles main;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    main = this;
    // A non-null bundle means the activity is being recreated, so the saved logo flag is restored.
    if (savedInstanceState != null) {
      gShowLogo = savedInstanceState.getBoolean("gShowLogo");
      gMusicHold = true;
    }
    // Both window requests come before any setContentView, because requestWindowFeature fails once
    // content has been set.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // irnd falls in 770000000..780000000 and irnd_two in 1000000..2000000; their digits are
    // joined, e.g. "772345678" + "1500000", and sent to record store slot 0. gCode keeps whatever
    // the store returns and later leads the score payload.
    long irnd = Math.round(Math.random() * 10000000) + 770000000;
    long irnd_two = Math.round(Math.random() * 1000000) + 1000000;
    gCode = AGLib.reWriteRecordStore(0, "" + irnd + irnd_two, 1);
    bmpReklama = BitmapFactory.decodeResource(getResources(), R.drawable.banner_320x50);
    if (getString(R.string.lang).equals("ru"))
      gLang = 2;
    else
      gLang = 1;
    // Runs before any menu exists, so the level arrays are filled before the picker can be opened.
    levelInit();
    if (handlerTimer == null) {
      // On a first start the about layout serves as the logo for 5 s before mUpdateTimeTask builds
      // the menu; on recreation the menu follows after 100 ms.
      if (!gShowLogo) {
        setContentView(R.layout.about);
      }
      handlerTimer = new Handler();
      handlerTimer.removeCallbacks(mUpdateTimeTask);
      if (!gShowLogo) {
        handlerTimer.postDelayed(mUpdateTimeTask, 5000);
        gShowLogo = true;
      } else {
        handlerTimer.postDelayed(mUpdateTimeTask, 100);
      }
    }
    // Fetches the banner link and image in the background
    new Thread() {
      public void run() {
        byte[] buffer = null;
        String link = null;

        try {
          // On IOException the buffer stays null, so link stays null and the image step later
          // rejects it.
          buffer = AGLib.netSender("http://studio.example/reklama/r.php?type=name", buffer, 0, "slkdgoaHUOHOHNy8e");
        } catch (IOException e) {
        }
        if (buffer != null) {
          try {
            link = new String(buffer, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
        }

        buffer = null;
        try {
          buffer = AGLib.netSender("http://studio.example/reklama/r.php", buffer, 0, "slkdgoaHUOHOHNy8e");
        } catch (IOException e) {
        }
        if (buffer != null) {
          final Bitmap banner = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
          // The bundled banner and default link are kept unless the bytes decode to a bitmap and
          // the link passes isBannerLink.
          if (banner != null && isBannerLink(link)) {
            bmpReklama = banner;
            reklamaUrl = link;
          }
        }
      }
    }.start();

  }

  /**
   * Each volume key restarts a 500 ms delay, so a burst of presses re-reads the volume only once,
   * after the last press. Returning false leaves the key to the system, which still changes the
   * volume.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean rtn = false;

    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      handlerTimer.removeCallbacks(mUpdateVolumeTask);
      handlerTimer.postDelayed(mUpdateVolumeTask, 500);
    }
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      handlerTimer.removeCallbacks(mUpdateVolumeTask);
      handlerTimer.postDelayed(mUpdateVolumeTask, 500);
    }
    if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
      handlerTimer.removeCallbacks(mUpdateVolumeTask);
      handlerTimer.postDelayed(mUpdateVolumeTask, 500);
    }

    return rtn;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean rtn = false;

    // Only the first Back event is consumed; auto-repeats from holding the key are ignored.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
      onBackPressed();
      rtn = true;
    }
    return rtn;
  }

  public void onBackPressed() {
    // buttonExit is null until the first main menu is built, so Back does nothing during the logo.
    // isShown is false once another layout replaced the menu or visibleMenu(2) hid it; Back then
    // pauses a running game and returns to the menu.
    if (buttonExit != null) {
      if (buttonExit.isShown()) {
        exit();
      } else {
        if (mGameThread.getGameState() == ObjectGameThread.STATE_RUNNING) {
          mGameThread.pause();
        }
        showMainMenu();
      }
    }
  }

  public void onResume() {
    super.onResume();
    gMusicHold = false;
    if (mGameThread != null) {
      // A paused game is shown through the main menu, whose paused variant offers Resume and Stop.
      if (mGameThread.getGameState() == ObjectGameThread.STATE_PAUSE) {
        showMainMenu();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    gMusicHold = true;
    if (mGameThread != null) {
      // Pausing the thread here is what makes onResume show the paused menu.
      mGameThread.pause();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only the banner-refresh task is removed here; exit removes the others.
    handlerTimer.removeCallbacks(mUpdateReklama);
  }

  protected void exit() {
    // Pending menu and new-game tasks are cancelled first so they cannot rebuild views after
    // finish.
    handlerTimer.removeCallbacks(mUpdateTimeTask);
    handlerTimer.removeCallbacks(mUpdateTimeTaskNewGame);
    if (mGameThread != null) {
      mGameThread.setRunning(false);
    }
    finish();
  }

  public void showAbout() {
    setContentView(R.layout.about);

    // The extra button opens an external page through ACTION_VIEW.
    ImageButton buttonWebSite = new ImageButton(getApplicationContext(), null, getString(R.string.about));
    LinearLayout layoutmain = (LinearLayout) findViewById(R.id.aboutLayout);
    layoutmain.addView(buttonWebSite);
    buttonWebSite.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://design.studio.example/cb/about.html?sale=trial_market"));
        startActivity(myIntent);
      }
    });
  }

  public void showHighScore() {
    setContentView(R.layout.top);
    TextView textYourScore = (TextView) findViewById(R.id.textYourScore);
    // The stored best score shows at once; the image request below carries the same value.
    textYourScore.setText(AGLib.reWriteRecordStore(1, "0", 1));
    // Created on the main looper so the fetch thread can post view updates.
    handler = new Handler(getMainLooper());
    new Thread() {
      public void run() {
        try {
          gBuffer = AGLib.netSender("http://design.studio.example/cb/topimage.php?value=" + AGLib.reWriteRecordStore(1, "0", 1) + "&sale=trial_market", null, 0, AGLib.retBoundary());
          // An empty or null reply shows the not-loaded toast. An exception ends the thread
          // silently, leaving the progress bar spinning.
          if (gBuffer != null && gBuffer.length > 0) {
            if (handler != null) {
              handler.post(new Runnable() {
                public void run() {
                  ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                  if (progressBar != null) {
                    progressBar.setVisibility(ProgressBar.GONE);
                  }
                  // If the bytes are not an image, top is null and setImageBitmap(null) leaves the
                  // view empty.
                  Bitmap top = BitmapFactory.decodeByteArray(gBuffer, 0, gBuffer.length);
                  ImageView imageTop = (ImageView) findViewById(R.id.imageTop);
                  try {
                    if (imageTop != null) {
                      imageTop.setImageBitmap(top);
                      imageTop.setVisibility(View.VISIBLE);
                    }
                  } catch (Exception e) {
                  }
                }
              });
            }
          } else {
            handler.post(new Runnable() {
              public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.hc_not_load), Toast.LENGTH_LONG).show();
              }
            });
          }
        } catch (Exception e) {
        }
      }
    }.start();
  }

  public void showGameOver(int score) {
    setContentView(R.layout.game_over);
    EditText editName = (EditText) findViewById(R.id.editName);
    editName.setText(AGLib.reWriteRecordStore(2, "name", 1));
    // Setting STATE_PLAY here means the next New Game opens the level picker.
    mGameThread.setGameState(ObjectGameThread.STATE_PLAY);
    TextView highScore = (TextView) findViewById(R.id.highScore);
    highScore.setText("" + score);
    try {
      // Slot 1 is rewritten only for a higher score: with a stored 120, a score of 150 writes
      // "150" and a score of 90 changes nothing. A stored value that is not a number throws, and
      // nothing is written.
      int best = Integer.valueOf(AGLib.reWriteRecordStore(1, "0", 1));
      if (score > best) {
        AGLib.reWriteRecordStore(1, "" + score, 0);
      }
    } catch (Exception e) {
    }
    ImageButton buttonAddHighScore = new ImageButton(getApplicationContext(), null, getString(R.string.add_score));
    LinearLayout layoutmain = (LinearLayout) findViewById(R.id.addScoreLayout);
    layoutmain.addView(buttonAddHighScore);
    buttonAddHighScore.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        // The Add button hides itself, so each game-over screen gets at most one Send button.
        v.setVisibility(View.GONE);
        EditText editName = (EditText) findViewById(R.id.editName);
        ImageButton buttonSendHighScore = new ImageButton(getApplicationContext(), null, getString(R.string.send));
        LinearLayout layoutmain = (LinearLayout) findViewById(R.id.addScoreLayout);
        // Inserted at index 3 of addScoreLayout, so the layout must already hold at least three
        // children.
        layoutmain.addView(buttonSendHighScore, 3);

        buttonSendHighScore.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            EditText editName = (EditText) findViewById(R.id.editName);
            // The name must be at least 3 characters and not the literal "name".
            if (editName.getText().length() >= 3 && editName.getText().toString().equals("name") == false) {
              String boundary = AGLib.retBoundary();
              TextView highScore = (TextView) findViewById(R.id.highScore);
              // Saved to slot 2 before sending, so the next game-over screen pre-fills it.
              AGLib.reWriteRecordStore(2, editName.getText().toString(), 0);
              // Four fields joined by "|": gCode, name, the displayed score and the selected
              // level, e.g. gCode + "|Bob|150|2".
              String payload = "" + gCode + "|" + editName.getText() + "|" + highScore.getText() + "|" + mGameThread.gSelectLeve;
              // Code derived from the payload length, sent along with the score
              int code = (int) ((Math.pow(payload.length(), 3) / 2 + 489) * 34);
              // One multipart form-data part, closed by the boundary that is also passed to
              // netSender.
              String sendStr = "Content-Disposition: form-data; name=\"highScore\"\r\n\r\n" + payload + "\r\n--" + boundary;
              // Sends in the background and shows the answer on the main thread; Send waits for it
              v.setEnabled(false);
              new Thread() {
                public void run() {
                  byte[] buffer = null;

                  try {
                    buffer = AGLib.netSender("http://design.studio.example/cb/top.php?type=add&sale=trial_market", sendStr.getBytes("UTF-8"), code, boundary);
                  } catch (Exception e) {
                  }
                  final byte[] answer = buffer;
                  handlerTimer.post(new Runnable() {
                    public void run() {
                      // Success only when the first reply byte is the character '1'; null, empty
                      // or any other reply counts as failure.
                      if (answer != null && answer.length > 0 && (answer[0] - '0') == 1) {
                        Toast.makeText(getApplicationContext(), getString(R.string.hc_send), Toast.LENGTH_LONG).show();
                        showMainMenu();
                      } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.hc_abort), Toast.LENGTH_LONG).show();
                        v.setEnabled(true);
                      }
                    }
                  });
                }
              }.start();
            } else {
              Toast.makeText(getApplicationContext(), getString(R.string.hc_noname), Toast.LENGTH_LONG).show();
            }
          }
        });
        buttonSendHighScore.setVisibility(View.VISIBLE);
        editName.setVisibility(View.VISIBLE);
      }
    });

    // Labelled with the resume string, but it only returns to the main menu.
    ImageButton mButtonGameOver = new ImageButton(getApplicationContext(), null, getString(R.string.resume));
    LinearLayout layoutGameOver = (LinearLayout) findViewById(R.id.addScoreLayout);
    layoutGameOver.addView(mButtonGameOver);
    mButtonGameOver.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        showMainMenu();
      }
    });
  }

  /**
   * Filled by the high-score fetch thread and read by the runnable it posts to the main thread.
   */
  public byte[] gBuffer;
  public Handler handler;

  public void showSelectLevel() {
    setContentView(R.layout.select_level);
    // Without a game thread the picker layout shows no levels.
    if (mGameThread != null) {
      LinearLayout linearLevelSelect = (LinearLayout) findViewById(R.id.linearLevelSelect);
      for (gILevel = 0; gILevel < gLevelCount; gILevel++) {
        LinearLayout ll = new LinearLayout(getApplicationContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ImageView iv = new ImageView(getApplicationContext());
        iv.setImageResource(gLevelImage[gILevel]);
        TextView tv = new TextView(getApplicationContext());
        if (gLang == 1)
          tv.setText(gLevelName[gILevel]);
        if (gLang == 2)
          tv.setText(gLevelNameRu[gILevel]);
        tv.setVisibility(View.VISIBLE);
        tv.setTextSize(20);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER);

        iv.setOnClickListener(new OnClickListener() {
          // Captures the index for this column, since gILevel has moved on when the tap arrives.
          final int level = gILevel;

          public void onClick(View v) {
            if (AGLib.statusDemo && level > 100) {
              Toast.makeText(getApplicationContext(), getString(R.string.error_free), Toast.LENGTH_LONG).show();
            } else {
              // The menu is rebuilt first so the thread gets a fresh surface; the level is then
              // set, the buttons hidden and play started.
              showMainMenu();
              mGameThread.setInitialGameState(level);
              visibleMenu(2);
              stopMusic();
              mGameThread.setGameState(ObjectGameThread.STATE_RUNNING);
            }
          }
        });

        ll.addView(tv);
        ll.addView(iv);
        linearLevelSelect.addView(ll);

        // One runnable per level, each run 100 ms later so the scroll view has a width. All of
        // them scroll to the same spot: with width 500 and gSelectLeve 3, x = 3 × 400 = 1200.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            HorizontalScrollView hs = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
            hs.scrollTo(mGameThread.gSelectLeve * (int) (0.8 * hs.getWidth()), 0);
          }
        }, 100);
      }
    }
  }

  /**
   * The raw file is split on "***" into level blocks, each block into lines, each line on commas.
   * "name_level,en,ru" sets the two names, and "image,resname" resolves a drawable id by name and
   * counts a level.
   */
  private void levelInit() {
    byte[] bb = null;
    InputStream is = getResources().openRawResource(R.raw.level);
    bb = AGLib.readFile(is);
    String buf = "";
    if (bb != null) {
      try {
        // Files of 100 bytes or fewer are treated as empty and yield no levels.
        if (bb.length > 100) buf = new String(bb, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
    }
    if (buf.length() > 0) {
      final String[] levels = AGLib.explode("***", buf);
      for (int j = 0; j < levels.length; j++) {
        final String[] lines = AGLib.explode("\n", levels[j]);
        for (int i = 0; i < lines.length; i++) {
          final String[] fields = AGLib.explode(",", lines[i]);
          if (fields[0].equals("name_level")) {
            gLevelName[j] = fields[1];
            gLevelNameRu[j] = fields[2];
          }
          if (fields[0].equals("image")) {
            // getIdentifier returns 0 when no drawable of that name exists.
            int id = getResources().getIdentifier(fields[1], "drawable", getPackageName());
            gLevelImage[j] = id;
            gLevelCount++;
          }
        }
      }
    }
  }

  public void showMainMenu() {
    // Every call inflates a fresh layout, so the buttons below are created again each time.
    setContentView(R.layout.main);
    mGameView = (CrBtView) findViewById(R.id.ObjectGameView);
    TextView textScore = (TextView) findViewById(R.id.textScore);
    textScore.setText("");
    SurfaceHolder holder = mGameView.getHolder();
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // Displays wider than 520 px (or 100 px or narrower) get a fixed 520-wide surface. For
    // example, 1080×1920 gives kw ≈ 0.4815 and a 520×924 surface, and the touch handlers use kw to
    // map touches. A 480-wide display keeps its size with kw = 1.
    float kw = 520f / display.getWidth();
    if (display.getWidth() > 520 || display.getWidth() <= 100 ) {
      holder.setFixedSize(520, Math.round(display.getHeight() * kw));
    } else kw = 1;
    // Created once and reused by every menu rebuild, so the thread always reports to the same
    // handler. The score view is looked up per message because the layout changes.
    if (mHandler == null) {
      mHandler = new Handler() {
        public void handleMessage(Message m) {
          // Each key is tested separately, so one message may trigger several actions.
          if (m.getData().getString("STATE_LOSE") != null) {
            showGameOver(mGameThread.gScore);
          }
          if (m.getData().getString("SCORE") != null) {
            gTextScore = m.getData().getString("SCORE");
            TextView textScore = (TextView) findViewById(R.id.textScore);
            textScore.setText(gTextScore);
          }
          if (m.getData().getString("SHOW_REKLAMA") != null) {
            // The banner appears only when AGLib.statusDemo is set and AGLib.statusSamsung is not.
            if (AGLib.statusDemo && AGLib.statusSamsung == false)
              showAdmob(true);
          }
          if (m.getData().getString("NO_REKLAMA") != null) {
            showAdmob(false);
          }
          // The game is paused and the menu rebuilt before the purchase dialog opens, so play does
          // not continue behind it.
          if (m.getData().getString("ALERT") != null) {
            mGameThread.pause();
            showMainMenu();
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(main);
            alt_bld.setMessage(getString(R.string.alert_buy_text)).setPositiveButton(getString(R.string.alert_buy_button), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                AGLib.buy(main);
              }
            });
            AlertDialog alert = alt_bld.create();
            alert.setTitle(getString(R.string.app_name));
            alert.setIcon(R.drawable.icon);
            alert.show();
          }
        }
      };
    }
    if (mGameThread != null) {
      // The existing thread is rebound to the new surface holder and handler, keeping its game
      // state across menu rebuilds.
      mGameThread.setContext(holder, this, mHandler);
      mGameThread.density = 1f;
      mGameView.thread = mGameThread;
      holder.addCallback(mGameView);
    } else {
      // A new thread is built only at runtime, never in the layout editor; 100 ms later
      // mUpdateTimeTaskNewGame puts it into STATE_PLAY.
      if (!mGameView.isInEditMode()) {
        mGameThread = new ObjectGameThread(holder, this, mHandler);
        mGameThread.density = getResources().getDisplayMetrics().density;
        mGameView.thread = mGameThread;
        holder.addCallback(mGameView);
        handlerTimer.removeCallbacks(mUpdateTimeTaskNewGame);
        handlerTimer.postDelayed(mUpdateTimeTaskNewGame, 100);
      }
    }

    volumeInit();
    // Besides showing the banner, this starts the 30 s refresh cycle the first time.
    showAdmob(true);

    LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
    buttonNewGame = new ImageButton(getApplicationContext(), null, getString(R.string.new_game));
    menuLayout.addView(buttonNewGame);
    buttonNewGame.setOnCrazyClickListener(this);

    buttonResume = new ImageButton(getApplicationContext(), null, getString(R.string.resume));
    menuLayout.addView(buttonResume);
    buttonResume.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (mGameThread.getGameState() == ObjectGameThread.STATE_PAUSE) {
          visibleMenu(2);
          stopMusic();
          mGameThread.setGameState(ObjectGameThread.STATE_RUNNING);
          TextView textScore = (TextView) findViewById(R.id.textScore);
          textScore.setText(gTextScore);
        }
      }
    });
    // Resume and Stop start hidden; the paused check below brings them back.
    buttonResume.setVisibility(View.GONE);

    buttonStopGame = new ImageButton(getApplicationContext(), null, getString(R.string.stop_game));
    menuLayout.addView(buttonStopGame);
    buttonStopGame.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (mGameThread.getGameState() == ObjectGameThread.STATE_PAUSE) {
          // Clearing mInitialized and returning to STATE_PLAY abandons the paused game, so the
          // next New Game opens the picker.
          mGameThread.mInitialized = false;
          mGameThread.setGameState(ObjectGameThread.STATE_PLAY);
          showMainMenu();
        }
      }
    });
    buttonStopGame.setVisibility(View.GONE);

    buttonHighScore = new ImageButton(getApplicationContext(), null, getString(R.string.high_scores));
    menuLayout.addView(buttonHighScore);
    buttonHighScore.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        showHighScore();
      }
    });

    buttonBuyApp = new ImageButton(getApplicationContext(), null, getString(R.string.buy_app));
    menuLayout.addView(buttonBuyApp);
    buttonBuyApp.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        AGLib.buy(main);
      }
    });
    if (AGLib.statusDemo) {
      buttonBuyApp.setVisibility(View.VISIBLE);
    } else {
      buttonBuyApp.setVisibility(View.GONE);
    }

    buttonAbout = new ImageButton(getApplicationContext(), null, getString(R.string.about));
    menuLayout.addView(buttonAbout);
    buttonAbout.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        showAbout();
      }
    });

    buttonExit = new ImageButton(getApplicationContext(), null, getString(R.string.exit));
    menuLayout.addView(buttonExit);
    buttonExit.setOnCrazyClickListener(new OnClickListener() {
      public void onClick(View v) {
        exit();
      }
    });

    // In a paused game the menu offers Resume and Stop in place of New Game, High Scores and
    // About; Buy and Exit keep their visibility.
    if (mGameThread.getGameState() == ObjectGameThread.STATE_PAUSE) {
      buttonResume.setVisibility(View.VISIBLE);
      buttonStopGame.setVisibility(View.VISIBLE);
      buttonNewGame.setVisibility(View.GONE);
      buttonHighScore.setVisibility(View.GONE);
      buttonAbout.setVisibility(View.GONE);
    }

    // API levels below 8 get GameTouchOld; both listeners receive kw to scale touches to the
    // surface.
    if (Build.VERSION.SDK_INT < 8) {
      GameTouchOld n = new GameTouchOld(mGameThread, kw);
      mGameView.setOnTouchListener(n);
    } else {
      GameTouch n = new GameTouch(mGameThread, kw);
      mGameView.setOnTouchListener(n);
    }
  }

  public void volumeInit() {
    AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // The ratio lies between 0 and 1, e.g. volume 7 of 15 gives about 0.467.
    float vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float volMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    if (mGameThread != null) {
      mGameThread.gVolume = vol / volMax;
    }
  }

  public void stopMusic() {
  }

  public void onClick(View v) {
    // From a paused game the state is set to STATE_LOSE; the picker opens 500 ms later only if
    // something has moved the state to STATE_PLAY by then.
    if (mGameThread.getGameState() == ObjectGameThread.STATE_PAUSE) {
      mGameThread.setGameState(ObjectGameThread.STATE_LOSE);
      new Handler().postDelayed(new Runnable() {
        public void run() {
          if (mGameThread.getGameState() == ObjectGameThread.STATE_PLAY) {
            showSelectLevel();
          }
        }
      }, 500);
    } else {
      if (mGameThread.getGameState() == ObjectGameThread.STATE_PLAY) {
        showSelectLevel();
      } else if (buttonResume.equals(v)) {
        buttonResume.setVisibility(View.INVISIBLE);
        buttonNewGame.setVisibility(View.VISIBLE);
        mGameThread.setGameState(ObjectGameThread.STATE_PLAY);
      }
    }
  }

  private void visibleMenu(int type) {
    // Type 1 shows the normal menu buttons without Resume and Stop; type 2 hides every button for
    // play.
    if (type == 1) {
      buttonNewGame.setVisibility(View.VISIBLE);
      buttonHighScore.setVisibility(View.VISIBLE);
      buttonBuyApp.setVisibility(View.VISIBLE);
      buttonAbout.setVisibility(View.VISIBLE);
      buttonExit.setVisibility(View.VISIBLE);
    }
    if (type == 2) {
      buttonNewGame.setVisibility(View.GONE);
      buttonHighScore.setVisibility(View.GONE);
      buttonBuyApp.setVisibility(View.GONE);
      buttonResume.setVisibility(View.GONE);
      buttonStopGame.setVisibility(View.GONE);
      buttonAbout.setVisibility(View.GONE);
      buttonExit.setVisibility(View.GONE);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Only the logo flag is saved; the game state is not.
    savedInstanceState.putBoolean("gShowLogo", gShowLogo);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      gShowLogo = savedInstanceState.getBoolean("gShowLogo");
    }
  }

  /**
   * Accepts only market, http or https schemes, in any letter case. A null URL, a link with no
   * scheme (getScheme returns null) or any other scheme is rejected.
   */
  private static boolean isBannerLink(String url) {
    if (url == null) return false;
    String scheme = Uri.parse(url).getScheme();
    return "market".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  private void showAdmob(boolean showReklama) {
    // Under AGLib.statusSamsung neither banner nor refresh cycle is set up.
    if (AGLib.statusSamsung) return;
    // The first call schedules mUpdateReklama in 30 s; that task clears the flag and calls back
    // here, so the banner is rebuilt every 30 s.
    if (handlerStart == false) {
      if (handlerTimer == null) handlerTimer = new Handler();
      handlerTimer.removeCallbacks(mUpdateReklama);
      handlerTimer.postDelayed(mUpdateReklama, 30000);
      handlerStart = true;
    }

    if (showReklama == false) {
      // Layouts without reklamaLayout give null, and the call changes nothing.
      LinearLayout fl = (LinearLayout) main.findViewById(R.id.reklamaLayout);
      if (fl != null) {
        fl.removeAllViews();
        fl.setVisibility(LinearLayout.GONE);
      }
    } else {
      LinearLayout fl = (LinearLayout) main.findViewById(R.id.reklamaLayout);
      if (fl != null) {
        fl.removeAllViews();
        // A fresh ImageView is built from the current bmpReklama each time, which is how a banner
        // fetched in the background appears.
        adView = new ImageView(main);
        adView.setImageBitmap(bmpReklama);
        adView.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(reklamaUrl));
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            main.startActivity(myIntent);
          }
        });
        fl.addView(adView);
        fl.setVisibility(LinearLayout.VISIBLE);
      }
    }
  }

  public Handler mHandler = null;
  /**
   * Ends the logo screen, or the short delay after recreation, by building the main menu.
   */
  private Runnable mUpdateTimeTask = new Runnable() {
    public void run() {
      showMainMenu();
    }
  };
  /**
   * Puts a newly built thread into STATE_PLAY, the idle state from which New Game opens the level
   * picker.
   */
  private Runnable mUpdateTimeTaskNewGame = new Runnable() {
    public void run() {
      mGameThread.setGameState(ObjectGameThread.STATE_PLAY);
    }
  };
  private Runnable mUpdateVolumeTask = new Runnable() {
    public void run() {
      volumeInit();
    }
  };
  /**
   * Returning true marks the error as handled, so MediaPlayer does not go on to call the
   * completion listener; a stop that fails with IllegalStateException is ignored.
   */
  private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
    public boolean onError(MediaPlayer mp, int what, int extra) {
      try {
        if (mp.isPlaying()) mp.stop();
      } catch (IllegalStateException e) {
      }
      return true;
    }
  };
  private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
    public void onPrepared(MediaPlayer mp) {
    }
  };
  /**
   * A stop that fails with IllegalStateException is ignored.
   */
  private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
    public void onCompletion(MediaPlayer mp) {
      try {
        mp.stop();
      } catch (IllegalStateException e) {
      }
    }
  };
  /**
   * Clears handlerStart first so that showAdmob schedules the next refresh.
   */
  private Runnable mUpdateReklama = new Runnable() {
    public void run() {
      handlerStart = false;
      showAdmob(true);
    }
  };
}
