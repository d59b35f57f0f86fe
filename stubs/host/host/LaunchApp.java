/*
 * The host's part, run by AppLauncher (not a test: its name keeps it out of Surefire). It does what a device
 * would and Robolectric does not: builds the launcher activity and every activity the app starts, answers
 * permission requests as a user who allows them, idles the main looper, drives GLSurfaceView renderers, and
 * reads the user's actions from standard input, printing what each screen shows.
 *
 * Commands, one a line:
 *   tap X Y        touch the window at X,Y (pixels)
 *   drag X Y X2 Y2 MS  touch at X,Y, slide to X2,Y2 and hold there MS milliseconds, then let go
 *   click TEXT     click the view, list row or dialog button whose text (or description) is TEXT
 *   back           the Back key
 *   wait MS        let MS milliseconds pass (default 1000)
 *   shot FILE      save a PNG of the current window
 *   show           print the current screen again
 *   server off|on  stop or restart the stand-in server
 *   restart        end every screen and start the app again from its icon (files and settings stay)
 *   push K=V ...   deliver a push message with these fields (title=..., message=..., action=...) to the app
 *   quit           end
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	/** Log tags of Robolectric's own Android framework, not of the app. */
	static final java.util.Set<String> FRAMEWORK_TAGS = java.util.Set.of("SystemFonts", "OverlayConfig", "WindowOnBackDispatcher");

	/** One frame of the simulated clock. */
	static final int FRAME_MS = 16;

	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Map<Object, Boolean> startedSurfaces = new IdentityHashMap<>();
	int logsShown;
	Object answeredRequest;
	String lastScreen = "";
	String lastGame1 = "";
	String lastGame2 = "";

	@Test
	public void run() throws Exception {
		ShadowLog.stream = null;
		// a device's internal storage has room (game 2 checks it before it makes its save file)
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		StandIn.start(); // in the sandbox's class loader, where "server off|on" reach it
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launch);
		printScreen(); // time runs from the first command on, so "server off" can come first
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			if (!command(line)) break;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).pause().stop().destroy();
		}
		StandIn.stop();
	}

	/** Runs one user command; false ends the session. */
	boolean command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
			case "tap": {
				String[] xy = arg.split("\\s+");
				tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			}
			case "drag": {
				String[] p = arg.split("\\s+");
				drag(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]), Integer.parseInt(p[4]));
				break;
			}
			case "click":
				if (!click(arg)) System.out.println("   (nothing shows \"" + arg + "\")");
				break;
			case "back":
				back();
				break;
			case "wait":
				settle(arg.isEmpty() ? 1000 : Integer.parseInt(arg));
				lastScreen = "";
				break;
			case "shot":
				shot(arg.isEmpty() ? "screen.png" : arg);
				return true;
			case "show":
				lastScreen = "";
				break;
			case "push":
				push(arg);
				break;
			case "server":
				if (arg.equals("off")) StandIn.stop(); else StandIn.start();
				System.out.println("   stand-in server " + (arg.equals("off") ? "stopped" : "started"));
				return true;
			case "restart": {
				// the user ends every screen and starts the app again from its icon (files and settings stay)
				for (int i = stack.size() - 1; i >= 0; i--) {
					if (!stack.get(i).get().isDestroyed()) stack.get(i).pause().stop().destroy();
				}
				stack.clear();
				Application app = RuntimeEnvironment.getApplication();
				start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
				break;
			}
			case "quit":
				return false;
			default:
				System.out.println("   commands: tap X Y | click TEXT | back | wait MS | shot FILE | show | server off|on | push K=V ... | restart | quit");
				return true;
		}
		settle(300);
		return true;
	}

	// ---- activities -------------------------------------------------------------------------

	Activity top() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) return a;
		}
		return null;
	}

	void start(Intent intent) {
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) return; // answered in step()
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(name).asSubclass(Activity.class);
		} catch (Exception e) {
			System.out.println("== cannot start " + intent + ": " + e);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			// the task's activities end without finish(), as on a device
			for (ActivityController<? extends Activity> c : stack) {
				if (!c.get().isDestroyed()) c.pause().stop().destroy();
			}
			stack.clear();
		}
		Activity below = top();
		if (below != null) below.onWindowFocusChanged(false);
		System.out.println("== start " + cls.getName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
		c.get().getWindow().getDecorView().dispatchWindowFocusChanged(true);
	}

	/** What a device does between two user actions: started activities and services, permissions, frames. */
	void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			start(next);
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			startService(service);
		}
		// finished activities leave the stack; the one below comes back
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				boolean wasTop = i == stack.size() - 1;
				c.pause().stop().destroy();
				stack.remove(i);
				Activity back = top();
				if (wasTop && back != null) {
					System.out.println("== back to " + back.getClass().getName());
					back.onWindowFocusChanged(true);
				}
			}
		}
		Activity a = top();
		if (a == null) return;
		String game1 = game1(); // game 1's battle and messages as they change, within an action too
		if (!game1.equals(lastGame1)) System.out.print(lastGame1 = game1);
		System.out.print(ending1());
		System.out.print(effects2());
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
		if (req != null && req != answeredRequest) {
			answeredRequest = req;
			System.out.println("== permission request " + String.join(", ", req.requestedPermissions) + ": allowed");
			shadowOf(app).grantPermissions(req.requestedPermissions);
			int[] granted = new int[req.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
		}
		drawFrames(a.getWindow().getDecorView());
	}

	/** Delivers a push message to the app's receiver, as the device's push service does (stubs/java/com/google/android/gcm). */
	void push(String fields) {
		Application app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName());
		Matcher m = Pattern.compile("(\\S+)=(.*?)(?=\\s+\\S+=|$)").matcher(fields);
		while (m.find()) message.putExtra(m.group(1), m.group(2));
		app.sendBroadcast(message);
	}

	void startService(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			System.out.println("== service " + cls.getName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (Exception e) {
			System.out.println("== cannot start service " + intent + ": " + e);
		}
	}

	/** Drives the renderer of each GLSurfaceView, and the callbacks of each plain SurfaceView, once a frame. */
	void drawFrames(View v) {
		if (v instanceof GLSurfaceView) {
			GLSurfaceView.Renderer r = renderer((GLSurfaceView) v);
			if (r != null) {
				if (startedSurfaces.put(v, Boolean.TRUE) == null) {
					r.onSurfaceCreated(null, null);
					r.onSurfaceChanged(null, width(v), height(v));
				}
				r.onDrawFrame(null);
			}
		} else if (v instanceof SurfaceView && startedSurfaces.put(v, Boolean.TRUE) == null) {
			SurfaceView sv = (SurfaceView) v;
			for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
				cb.surfaceCreated(sv.getHolder());
				cb.surfaceChanged(sv.getHolder(), 0, width(v), height(v));
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) drawFrames(g.getChildAt(i));
		}
	}

	static int width(View v) {
		return v.getWidth() > 0 ? v.getWidth() : v.getResources().getDisplayMetrics().widthPixels;
	}

	static int height(View v) {
		return v.getHeight() > 0 ? v.getHeight() : v.getResources().getDisplayMetrics().heightPixels;
	}

	static GLSurfaceView.Renderer renderer(GLSurfaceView v) {
		if (v instanceof GLSurfaceView.Renderer) return (GLSurfaceView.Renderer) v;
		try {
			Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
			f.setAccessible(true);
			return (GLSurfaceView.Renderer) f.get(v);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Lets ms milliseconds pass, then prints the screen if it changed. */
	void settle(int ms) throws InterruptedException {
		runFrames(ms);
		printScreen();
	}

	/**
	 * Runs a frame each FRAME_MS for ms milliseconds, and at least ms / FRAME_MS frames however slow the machine (a
	 * held pad walks as far). The app's clock keeps pace with the user's; network threads get their turn.
	 */
	void runFrames(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		int frames = 0;
		do {
			long next = System.currentTimeMillis() + FRAME_MS;
			step();
			Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
		} while (++frames < ms / FRAME_MS || System.currentTimeMillis() < end);
	}

	// ---- input --------------------------------------------------------------------------------

	View window() {
		Dialog d = dialog();
		if (d != null) return d.getWindow().getDecorView();
		Activity a = top();
		return a == null ? null : a.getWindow().getDecorView();
	}

	void tap(float x, float y) throws InterruptedException {
		View v = window();
		if (v == null) return;
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		runFrames(3 * FRAME_MS); // a finger stays down for a few frames, some 50 ms
		v.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	void drag(float x, float y, float x2, float y2, int ms) throws InterruptedException {
		View v = window();
		if (v == null) return;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		runFrames(150); // a finger rests before it slides (game 1's pad reads a slide within 100 ms as a flick that runs on)
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x2, y2, 0));
		runFrames(ms);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
		step();
	}

	boolean click(String text) {
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && text.equalsIgnoreCase(String.valueOf(b.getText()))) {
					return b.performClick();
				}
			}
		}
		View root = window();
		View hit = root == null ? null : find(root, text);
		if (hit == null) return false;
		for (View v = hit; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				return list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
			}
			if (v.isClickable()) return v.performClick();
		}
		return false;
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (text.equalsIgnoreCase(label(v))) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View hit = find(g.getChildAt(i), text);
				if (hit != null) return hit;
			}
		}
		return null;
	}

	static String label(View v) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
		return v.getContentDescription() == null ? null : v.getContentDescription().toString();
	}

	void back() {
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
			return;
		}
		Activity a = top();
		if (a != null) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}

	// ---- output -------------------------------------------------------------------------------

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	void shot(String file) throws Exception {
		View v = window();
		Bitmap bmp = Bitmap.createBitmap(width(v), height(v), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}

	void printScreen() {
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		sb.append("-- screen: ").append(a == null ? "(no activity)" : a.getClass().getName()).append('\n');
		if (a != null) describe(a.getWindow().getDecorView(), sb, "   ");
		Dialog d = dialog();
		if (d != null) {
			sb.append("-- dialog:\n");
			describe(d.getWindow().getDecorView(), sb, "   ");
		}
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			sb.append("-- notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		String screen = sb.toString();
		if (!screen.equals(lastScreen)) {
			System.out.print(screen);
			lastScreen = screen;
		}
		String game1 = game1();
		if (!game1.equals(lastGame1)) System.out.print(lastGame1 = game1);
		System.out.print(ending1());
		String game2 = game2();
		if (!game2.equals(lastGame2)) System.out.print(lastGame2 = game2);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsShown < logs.size(); logsShown++) {
			ShadowLog.LogItem l = logs.get(logsShown);
			if (l.type >= android.util.Log.INFO && !FRAMEWORK_TAGS.contains(l.tag)) System.out.println("-- log " + l.tag + ": " + l.msg);
		}
	}

	/** Game 1 draws with GL only: its scene (1 title, 2 game, 3 ending), in the game the map and the hero's cell and direction (with the light, repel and ward countdowns while they run), the map view's marker, and what its message window shows. */
	String game1() {
		com.valvirio.android_googleplay.dq1_gp.Dq1 game = com.valvirio.android_googleplay.dq1_gp.Dq1.getInstance();
		if (game == null || !(top() instanceof com.valvirio.android_googleplay.dq1_gp.Game)) return "";
		try {
			Field f = Class.forName("com.valvirio.android_googleplay.dq1_gp.GameMain").getDeclaredField("message");
			f.setAccessible(true);
			com.valvirio.android_googleplay.dq1_gp.Message m = (com.valvirio.android_googleplay.dq1_gp.Message) f.get(game);
			StringBuilder sb = new StringBuilder("-- game I: scene " + game.state + "\n");
			if (game.state == 2 && game.hero != null) sb.append("   map ").append(game.map.mapId).append(" at ").append(cell(game.hero.worldX))
					.append(',').append(cell(game.hero.worldY)).append(" facing ").append(game.hero.direction)
					.append(steps(" light ", game.playerData.lightTimer)).append(steps(" repel ", game.playerData.repelSteps))
					.append(steps(" ward ", game.playerData.wardSteps)).append('\n');
			if (game.state == 2 && game.command != null && game.command.active && game.command.mode == 4) {
				Object marker = field(game.command.haneView, "SLView", "position");
				sb.append("   map view: marker at ").append(Math.round((float) field(marker, null, "x"))).append(',')
						.append(Math.round((float) field(marker, null, "y"))).append('\n');
			}
			int images = 0;
			for (int i = 0; game.state == 3 && game.ending != null && i < game.ending.extraUsed.length; i++) images += game.ending.extraUsed[i] ? 1 : 0;
			if (game.state == 3 && game.ending != null) sb.append("   ending phase ").append(game.ending.state[0]).append(", images ").append(images).append('\n');
			if (game.state == 2 && game.battle != null && game.battle.started) sb.append("   battle: monster ").append(game.battle.monsterId)
					.append(" HP ").append(game.battle.hp).append(", hero HP ").append(game.playerData.hp).append(" MP ").append(game.playerData.mp).append('\n');
			Map<Float, String> lines = new java.util.TreeMap<>(); // the window's lines from the top down, as they stand after a scroll
			for (int i = 0; m != null && m.active && i < m.lineViews.length; i++) {
				String line = m.lineViews[i] == null ? null : m.lineViews[i].getText2();
				if (line != null && !line.isEmpty()) lines.put((float) field(field(m.lineViews[i], "SLView", "worldPosition"), null, "y") + i / 100f, line);
			}
			for (String line : lines.values()) sb.append("   ").append(line).append('\n');
			return sb.toString();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Game 1's light, repel and ward countdowns and game 2's holy water, shown while they run. */
	static String steps(String name, int left) {
		return left > 0 ? name + left : "";
	}

	/** Game 1's ending draws its texts itself (GameMain.onSelect, scene 3): each text as it comes on screen, once while it stays. */
	String ending1() {
		com.valvirio.android_googleplay.dq1_gp.Dq1 game = com.valvirio.android_googleplay.dq1_gp.Dq1.getInstance();
		if (game == null || game.state != 3 || game.ending == null || !(top() instanceof com.valvirio.android_googleplay.dq1_gp.Game)) return "";
		List<String> before = endingShown, now = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < game.ending.textUsed.length; i++) {
			String text = game.ending.textUsed[i] ? new String(game.ending.texts[i], game.ending.textOffset[i], game.ending.textLength[i]).trim() : "";
			if (text.isEmpty()) continue;
			now.add(text);
			if (!before.remove(text)) sb.append("   ending: ").append(text).append('\n');
		}
		endingShown = now;
		return sb.toString();
	}

	List<String> endingShown = new ArrayList<>();

	/** A cell number as the game keeps it: whole, or halfway (the hero walks in half cells). */
	static String cell(float c) {
		return c == (int) c ? String.valueOf((int) c) : String.valueOf(c);
	}

	/** Game 2 draws with GL only: its scene (1 title, 2 game, 3 ending), in the game the map, the hero's place (16-unit grid) and facing (with the holy water's countdown while it runs), and the party. */
	String game2() {
		com.valvirio.android_googleplay.dq2_gp.Dq2 game = com.valvirio.android_googleplay.dq2_gp.Dq2.getInstance();
		if (game == null || !(top() instanceof com.valvirio.android_googleplay.dq2_gp.Game)) return "";
		StringBuilder sb = new StringBuilder("-- game II: scene " + game.sceneState + "\n");
		if (game.sceneState == 2 && game.player != null) {
			sb.append("   map ").append(game.map.mapId).append(" at ").append(game.player.tileX).append(',').append(game.player.tileY)
					.append(" facing ").append(game.player.facing).append(steps(" holy water ", game.playerData.holyWaterSteps)).append('\n');
			com.valvirio.android_googleplay.dq2_gp.SLVec2 pad = ((com.valvirio.android_googleplay.dq2_gp.SLView) game.keyView).getPosition(),
					icon = ((com.valvirio.android_googleplay.dq2_gp.SLView) game.uiView).getPosition();
			sb.append("   pad at ").append((int) pad.x).append(',').append((int) pad.y).append(", menu icon at ").append((int) icon.x).append(',').append((int) icon.y).append('\n');
			com.valvirio.android_googleplay.dq2_gp.PlayerData party = game.playerData;
			sb.append("  ");
			for (int i = 0; i < 3; i++) {
				if (party.inParty[i]) sb.append(' ').append(party.names[i]).append(" Lv ").append(party.levels[i]).append(" HP ").append(party.hp[i])
						.append('/').append(party.maxHp[i]).append(" MP ").append(party.mp[i]).append('/').append(party.maxMp[i]).append(" EXP ").append(party.exp[i]);
			}
			sb.append(" G ").append(party.gold).append('\n');
			// what the map draws open or gone: its opened chests and doors, the spots already used
			com.valvirio.android_googleplay.dq2_gp.GameData data = game.gameData;
			com.valvirio.android_googleplay.dq2_gp.GameData.MapData here = data.maps[game.map.mapId];
			StringBuilder open = new StringBuilder();
			for (com.valvirio.android_googleplay.dq2_gp.GameData.MapObject o : here.chests) if (data.chestOpened[o.id]) open.append(" chest ").append(o.id);
			for (com.valvirio.android_googleplay.dq2_gp.GameData.MapObject o : here.doors) if (data.doorOpened[o.id]) open.append(" door ").append(o.id);
			for (com.valvirio.android_googleplay.dq2_gp.GameData.MapObject o : here.specials) if (data.specialUsed[o.param]) open.append(" spot ").append(o.param);
			if (open.length() > 0) sb.append("   opened:").append(open).append('\n');
			if (party.shipMap == game.map.mapId && (party.shipX | party.shipY) != 0 || party.onShip)
				sb.append("   ship ").append(party.onShip ? "boarded" : "moored at " + party.shipX / 20 + "," + party.shipY / 20).append('\n');
			if (game.battle.active) sb.append("   battle: monsters' HP ").append(java.util.Arrays.toString(game.battle.hp)).append('\n');
		}
		com.valvirio.android_googleplay.dq2_gp.Message m = game.message;
		for (int i = 0; m != null && m.busy && m.lineViews != null && i < m.lineViews.length; i++) {
			try {
				String line = m.lineViews[i] == null ? "" : m.lineViews[i].getText();
				if (!line.isEmpty()) sb.append("   ").append(line).append('\n');
			} catch (RuntimeException e) { // no text set yet
			}
		}
		return sb.toString();
	}

	final Object[] lastPlayers = new Object[8];
	final int[] lastSounds = new int[8];
	boolean shaking, flashing;

	/** Game 2's music, sounds, screen shakes and flashes as they start (its sound and screen are not seen here): a sound the Sound wrapper starts on a channel (0 and 1 music, 2-7 effects), the map's shake, the field's flash, the battle's shake. */
	String effects2() {
		com.valvirio.android_googleplay.dq2_gp.Dq2 game = com.valvirio.android_googleplay.dq2_gp.Dq2.getInstance();
		if (game == null || game.sound == null || game.map == null || !(top() instanceof com.valvirio.android_googleplay.dq2_gp.Game)) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lastPlayers.length; i++) {
			com.valvirio.android_googleplay.dq2_gp.Sound$SoundData c = game.sound.channels[i];
			int sound = c.playState == 1 ? c.soundIndex : -1;
			if (sound >= 0 && (sound != lastSounds[i] || c.player != lastPlayers[i])) sb.append(i < 2 ? "   music: " : "   sound: ").append(sound).append('\n');
			lastSounds[i] = sound;
			lastPlayers[i] = c.player;
		}
		com.valvirio.android_googleplay.dq2_gp.Map m = game.map;
		boolean shake = (m.shakeX | m.shakeY | m.shakeCameraX | m.shakeCameraY) > 0 || game.battle != null && game.battle.active && game.battle.busyTimer == 0x30000;
		if (shake && !shaking) sb.append("   shake\n");
		if (game.effectFrames > 0 && !flashing) sb.append("   flash\n");
		shaking = shake;
		flashing = game.effectFrames > 0;
		return sb.toString();
	}

	static String idName(View v) {
		return resName(v, v.getId());
	}

	/** The app's resource name of id, or "". */
	static String resName(View v, int id) {
		if ((id >>> 24) != 0x7f) return "";
		try {
			return v.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "";
		}
	}

	static void describe(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String label = label(v);
		if (label != null && !label.isEmpty()) {
			String kind = v instanceof Button ? "button" : v instanceof TextView ? "text" : v.getClass().getSimpleName();
			sb.append(indent).append('[').append(kind).append("] ").append(label.replace('\n', ' ')).append('\n');
		} else if (v instanceof GLSurfaceView || v instanceof SurfaceView) {
			sb.append(indent).append('[').append(v.getClass().getSimpleName()).append("] ").append(width(v)).append('x').append(height(v)).append('\n');
				if (v instanceof GLSurfaceView) sceneTexts(renderer((GLSurfaceView) v), sb, indent);
		} else if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) {
			String src = resName(v, shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId());
			sb.append(indent).append("[image ").append(idName(v)).append(src.isEmpty() ? "" : ": " + src).append("]\n");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), sb, indent);
		}
	}

	// ---- a GL game's scene: the texts its own engine's view tree would draw ---------------------

	/**
	 * Prints the texts of the scene that a GL renderer draws: the games keep a tree of their engine's views
	 * (classes named SLView, SLTextView) that the renderer walks each frame. Its root is found by reflection
	 * from the renderer (a field of a field); the walk follows the draw: a view whose flags lack bit 0 is not
	 * drawn with its children, children draw in their array's order (a view listed twice draws over itself),
	 * a text shows its first visibleChars characters, a line outside its parent's clip is not seen.
	 * One line a row, from the top down, in game units: "[scene Y] X text X text", a greyed text as "X ~text", a highlighted one as "X *text".
	 */
	static void sceneTexts(Object renderer, StringBuilder sb, String indent) {
		Object root = null;
		List<Object> level = renderer == null ? new ArrayList<>() : fieldValues(renderer); // the renderer's fields, then theirs
		for (int depth = 0; depth < 2 && root == null; depth++) {
			List<Object> next = new ArrayList<>();
			for (Object o : level) {
				if (root == null && isA(o, "SLView")) root = o;
				else if (o != null) next.addAll(fieldValues(o));
			}
			level = next;
		}
		if (root == null) return;
		Map<Integer, StringBuilder> rows = new java.util.TreeMap<>(); // from the top down
		sceneTexts(root, null, rows, new IdentityHashMap<>());
		for (Map.Entry<Integer, StringBuilder> row : rows.entrySet()) {
			sb.append(indent).append("[scene ").append(row.getKey()).append("]").append(row.getValue()).append('\n');
		}
	}

	static void sceneTexts(Object view, Object parent, Map<Integer, StringBuilder> rows, Map<Object, Object> seen) {
		if (((int) field(field(view, "SLView", "flags"), "SLBit", "bits") & 1) == 0 || seen.put(view, view) != null) return;
		if (isA(view, "SLTextView") && field(view, "SLTextView", "lines") != null) {
			String[] lines = (String[]) field(view, "SLTextView", "lines");
			Object[] at = (Object[]) field(view, "SLTextView", "linePositions");
			Object pos = field(view, "SLView", "worldPosition");
			Object clip = parent == null ? null : field(parent, "SLView", "clipRect");
			int chars = (int) field(view, "SLTextView", "visibleChars");
			for (int i = 0; i < lines.length && chars > 0; chars -= lines[i++].length()) {
				float x = (float) field(pos, null, "x") + (float) field(at[i], null, "x");
				float y = (float) field(pos, null, "y") + (float) field(at[i], null, "y");
				String line = lines[i].substring(0, Math.min(chars, lines[i].length())).trim();
				if (line.isEmpty() || clip != null && (y < (float) field(clip, null, "top") || y > (float) field(clip, null, "bottom"))) continue;
				rows.computeIfAbsent(Math.round(y), k -> new StringBuilder()).append(' ').append(Math.round(x)).append(greyed(view) ? " ~" : highlighted(view) ? " *" : " ").append(line);
			}
		}
		Object[] children = (Object[]) field(view, "SLView", null);
		for (int i = 0; children != null && i < children.length; i++) sceneTexts(children[i], view, rows, seen);
	}

	/** Whether a text is drawn in a view's greyed look (a CUIView set disabled: e.g. 冒険の書を消す with no log). */
	static boolean greyed(Object view) {
		return inCUIView(view, v -> Boolean.TRUE.equals(field(v, "CUIView", "disabled")));
	}

	/** Whether a text is drawn in a view's highlighted look (a CUIView selected with highlighting on: a setting's current choice, a focused row). */
	static boolean highlighted(Object view) {
		return inCUIView(view, v -> Boolean.TRUE.equals(field(v, "CUIView", "selected")) && Boolean.TRUE.equals(field(v, "CUIView", "highlightEnabled")));
	}

	/** Whether the view or one of its parents is a CUIView whose flags pass the test. */
	static boolean inCUIView(Object view, java.util.function.Predicate<Object> test) {
		for (Object v = view; v != null; v = field(v, "SLView", "parent")) {
			if (isA(v, "CUIView") && test.test(v)) return true;
		}
		return false;
	}

	static boolean isA(Object o, String simpleName) {
		for (Class<?> c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(simpleName)) return true;
		}
		return false;
	}

	/** The field name of o, declared in its class (or superclass) named in, or anywhere when in is null; a null name is in's array of its own kind (the children). */
	static Object field(Object o, String in, String name) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				if (in != null && !c.getSimpleName().equals(in)) continue;
				for (Field f : c.getDeclaredFields()) {
					if (name == null ? f.getType().getComponentType() == c : f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(o);
					}
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static List<Object> fieldValues(Object o) {
		List<Object> values = new ArrayList<>();
		for (Class<?> c = o.getClass(); c != null && !c.getName().matches("(android|java)\\..*"); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
				f.setAccessible(true);
				try {
					values.add(f.get(o));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return values;
	}
}
