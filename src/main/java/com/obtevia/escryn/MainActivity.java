/*
 * Runs a full-screen kiosk WebView that loads a remote player page. It answers the page's shell
 * files from bundled assets and approved media from an on-disk cache, and it puts settings behind
 * an admin PIN. The page fills the cache through CacheBridge.cacheMedia, which downloads on one
 * background thread into files named by the URL's SHA-256; shouldInterceptRequest later serves
 * those files, including byte ranges. A stored pin_hash turns on protected mode, and a correct PIN
 * opens a two-minute admin window held in adminUntil. Lock task mode and home pinning are applied
 * only when the app is device owner.
 */
package com.obtevia.escryn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Kiosk player: the WebView renders the UI; media is cached natively. */
public final class MainActivity extends Activity {
  /**
   * The query string plays no part in the navigation or interception checks, which compare only
   * scheme, host and path.
   */
  private static final String PLAYER = "https://player.example/escryn/player.html?native=1";
  /**
   * Bare file names under /escryn/ that are answered from assets; any other name under that path
   * falls through to the network.
   */
  private static final Set<String> SHELL = new HashSet<>(Arrays.asList("player.html", "player.js", "player.css", "api.js", "timeline.js", "config.js", "icon.svg"));
  /**
   * allowedMedia requires this exact host and the path prefix below, so only objects under that
   * public bucket path are cached or served from disk.
   */
  private static final String MEDIA_HOST = "your-project-ref.supabase.co";
  private static final String MEDIA_PATH = "/storage/v1/object/public/escryn-media/";
  /**
   * Static and volatile so other classes can read it through isPlayerVisible without an instance;
   * onResume sets it and onPause clears it.
   */
  private static volatile boolean playerVisible;

  private WebView web;
  private DevicePolicyManager policy;
  private ComponentName admin;
  private SharedPreferences prefs;
  /**
   * One worker thread, so downloads run one at a time in submission order; onDestroy shuts it
   * down.
   */
  private final ExecutorService downloads = Executors.newSingleThreadExecutor();
  /**
   * URLs with a download in flight; add returns false for a duplicate. It is synchronized because
   * bridge calls and the download thread both touch it.
   */
  private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Ends the admin window: zeroing adminUntil makes canConfigure false again in protected mode,
   * and syncProtection tells the page.
   */
  private final Runnable relock = () -> { adminUntil = 0; syncProtection(); };
  /**
   * Epoch milliseconds until which the admin window stays open; 0 means closed. It is volatile
   * because the UI thread writes it and the bridge thread reads it.
   */
  private volatile long adminUntil;
  /**
   * Stops welcome and promptPin from stacking dialogs; each dialog's dismiss listener clears it.
   */
  private boolean dialogShowing;
  /**
   * Lets onWindowFocusChanged reapply immersive mode only while the activity is in the foreground.
   */
  private boolean resumed;
  private File mediaDir;

  static boolean isPlayerVisible() { return playerVisible; }

  /**
   * The sticky flags hide the bars again after a swipe reveals them; it is called again on resume
   * and focus because the system can clear them.
   */
  private void immersive() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  /**
   * Kiosk locking is left to onResume. Here the preferences, policy handles and media directory
   * are prepared before the WebView is built.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    prefs = getSharedPreferences("escryn_device", MODE_PRIVATE);
    policy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
    admin = new ComponentName(this, KioskAdmin.class);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);
    immersive();
    // If the directory already exists this is harmless; the result is not checked.
    mediaDir = new File(getFilesDir(), "media"); mediaDir.mkdirs();
    createWeb();
    // Posting defers the dialog until the activity is running. The first launch gets the welcome;
    // later launches get permission help only when wake return is on but background launching is
    // not allowed.
    if (!prefs.getBoolean("setup_seen", false)) ui.post(this::welcome);
    else if (WakeReturnService.enabled(this) && !BootReceiver.hasBackgroundLaunchPermission(this)) ui.post(this::startupHelp);
  }

  /**
   * Also runs after a renderer crash, replacing the view and the content view; file and content
   * access are off and mixed content is blocked.
   */
  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"}) private void createWeb() {
    web = new WebView(this); web.setBackgroundColor(Color.BLACK); setContentView(web);
    WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Exposes CacheBridge's annotated methods to page scripts under this global name.
    web.addJavascriptInterface(new CacheBridge(), "ESCRYNAndroid");
    // Swaps the default confirm dialog for a native one. Cancelling by back or outside tap also
    // calls cancel, so the script's confirm() always gets an answer; returning true marks it
    // handled.
    web.setWebChromeClient(new WebChromeClient() { @Override public boolean onJsConfirm(WebView w, String url, String message, JsResult result) {
      new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton("Sí", (d, b) -> result.confirm())
          .setNegativeButton("Cancelar", (d, b) -> result.cancel()).setOnCancelListener(d -> result.cancel()).show();
      return true;
    }});
    web.setWebViewClient(new WebViewClient() {
      // A freshly loaded page learns the current lock state here.
      @Override public void onPageFinished(WebView v, String url) { syncProtection(); }
      // Only the player page itself may be loaded inside the WebView.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Returning true blocks the navigation, so links to any other page are swallowed instead
        // of leaving the player.
        Uri uri = r.getUrl(); return !("https".equals(uri.getScheme()) && "player.example".equals(uri.getHost()) &&
            "/escryn/player.html".equals(uri.getPath()));
      }
      // Serves the player shell from bundled assets and allowed media from the local cache.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // A null return lets the WebView fetch from the network, so non-GET requests are never
        // intercepted.
        if (!"GET".equals(r.getMethod())) return null;
        Uri uri = r.getUrl(); String path = uri.getPath();
        if ("https".equals(uri.getScheme()) && "player.example".equals(uri.getHost()) && path != null && path.startsWith("/escryn/")) {
          // substring(8) drops the eight characters of "/escryn/", so "/escryn/player.js" becomes
          // "player.js"; nested paths never match SHELL. A failed asset open falls through and
          // ends with a network load.
          String name = path.substring(8); if (SHELL.contains(name)) try { return new WebResourceResponse(mime(name), "UTF-8", getAssets().open(name)); } catch (IOException ignored) {}
        }
        // cachedResponse returns null on a miss or bad range, so uncached media streams from the
        // network.
        if (allowedMedia(uri)) return cachedResponse(uri, r.getRequestHeaders());
        return null;
      }
      // The dead view is destroyed and a new one built; returning true tells the system the crash
      // was handled.
      @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) { v.destroy(); runOnUiThread(MainActivity.this::createWeb); return true; }
    });
    web.loadUrl(PLAYER);
  }

  /**
   * Any name that is not .html, .css or .svg is served as JavaScript, which covers the .js entries
   * in SHELL.
   */
  private static String mime(String n) { return n.endsWith(".html") ? "text/html" : n.endsWith(".css") ? "text/css" : n.endsWith(".svg") ? "image/svg+xml" : "application/javascript"; }
  /**
   * Also rejects URLs carrying user info, so such URLs are neither downloaded nor served from
   * disk.
   */
  private static boolean allowedMedia(Uri uri) { return "https".equals(uri.getScheme()) && MEDIA_HOST.equals(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith(MEDIA_PATH) && uri.getUserInfo() == null; }
  /**
   * The name is the 64 lowercase hex digits of the SHA-256 of the full URL, so differing query
   * strings give separate entries; trimCache filters on this same pattern.
   */
  private File cacheFile(String url) { try { byte[] h = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8")); StringBuilder out = new StringBuilder(); for (byte b : h) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return new File(mediaDir, out.toString()); } catch (Exception e) { throw new IllegalStateException(e); } }
  // Evicts least recently used cache entries until the cache fits in 250 MB.
  private void trimCache() { File[] fs = mediaDir.listFiles(f -> f.getName().matches("[a-f0-9]{64}")); if (fs == null) return; Arrays.sort(fs, Comparator.comparingLong(File::lastModified)); long total = 0; for (File f : fs) total += f.length(); for (File f : fs) { if (total <= 250L * 1024 * 1024) break; long n = f.length(); if (f.delete()) { new File(f.getPath() + ".mime").delete(); total -= n; } } }
  private WebResourceResponse cachedResponse(Uri uri, Map<String, String> request) { try { File file = cacheFile(uri.toString()); File meta = new File(file.getPath() + ".mime"); if (!file.isFile() || !meta.isFile()) return null; String type; try (InputStream in = new FileInputStream(meta)) { byte[] b = new byte[128]; type = new String(b, 0, in.read(b), "UTF-8"); } long size = file.length(), start = 0, end = size - 1; String rangeHeader = null; for (Map.Entry<String, String> h : request.entrySet()) if ("range".equalsIgnoreCase(h.getKey())) rangeHeader = h.getValue(); int code = 200; Map<String, String> h = new HashMap<>(); h.put("Access-Control-Allow-Origin", "*"); h.put("Accept-Ranges", "bytes"); if (rangeHeader != null) { if (!rangeHeader.matches("bytes=\\d*-\\d*")) return null; String[] p = rangeHeader.substring(6).split("-", -1); if (p[0].isEmpty()) { if (p[1].isEmpty()) return null; start = Math.max(0, size - Long.parseLong(p[1])); } else { start = Long.parseLong(p[0]); if (!p[1].isEmpty()) end = Math.min(end, Long.parseLong(p[1])); } if (start > end || start >= size) { h.put("Content-Range", "bytes */" + size); return new WebResourceResponse(type, null, 416, "Range Not Satisfiable", h, new ByteArrayInputStream(new byte[0])); } code = 206; h.put("Content-Range", "bytes " + start + "-" + end + "/" + size); } long length = end - start + 1; h.put("Content-Length", Long.toString(length)); file.setLastModified(System.currentTimeMillis()); FileInputStream input = new FileInputStream(file); input.getChannel().position(start); return new WebResourceResponse(type, null, code, code == 200 ? "OK" : "Partial Content", h, new LimitedInputStream(input, length)); } catch (IOException | NumberFormatException ignored) { return null; } }
  /**
   * Reports end of stream once remaining reaches zero, even if the file has more, and shrinks each
   * bulk read so no byte past the range end is returned.
   */
  private static final class LimitedInputStream extends FilterInputStream { long remaining; LimitedInputStream(InputStream in, long remaining) { super(in); this.remaining = remaining; } @Override public int read() throws IOException { if (remaining <= 0) return -1; int v = super.read(); if (v != -1) remaining--; return v; } @Override public int read(byte[] b, int off, int len) throws IOException { if (remaining <= 0) return -1; int n = in.read(b, off, (int) Math.min(len, remaining)); if (n > 0) remaining -= n; return n; } }
  /**
   * Protected mode is simply the presence of a stored PIN hash.
   */
  private boolean protectedMode() { return prefs != null && prefs.contains("pin_hash"); }
  /**
   * Full kiosk locking needs device owner status; otherwise only the PIN guards the settings.
   */
  private boolean managed() { return policy != null && policy.isDeviceOwnerApp(getPackageName()); }
  /**
   * True only when the home intent resolves to an activity in this package.
   */
  private boolean isHome() { ResolveInfo r = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0); return r != null && r.activityInfo != null && getPackageName().equals(r.activityInfo.packageName); }
  /**
   * The guard makes this a no-op when the page has not defined the hook.
   */
  private void syncProtection() { if (web != null) web.evaluateJavascript("if(window.syncNativeLock)window.syncNativeLock();", null); }
  /**
   * Does nothing unless all three hold: device owner, PIN set, and autostart not turned off (the
   * default is on).
   */
  private void applyKiosk() {
    if (!managed() || !protectedMode() || !prefs.getBoolean("autostart", true)) return;
    try {
      policy.setLockTaskPackages(admin, new String[] { getPackageName() });
      // On API 28 and later, disables the optional system features, such as home and
      // notifications, during lock task.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) policy.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
      IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_HOME); f.addCategory(Intent.CATEGORY_DEFAULT);
      // Pins this activity as the home activity so the home key comes back here.
      policy.addPersistentPreferredActivity(admin, f, new ComponentName(this, MainActivity.class));
      // Starts lock task only when it is not already locked, since this runs on every resume.
      if (((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_LOCKED) startLockTask();
    } catch (RuntimeException ignored) { Toast.makeText(this, "Este equipo no permitió activar el bloqueo completo.", Toast.LENGTH_LONG).show(); }
  }
  /**
   * Leaves lock task before handing the screen to settings; errors are ignored.
   */
  private void pauseKiosk() { try { stopLockTask(); } catch (RuntimeException ignored) {} }

  private void welcome() {
    // Both buttons set setup_seen, so the welcome appears once; the positive one also enables
    // autostart and opens home settings.
    if (dialogShowing) return; dialogShowing = true;
    new AlertDialog.Builder(this).setTitle("ESCRYN al encender").setMessage("Activa el inicio automático una vez. Luego las promociones se abren al encender el equipo. Elige ESCRYN TV como aplicación de inicio cuando Android lo solicite.")
        .setPositiveButton("Activar inicio automático", (d, b) -> { prefs.edit().putBoolean("setup_seen", true).putBoolean("autostart", true).apply(); openHome(); })
        .setNegativeButton("Después", (d, b) -> prefs.edit().putBoolean("setup_seen", true).apply()).setOnDismissListener(d -> dialogShowing = false).show();
  }

  /**
   * Pairs pauseForSettings with resumeAfterSettings: on success onResume makes the resume call on
   * return, otherwise it happens here before the permission help is shown.
   */
  private void openHome() { pauseKiosk(); WakeReturnService.pauseForSettings(); try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); } catch (ActivityNotFoundException e) { WakeReturnService.resumeAfterSettings(); startupHelp(); } }

  private void startupHelp() {
    // Uses the same pause and resume pairing for the overlay permission screen; "Volver" only
    // closes the dialog.
    new AlertDialog.Builder(this).setTitle("Permiso de inicio automático").setMessage("Para que ESCRYN vuelva al pulsar Home o al encender la pantalla, permite Mostrar sobre otras apps en los ajustes de Android. El permiso permite abrir el reproductor desde segundo plano. La TV puede aplicar restricciones adicionales.")
        .setPositiveButton("Abrir permiso", (d, b) -> { pauseKiosk(); WakeReturnService.pauseForSettings(); try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); } catch (ActivityNotFoundException e) { WakeReturnService.resumeAfterSettings(); Toast.makeText(this, "Busca Mostrar sobre otras apps en los ajustes de la TV.", Toast.LENGTH_LONG).show(); } })
        .setNegativeButton("Volver", null).show();
  }

  /**
   * With create true it collects a new PIN and hands it to confirmPin; otherwise it checks the
   * entered PIN against the stored hash.
   */
  private void promptPin(boolean create) {
    if (dialogShowing) return;
    // The lockout applies only to verifying, not to creating a PIN.
    long now = System.currentTimeMillis(); if (!create && now < prefs.getLong("retry_after", 0)) { Toast.makeText(this, "Espera un minuto antes de volver a intentar.", Toast.LENGTH_LONG).show(); return; }
    dialogShowing = true; EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); input.setSingleLine(); input.setHint("6 a 12 números");
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(create ? "Crear PIN de administrador" : "Acceso de administrador")
        .setMessage(create ? "Este PIN protege los ajustes y la salida de ESCRYN. Guárdalo: no hay un PIN universal. El bloqueo de Inicio requiere un equipo administrado." : "Introduce tu PIN para abrir los ajustes.").setView(input)
        .setPositiveButton(create ? "Continuar" : "Entrar", null).setNegativeButton("Cancelar", null).create();
    dialog.setOnDismissListener(d -> dialogShowing = false);
    // The positive button's click handler is replaced after show, so bad input keeps the dialog
    // open instead of the default auto-dismiss.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String pin = input.getText().toString(); if (!PinHash.valid(pin)) { input.setError("Usa de 6 a 12 números"); return; }
      if (create) { dialog.dismiss(); confirmPin(pin); return; }
      // A match clears the failure counters, opens a 120-second admin window, replaces any pending
      // relock, syncs the page and opens the admin menu. A miss raises failed_pin; the fifth miss
      // in a row sets retry_after to now plus 60 s, resets the count to 0 and closes the dialog.
      if (PinHash.verify(pin, prefs.getString("pin_hash", null))) { prefs.edit().remove("retry_after").remove("failed_pin").apply(); adminUntil = System.currentTimeMillis() + 120_000; ui.removeCallbacks(relock); ui.postDelayed(relock, 120_000); syncProtection(); dialog.dismiss(); adminMenu(); }
      else { int failed = prefs.getInt("failed_pin", 0) + 1; SharedPreferences.Editor e = prefs.edit(); if (failed >= 5) { e.putLong("retry_after", System.currentTimeMillis() + 60_000).putInt("failed_pin", 0); e.apply(); dialog.dismiss(); Toast.makeText(this, "Demasiados intentos. Espera un minuto.", Toast.LENGTH_LONG).show(); } else { e.putInt("failed_pin", failed).apply(); input.setText(""); input.setError("PIN incorrecto"); } }
    }));
    dialog.show();
  }

  /**
   * The second entry must equal the first exactly. Then the hash from PinHash.create is stored,
   * any admin window is closed and kiosk locking is applied.
   */
  private void confirmPin(String pin) {
    dialogShowing = true; EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); input.setSingleLine();
    AlertDialog d = new AlertDialog.Builder(this).setTitle("Repite el PIN").setView(input).setPositiveButton("Proteger ESCRYN", null).setNegativeButton("Cancelar", null).create();
    d.setOnDismissListener(x -> dialogShowing = false);
    // Any exception while hashing or saving keeps the dialog open with an error, and no PIN is
    // stored.
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { if (!pin.equals(input.getText().toString())) { input.setError("Los PIN no coinciden"); return; } try { prefs.edit().putString("pin_hash", PinHash.create(pin)).apply(); adminUntil = 0; d.dismiss(); syncProtection(); applyKiosk(); Toast.makeText(this, managed() ? "Modo kiosco activado" : "Ajustes protegidos. Inicio y otras apps dependen de Android.", Toast.LENGTH_LONG).show(); } catch (Exception e) { input.setError("No se pudo guardar el PIN"); } }));
    d.show();
  }

  /**
   * With no PIN set, the admin menu opens without a prompt.
   */
  private void menu() { if (protectedMode()) promptPin(false); else adminMenu(); }
  private void adminMenu() {
    // Device owner status takes precedence over being the home app in the title text.
    String mode = managed() ? "Equipo administrado: bloqueo completo disponible" : isHome() ? "ESCRYN es la aplicación de inicio" : "Activa ESCRYN como aplicación de inicio";
    boolean autoRestore = prefs.getBoolean(WakeReturnService.RETURN_ON_WAKE, false);
    String[] items = { "Volver a las promos", "Activar inicio automático", "Permiso alternativo de inicio", "Mantener ESCRYN en pantalla: " + (autoRestore ? "Activado" : "Desactivado"), "Proteger ajustes / cambiar PIN", "Recargar reproductor", "Ajustes del dispositivo", "Desactivar inicio automático y salir" };
    // Items 1 to 7 work as follows. Item 1 turns on autostart and then locks the kiosk or opens
    // home settings. Item 3 toggles return_on_wake, forces autostart when enabling, and reverts if
    // syncState reports failure. Item 4 sets a new PIN. Item 6 opens settings with the same pause
    // and resume pairing. Item 7 turns off autostart, lifts lock task and home pinning on managed
    // devices or points to home settings, then finishes.
    new AlertDialog.Builder(this).setTitle("ESCRYN TV · " + mode).setItems(items, (d, w) -> {
      // Item 0 closes the admin window at once and relocks; the pending relock later repeats this
      // harmlessly.
      if (w == 0) { adminUntil = 0; syncProtection(); applyKiosk(); }
      else if (w == 1) { prefs.edit().putBoolean("autostart", true).apply(); WakeReturnService.syncState(this); if (managed() && protectedMode()) applyKiosk(); else openHome(); }
      else if (w == 2) startupHelp();
      else if (w == 3) { boolean next = !prefs.getBoolean(WakeReturnService.RETURN_ON_WAKE, false); SharedPreferences.Editor e = prefs.edit().putBoolean(WakeReturnService.RETURN_ON_WAKE, next); if (next) e.putBoolean("autostart", true); e.apply(); if (!WakeReturnService.syncState(this)) { prefs.edit().putBoolean(WakeReturnService.RETURN_ON_WAKE, false).apply(); Toast.makeText(this, "La TV bloqueó el servicio de regreso automático.", Toast.LENGTH_LONG).show(); } else if (!next || BootReceiver.hasBackgroundLaunchPermission(this)) Toast.makeText(this, next ? "Regreso automático activado. Pulsa Home para probar." : "Regreso automático desactivado.", Toast.LENGTH_LONG).show(); else startupHelp(); }
      else if (w == 4) promptPin(true);
      else if (w == 5) web.reload();
      else if (w == 6) { pauseKiosk(); WakeReturnService.pauseForSettings(); try { startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (ActivityNotFoundException e) { WakeReturnService.resumeAfterSettings(); Toast.makeText(this, "Ajustes no disponibles", Toast.LENGTH_SHORT).show(); } }
      else if (w == 7) { prefs.edit().putBoolean("autostart", false).apply(); WakeReturnService.syncState(this); pauseKiosk(); if (managed()) { policy.clearPackagePersistentPreferredActivities(admin, getPackageName()); policy.setLockTaskPackages(admin, new String[0]); } else if (isHome()) { Toast.makeText(this, "Selecciona la aplicación de inicio original para salir de ESCRYN.", Toast.LENGTH_LONG).show(); try { startActivity(new Intent(Settings.ACTION_HOME_SETTINGS)); } catch (ActivityNotFoundException ignored) {} } finish(); }
    }).show();
  }

  /**
   * The menu key is consumed and opens the menu, PIN-guarded when protected.
   */
  @Override public boolean onKeyDown(int key, KeyEvent event) { if (key == KeyEvent.KEYCODE_MENU) { menu(); return true; } return super.onKeyDown(key, event); }
  /**
   * Back never leaves the player; it opens the menu instead.
   */
  @Override public void onBackPressed() { menu(); }
  /**
   * Restarts the service's return behaviour before syncing it, reapplies lock task after any visit
   * to settings, and resumes videos; rejected play() promises are swallowed.
   */
  @Override public void onResume() { super.onResume(); resumed = true; playerVisible = true; WakeReturnService.resumeAfterSettings(); WakeReturnService.syncState(this); immersive(); applyKiosk(); if (web != null) { web.onResume(); web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.play().catch(()=>{}));", null); } }
  /**
   * Videos are paused before the WebView's own pause.
   */
  @Override public void onPause() { resumed = false; playerVisible = false; if (web != null) { web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause());", null); web.onPause(); } super.onPause(); }
  /**
   * Tells WakeReturnService that the player is no longer on screen.
   */
  @Override public void onStop() { super.onStop(); WakeReturnService.playerHidden(this); }
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus && resumed) immersive(); }
  /**
   * Drops the pending relock; shutdown lets queued downloads finish but accepts no new ones.
   */
  @Override public void onDestroy() { ui.removeCallbacksAndMessages(null); downloads.shutdown(); if (web != null) web.destroy(); super.onDestroy(); }

  /**
   * Its methods run on the WebView's bridge thread, not the UI thread, which is why the state it
   * shares is volatile or synchronized.
   */
  public final class CacheBridge {
    /**
     * Configuration is allowed when no PIN is set, or while the admin window is open.
     */
    @JavascriptInterface public boolean canConfigure() { return !protectedMode() || System.currentTimeMillis() < adminUntil; }
    @JavascriptInterface public void cacheMedia(String remoteUrl) {
      // URLs outside the approved media location are ignored without error.
      Uri uri = Uri.parse(remoteUrl); if (!allowedMedia(uri)) return;
      // Skips already cached files, and claims the URL so a second call during the download
      // returns at once.
      File target = cacheFile(remoteUrl); if (target.isFile() || !downloading.add(remoteUrl)) return;
      downloads.execute(() -> {
        // Data goes to a .part file first, so a partial download never looks cached; the finally
        // block deletes it, disconnects and releases the claim.
        File temp = new File(target.getPath() + ".part"); HttpURLConnection c = null;
        // Redirects are not followed, so a 3xx counts as failure. A declared length over 50 MB is
        // rejected (an unknown length of -1 passes), as is any type other than image or video.
        try { c = (HttpURLConnection) new URL(remoteUrl).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(30_000); if (c.getResponseCode() != 200 || c.getContentLengthLong() > 50L * 1024 * 1024) return; String type = c.getContentType(); if (type == null || (!type.startsWith("image/") && !type.startsWith("video/"))) return;
          // Enforces the 50 MB cap while streaming, which covers responses with unknown length.
          try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) { byte[] b = new byte[65536]; long total = 0; for (int n; (n = in.read(b)) != -1;) { total += n; if (total > 50L * 1024 * 1024) throw new IOException("Too large"); out.write(b, 0, n); } }
          // Keeps only the type before any parameters, so "video/mp4; codecs=x" is stored as
          // "video/mp4". It is written before the rename, so the data file never appears without
          // its sidecar.
          try (OutputStream meta = new FileOutputStream(target.getPath() + ".mime")) { meta.write(type.split(";")[0].getBytes("UTF-8")); }
          // The rename commits the entry; trimming afterwards can evict older files, or this one
          // if it alone exceeds the limit.
          if (!temp.renameTo(target)) throw new IOException("Cache commit failed"); trimCache();
        } catch (IOException ignored) { } finally { if (c != null) c.disconnect(); temp.delete(); downloading.remove(remoteUrl); }
      });
    }
  }
}
