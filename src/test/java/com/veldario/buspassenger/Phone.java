// Phone: drives the app under Robolectric as a person drives a phone (activity stack, dialogs, taps, typing, document
// picker, location, speech engine, waiting for background work, scrolling, the screen's text). Intents to other apps are
// recorded, not started; so is what the speech engine speaks. The phone's geocoder is PhoneGeocoder.
package com.veldario.buspassenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.widget.*;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import java.io.*;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class Phone {
  /** Intents sent to other apps, oldest first. */
  public final List<String> sent = new ArrayList<>();
  /** What the phone's speech engine spoke, oldest first. */
  public final List<String> spoken = new ArrayList<>();
  /** Prints each step and the screen after it. */
  public boolean verbose = Boolean.getBoolean("phone.verbose");
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Entry> stack = new ArrayList<>();
  private final List<String> documents = new ArrayList<>();
  private final Set<Object> served = Collections.newSetFromMap(new IdentityHashMap<>());
  private IntentForResult picker;
  private Object answered;
  private double[] fix;
  private TextToSpeech engine;
  private int toasts, files, said;

  private static final class Entry {
    final ActivityController<? extends Activity> c; final int request; boolean resumed = true, stopped;
    Entry(ActivityController<? extends Activity> c, int request) { this.c = c; this.request = request; }
  }

  /** Once per JVM: Android's HTTP stack for https, as on a phone; the replacement server. */
  static void network() {
    if (System.getProperty("phone.https") == null) {
      System.setProperty("phone.https", "android");
      try { URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new com.android.okhttp.HttpsHandler() : null); }
      catch (Error alreadySet) { /* set earlier in this JVM */ }
    }
    replacement.ReplacementServer.start();
  }

  public Phone launch() { return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)); }
  public Phone launch(Intent intent) {
    network(); begin("launch " + intent.getComponent().getShortClassName());
    ShadowTextToSpeech.addLanguageAvailability(new Locale("vi", "VN"));  // the phone's speech engine has a Vietnamese voice
    ComponentName browser = new ComponentName("com.android.browser", "Browser"); // as on any phone, for links and maps
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW); filter.addDataScheme("https");
    filter.addCategory(Intent.CATEGORY_DEFAULT); filter.addCategory(Intent.CATEGORY_BROWSABLE);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    try { shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter); } catch (Exception e) { throw new IllegalStateException(e); }
    stack.add(new Entry(focus(Robolectric.buildActivity(type(intent), intent).setup()), -1));
    return done();
  }

  public Activity activity() { return stack.isEmpty() ? null : top().c.get(); }
  public Dialog dialog() { return topDialog(activity()); }
  public boolean shows(String text) { return screen().contains(text); }

  /** Waits (up to 30 s) until the screen shows the text, else fails with the screen. */
  public Phone expect(String text) {
    if (!until(() -> shows(text))) throw new AssertionError("Not on screen: \"" + text + "\"\n" + screen());
    return this;
  }

  /** Runs the main looper, waiting for background work, until nothing changes for a while (at most 30 s). */
  public Phone idle() {
    String[] last = {null}; int[] quiet = {0};
    until(() -> { boolean busy = busy(); String now = screen();
      quiet[0] = !busy && now.equals(last[0]) ? quiet[0] + 1 : 0; last[0] = now; return quiet[0] >= 4; });
    return this;
  }

  private boolean until(BooleanSupplier done) {
    for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));  // the phone's time moves on too
      while (sync()) shadowOf(Looper.getMainLooper()).idle();
      locate(); speech();
      if (done.getAsBoolean()) return true;
      // Real time passes too, so a task just handed to another thread gets to start before the screen counts as quiet.
      try { Thread.sleep(busy() ? 10 : 25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    return false;
  }

  private static boolean busy() { // another thread runs app code (a task, an HTTP call)
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
      for (StackTraceElement frame : t.getValue()) if (t.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.veldario.")) return true;
    return false;
  }

  private boolean sync() {
    IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    if (started != null) { started(started); return true; }
    for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).c.get().isFinishing()) { finished(i); return true; }
    return false;
  }

  private void started(IntentForResult r) {
    Intent in = r.intent; Entry top = stack.isEmpty() ? null : top(); String action = String.valueOf(in.getAction());
    if (in.getComponent() != null && in.getComponent().getPackageName().equals(app.getPackageName())) {
      Class<? extends Activity> type = type(in); int at = -1, mode = 0;
      try { mode = app.getPackageManager().getActivityInfo(in.getComponent(), 0).launchMode; } catch (Exception standard) { }
      boolean single = (in.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP;
      if ((in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
        for (int i = stack.size() - 1; i >= 0 && at < 0; i--) if (stack.get(i).c.get().getClass() == type) at = i;
      } else if (single && top != null && top.c.get().getClass() == type) at = stack.size() - 1;
      if (at >= 0) {
        while (stack.size() - 1 > at) destroy(stack.remove(stack.size() - 1));
        Entry found = stack.get(at);
        if (single) { reveal(found, () -> found.c.newIntent(in)); return; }
        destroy(stack.remove(at));
        top = stack.isEmpty() ? null : top();
      }
      if (top != null) pause(top);
      ActivityController<? extends Activity> c = Robolectric.buildActivity(type, in);
      shadowOf(c.get()).setIsTaskRoot(top == null);
      if (r.requestCode >= 0 && top != null) shadowOf(c.get()).setCallingActivity(top.c.get().getComponentName());
      stack.add(new Entry(focus(c.setup()), r.requestCode));
      if (top != null) stop(top);
    } else if (action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_GET_CONTENT)) {
      picker = r; if (top != null) stop(top);
      if (!documents.isEmpty()) answer();
    } else if (!action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) { // shown as the permission request
      sent.add(describe(in));
      if (verbose) System.out.println("-> other app: " + describe(in));
    }
  }

  private void finished(int i) {
    Entry done = stack.remove(i); Activity finished = done.c.get();
    if (i == stack.size() && i > 0) {
      pause(done); Entry below = top();
      reveal(below, () -> { if (done.request >= 0) shadowOf(below.c.get()).callOnActivityResult(done.request,
          shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent()); });
    }
    destroy(done);
  }

  /** Robolectric's getCurrentFocus() answers only what setCurrentFocus() gave it: keep it on the focused view. */
  private static ActivityController<? extends Activity> focus(ActivityController<? extends Activity> c) {
    Activity a = c.get(); a.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(a).setCurrentFocus(now));
    return c;
  }

  private Entry top() { return stack.get(stack.size() - 1); }
  private void pause(Entry e) { if (e.resumed) { e.c.pause(); e.resumed = false; } }
  private void stop(Entry e) { pause(e); if (!e.stopped) { e.c.saveInstanceState(new Bundle()).stop(); e.stopped = true; } }
  private void destroy(Entry e) { stop(e); e.c.destroy(); }
  /** To the front: restart if stopped, the call (a result, a new intent), resume. */
  private void reveal(Entry e, Runnable first) {
    pause(e);
    if (e.stopped) { e.c.restart(); e.stopped = false; }
    first.run(); e.c.resume(); e.resumed = true;
  }

  private static Class<? extends Activity> type(Intent in) {
    try { return Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
  }

  static String describe(Intent in) {
    String s = in.getAction() + (in.getData() == null ? "" : " " + in.getData()) + (in.getType() == null ? "" : " type=" + in.getType())
        + (in.getPackage() == null ? "" : " package=" + in.getPackage());
    Bundle extras = in.getExtras();
    if (extras != null) for (String key : new TreeSet<>(extras.keySet())) {
      Object value = extras.get(key); key = key.replace("android.intent.extra.", "");
      if (value instanceof Intent) s += " " + key + "={" + describe((Intent) value) + "}";
      else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) s += " " + key + "=" + value;
    }
    return s;
  }

  /** Answers the document picker with these files (none: cancels), or the next picker if none is open. */
  public Phone document(String... paths) {
    begin("document " + String.join(",", paths)); documents.clear();
    for (String path : paths) if (!path.isEmpty()) documents.add(path);
    if (picker != null) answer();
    return done();
  }

  private void answer() {
    Entry e = top(); IntentForResult r = picker; picker = null; ClipData clip = null;
    Intent data = documents.isEmpty() ? null : new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    for (String path : documents) {
      byte[] bytes;
      try { bytes = java.nio.file.Files.readAllBytes(new File(path).toPath()); } catch (IOException x) { throw new UncheckedIOException(x); }
      Uri uri = Uri.parse("content://phone.documents/" + (++files) + "/" + Uri.encode(new File(path).getName()));
      shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
      if (clip == null) { clip = ClipData.newRawUri(null, uri); data.setData(uri); } else clip.addItem(new ClipData.Item(uri));
    }
    if (clip != null && r.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) data.setClipData(clip);
    documents.clear();
    reveal(e, () -> shadowOf(e.c.get()).callOnActivityResult(r.requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data));
  }

  /** Grants location permission (answering a request) and gives this fix to GPS and network listeners. */
  public Phone location(double lat, double lng) {
    begin("location " + lat + "," + lng); fix = new double[]{lat, lng}; served.clear();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    if (permission() != null) permit(0);
    return done();
  }

  private void permit(int result) {
    PermissionsRequest asked = permission(); int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, result); answered = asked; activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
  }

  private PermissionsRequest permission() {
    PermissionsRequest asked = stack.isEmpty() ? null : shadowOf(activity()).getLastRequestedPermission();
    return asked == answered ? null : asked;
  }

  private void locate() {
    ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
      for (LocationListener listener : manager.getLocationUpdateListeners(provider)) if (fix != null && served.add(listener)) {
        Location location = new Location(provider);  // each listener gets the fix once, fresh, 5 m accurate
        location.setLatitude(fix[0]); location.setLongitude(fix[1]); location.setAccuracy(5);
        location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        manager.simulateLocation(location);
      }
  }

  /** The phone's speech engine: a new engine starts (Robolectric's waits to be told), and what it speaks is kept. */
  private void speech() {
    TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (last != null && last != engine) { engine = last; said = 0; shadowOf(last).getOnInitListener().onInit(TextToSpeech.SUCCESS); }
    for (List<String> texts = engine == null ? List.of() : shadowOf(engine).getSpokenTextList(); said < texts.size(); said++) {
      spoken.add(texts.get(said));
      if (verbose) System.out.println("-> spoken: " + texts.get(said));
    }
  }

  /** Pans the map on screen to the point and taps there: the map, or with a name the labelled place (point of interest). */
  public Phone map(double lat, double lng, String place) {
    begin("map " + lat + "," + lng + (place == null ? "" : "=" + place)); MapView found = null;
    for (View layer : layers()) for (View v : views(layer)) if (found == null && v instanceof MapView) found = (MapView) v;
    if (found == null) throw new AssertionError("No map on screen:\n" + screen());
    MapView view = found;
    view.getMapAsync(map -> { map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
      if (place == null) view.performClick(); else view.tapPlace(place); });
    return done();
  }

  /** Swipes up to the end: every scrolling view of the topmost layer (a dialog, else the activity) shows its end. */
  public Phone scroll() {
    begin("scroll");
    for (View v : views(layers().get(0))) if (v instanceof ScrollView) v.scrollTo(0, ((ScrollView) v).getChildAt(0).getHeight());
    return done();
  }

  /** Back key: cancels the picker, denies a permission request, closes a popup list or dialog, else the activity's. */
  public Phone back() {
    begin("back"); Activity a = activity(); ListPopupWindow popup = popup(a); Dialog dialog = topDialog(a);
    if (picker != null) { documents.clear(); answer(); }
    else if (permission() != null) permit(-1);
    else if (popup != null) popup.dismiss();
    else if (dialog != null) dialog.onBackPressed();
    else a.onBackPressed();
    return done();
  }

  /** Taps the enabled control whose text equals (else contains) the text: in a popup list, a dialog, the activity. */
  public Phone tap(String text) {
    begin("tap " + text); String disabled = "";
    for (View layer : layers()) {
      for (int exact = 1; exact >= 0; exact--) for (View v : views(layer)) {
        if (v instanceof AdapterView && !(v instanceof Spinner)) {
          AdapterView<?> list = (AdapterView<?>) v; Adapter adapter = list.getAdapter();
          for (int i = 0; adapter != null && i < adapter.getCount(); i++) if (match(item(list, i), text, exact == 1)) {
            list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i)); return done();
          }
          continue;
        }
        String label = v instanceof EditText ? null : label(v);
        if (!match(label, text, exact == 1)) continue;
        View target = v;  // the text's own control, or the clickable row or card around it
        while (target != null && !target.isClickable() && !target.hasOnClickListeners())
          target = target != layer && target.getParent() instanceof View ? (View) target.getParent() : null;
        if (target == null) continue;
        if (!target.isEnabled()) { disabled = " (\"" + label + "\" is disabled)"; continue; }
        target.performClick(); return done();
      }
      if (layer instanceof AbsListView) popup(activity()).dismiss(); // a touch outside a popup list closes it
    }
    throw new AssertionError("Nothing to tap with text \"" + text + "\"" + disabled + " on screen:\n" + screen());
  }

  /** Types into the EditText whose hint is the label, or the first one after a TextView with the label's text. */
  public Phone type(String label, String text) {
    begin("type " + label + "=" + text); EditText field = control(label, EditText.class);
    if (field == null) throw new AssertionError("No field \"" + label + "\" on screen:\n" + screen());
    field.requestFocus(); field.setText(text); field.setSelection(field.length());
    return done();
  }

  /** Opens the Spinner after the label (or showing it), else taps the label open; then taps the item in the list. */
  public Phone select(String label, String item) {
    Spinner spinner = control(label, Spinner.class);
    if (spinner == null) return tap(label).tap(item);
    begin("open " + label); spinner.performClick(); return done().tap(item);
  }

  private <T extends View> T control(String label, Class<T> type) {
    for (View layer : layers()) for (int exact = 1; exact >= 0; exact--) {
      boolean after = false;
      for (View v : views(layer)) {
        String own = v instanceof EditText ? String.valueOf(((EditText) v).getHint()) : label(v);
        if (type.isInstance(v) && (after || match(own, label, exact == 1))) return type.cast(v);
        if (v instanceof TextView && !(v instanceof Button) && !(v instanceof EditText) && match(own, label, exact == 1)) after = true;
        else if (v.isClickable() || v instanceof EditText || v instanceof Spinner) after = false;
      }
    }
    return null;
  }

  private static boolean match(String value, String text, boolean exact) {
    return value != null && (exact ? value.trim().equals(text.trim()) : value.contains(text));
  }

  private static String label(View v) {
    if (v instanceof TextView) return ((TextView) v).getText().toString();
    if (v instanceof Spinner) { Spinner s = (Spinner) v; return s.getSelectedItemPosition() < 0 ? "" : item(s, s.getSelectedItemPosition()); }
    if (v.getClass().getSimpleName().equals("MapView")) return "map";
    return v.getContentDescription() == null ? null : v.getContentDescription().toString();
  }

  private static String item(AdapterView<?> list, int i) {
    Object value = list.getAdapter().getItem(i);
    if (value instanceof CharSequence) return value.toString();
    StringJoiner s = new StringJoiner(" ");
    for (View v : views(list.getAdapter().getView(i, null, list))) if (v instanceof TextView && ((TextView) v).length() > 0) s.add(((TextView) v).getText());
    return s.toString();
  }

  /** Visible views in layout order; list items are read through adapters. */
  private static List<View> views(View root) { List<View> out = new ArrayList<>(); collect(root, out); return out; }
  private static void collect(View v, List<View> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    out.add(v);
    if (v instanceof ViewGroup && !(v instanceof AdapterView))
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
  }

  /** Touchable layers, topmost first: a popup list, the topmost dialog, the activity. */
  private List<View> layers() {
    List<View> out = new ArrayList<>(); Activity a = activity();
    if (a == null) return out;
    if (popup(a) != null) out.add(popup(a).getListView());
    if (topDialog(a) != null) out.add(topDialog(a).getWindow().getDecorView());
    out.add(a.getWindow().getDecorView());
    return out;
  }

  private ListPopupWindow popup(Activity a) {
    ListPopupWindow popup = shadowOf(app).getLatestListPopupWindow();
    return popup != null && popup.isShowing() && popup.getListView() != null && owner(popup.getListView().getContext()) == a ? popup : null;
  }

  private static Dialog topDialog(Activity a) {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing() && owner(dialogs.get(i).getContext()) == a) return dialogs.get(i);
    return null;
  }

  private static Activity owner(Context c) {
    while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
    return c instanceof Activity ? (Activity) c : null;
  }

  /** Visible text of the top activity, then its dialog and popup list, in layout order. */
  public String screen() {
    if (stack.isEmpty()) return "(the app is closed)\n";
    StringBuilder s = new StringBuilder("== " + activity().getClass().getSimpleName() + " ==\n");
    List<View> layers = layers();
    for (int i = layers.size() - 1; i >= 0; i--) {
      if (i < layers.size() - 1) s.append(layers.get(i) instanceof AbsListView ? "-- list --\n" : "-- dialog --\n");
      for (View v : views(layers.get(i))) render(v, s);
    }
    if (picker != null) s.append("-- document picker " + picker.intent.getType() + " --\n");
    if (permission() != null) s.append("-- permission request " + String.join(", ", permission().requestedPermissions) + " --\n");
    if (ShadowToast.shownToastCount() > toasts) s.append("(toast) " + ShadowToast.getTextOfLatestToast() + "\n");
    return s.toString();
  }

  private static void render(View v, StringBuilder s) {
    String line = null;
    if (v instanceof EditText) {
      CharSequence hint = ((EditText) v).getHint();
      line = "<" + (hint == null || hint.length() == 0 ? "" : hint + ": ") + label(v) + ">";
    } else if (v instanceof CompoundButton) line = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + label(v);
    else if (v instanceof Button) line = "[" + label(v) + "]" + (v.isEnabled() ? "" : " (disabled)");
    else if (v instanceof TextView) line = label(v);
    else if (v instanceof Spinner) line = "{" + label(v) + "}";
    else if (v instanceof AbsListView) {
      AbsListView list = (AbsListView) v; boolean choice = list.getChoiceMode() != AbsListView.CHOICE_MODE_NONE;
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        s.append("- " + (choice ? (list.isItemChecked(i) ? "(x) " : "( ) ") : "") + item(list, i) + "\n");
    } else if (v.getClass().getSimpleName().equals("MapView")) line = "[map: " + v.getContentDescription() + "]";
    if (line != null && !line.isEmpty()) s.append(line).append('\n');
  }

  private void begin(String step) {
    toasts = ShadowToast.shownToastCount();
    if (verbose) System.out.println("\n> " + step);
  }

  private Phone done() {
    idle();
    if (verbose) System.out.print(screen());
    return this;
  }
}
