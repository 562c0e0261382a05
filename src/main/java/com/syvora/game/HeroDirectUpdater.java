/*
 * Checks for, downloads and installs a newer build of the running app, driven by JSON commands
 * from Godot and reporting back through a queue of JSON events that Godot drains with poll. A
 * command to check fetches a signed manifest, verifies its Ed25519 signature and its fields, and
 * stores it in verified when it offers a higher version code than the installed one. A command to
 * download needs that stored manifest; it fetches the APK into the cache with resume support,
 * checks its size, SHA-256 and signing certificates, and stores the file in downloaded. A command
 * to install needs both, re-hashes the file and commits it through a PackageInstaller session
 * whose outcome arrives at a broadcast receiver. Check and download run one at a time on a single
 * worker thread, while install, the settings screen and the receiver run on the UI thread.
 */
package com.syvora.game;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HeroDirectUpdater extends GodotPlugin {
	private static final String TAG = "HeroDirectUpdater";
	private static final String PREFS = "hero_direct_updater";
	private static final String ACTION = "com.syvora.game.HERO_DIRECT_INSTALL_RESULT";
	/**
	 * Prefixed to the payload bytes before signature verification, so a signature is only accepted
	 * over this exact prefix followed by the payload.
	 */
	private static final byte[] DOMAIN =
			"MahjongAndroidDirect update manifest v1\n".getBytes(StandardCharsets.UTF_8);
	/**
	 * Upper bound in bytes on the manifest response; fetch refuses anything larger.
	 */
	private static final int MAX_MANIFEST = 65536;
	/**
	 * A single thread, so queued check and download commands never overlap and always run in
	 * arrival order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Shared by the worker, the UI thread and the install receiver; emit and poll are
	 * synchronized, so every access holds the plugin's lock.
	 */
	private final ArrayList<JSONObject> events = new ArrayList<>();
	private BroadcastReceiver receiver;
	/**
	 * Manifest from the last check that offered a newer version, or null; download and install
	 * both refuse to run without it.
	 */
	private JSONObject verified;
	private boolean loaded;
	private volatile boolean destroyed;
	/**
	 * Set by a cancel command or on destroy and read inside the download loop; volatile because it
	 * is written on the Godot thread and read on the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * APK that passed hash and signer checks in download; install reads it on the UI thread.
	 */
	private File downloaded;
	private String publicKey = "";
	private String manifestUrl = "";
	private String environment = "";
	private String origin = "";

	public HeroDirectUpdater(Godot godot) {
		super(godot);
	}

	private Activity activity() {
		return getActivity();
	}

	/**
	 * Reads the update settings from the application's manifest meta-data once. If no activity is
	 * attached yet it returns without setting loaded, so the next caller tries again.
	 */
	private synchronized void load() {
		if (loaded)
			return;
		var activity = activity();
		if (activity == null) {
			Log.w(TAG, "load: activity not attached yet");
			return;
		}
		var key = "";
		var url = "";
		var env = "";
		try {
			var app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			if (app.metaData != null) {
				key = app.metaData.getString("hero.direct.public_key", "");
				url = app.metaData.getString("hero.direct.manifest_url", "");
				env = app.metaData.getString("hero.direct.environment", "");
			}
		} catch (PackageManager.NameNotFoundException ignored) {}
		publicKey = key;
		manifestUrl = url;
		environment = env;
		// Only these two environment values give an origin; any other value leaves origin empty,
		// which makes configured false and makes check refuse.
		origin = env.equals("production") ? "https://updates.example"
				: env.equals("staging")
						? "https://updates-staging.example"
						: "";
		loaded = true;
		Log.i(TAG, "load: keyLength=" + publicKey.length() + " url=" + manifestUrl
				+ " environment=" + environment);
	}

	@Override
	public String getPluginName() {
		return TAG;
	}

	private boolean configured() {
		load();
		// All three are needed: a key to verify with, an https manifest URL, and an origin that
		// download URLs must start with.
		return !publicKey.isEmpty() && manifestUrl.startsWith("https://") && !origin.isEmpty();
	}

	@UsedByGodot
	public String config() {
		load();
		var payload = new JSONObject();
		try {
			// Any failure here, including a missing activity, is caught below and returns whatever
			// keys were already put, possibly an empty object.
			var pi = activity().getPackageManager().getPackageInfo(activity().getPackageName(), 0);
			payload.put("configured", configured()).put("package", activity().getPackageName())
					.put("environment", environment).put("version_code", versionCode(pi))
					.put("version_name", String.valueOf(pi.versionName)).put("can_install",
							activity().getPackageManager().canRequestPackageInstalls());
		} catch (Exception error) {
			Log.w(TAG, "config failed", error);
		}
		Log.i(TAG, "config: " + payload);
		return payload.toString();
	}

	@UsedByGodot
	public synchronized String poll() {
		// Copies and then clears, so each event is returned exactly once; with no events this
		// returns "[]".
		var result = new JSONArray(events);
		events.clear();
		return result.toString();
	}

	@UsedByGodot
	public void command(String raw) {
		JSONObject command;
		try {
			command = new JSONObject(raw);
		} catch (JSONException ignored) {
			return;
		}
		var operation = command.optString("operation");
		if (operation.equals("cancel")) {
			cancelled = true;
			return;
		}
		if (operation.equals("open_install_settings")) {
			activity().runOnUiThread(this::openInstallSettings);
			return;
		}
		worker.execute(() -> {
			try {
				// Cleared as each queued task starts, so only a cancel that arrives while a
				// download is running stops it.
				cancelled = false;
				switch (operation) {
					case "check" -> check();
					case "download" -> download();
					// Install is posted to the UI thread and catches its own errors, so the
					// catches below do not see them.
					case "install" -> activity().runOnUiThread(this::install);
					default -> emit("error", operation, "UNKNOWN_OPERATION", null);
				}
			} catch (Refused refused) {
				Log.w(TAG, operation + " refused: " + refused.code);
				emit("error", operation, refused.code, null);
			} catch (Exception error) {
				Log.w(TAG, operation + " failed", error);
				emit("error", operation, "UPDATE_UNAVAILABLE", null);
			}
		});
	}

	@Override
	public void onMainDestroy() {
		// Flagging cancel lets a running download stop at its next read; shutdownNow drops queued
		// commands, and destroyed makes emit drop any later events.
		destroyed = true;
		cancelled = true;
		worker.shutdownNow();
		unregister();
	}

	/**
	 * Every event has the same four keys; a null code becomes an empty string and null data an
	 * empty object.
	 */
	private synchronized void emit(String status, String operation, String code, JSONObject data) {
		if (destroyed)
			return;
		try {
			events.add(new JSONObject().put("status", status).put("operation", operation)
					.put("code", code == null ? "" : code).put("data",
							data == null ? new JSONObject() : data));
		} catch (JSONException ignored) {
			// Keys are constant, so put cannot fail here; a bridge error must not crash a game.
		}
	}

	private static long versionCode(PackageInfo info) {
		return info.getLongVersionCode();
	}

	private void check() throws Exception {
		Log.i(TAG,
				"check: configured=" + configured() + " environment=" + environment + " url="
						+ manifestUrl);
		if (!configured())
			throw new Refused("DIRECT_UPDATE_NOT_CONFIGURED");
		// The manifest must arrive whole within MAX_MANIFEST bytes over https without redirects
		// before any parsing.
		var raw = new String(fetch(new URL(manifestUrl), MAX_MANIFEST), StandardCharsets.UTF_8);
		var manifest = verifyManifest(raw);
		var installed =
				versionCode(activity().getPackageManager().getPackageInfo(activity().getPackageName(), 0));
		Log.i(TAG, "check: manifest verified; installed=" + installed + " offered="
				+ manifest.getLong("version_code"));
		var data = new JSONObject().put("version_name", manifest.getString("version_name"))
				.put("version_code", manifest.getLong("version_code")).put("size", manifest.getLong("size"))
				.put("notes", manifest.getString("notes")).put("required",
						installed < manifest.getLong("minimum_version_code")).put("metered", metered());
		// Only a strictly higher version is kept; for example installed 42 with offered 42 reports
		// current and clears verified, so a later download is refused.
		if (manifest.getLong("version_code") > installed) {
			verified = manifest;
			emit("available", "check", null, data);
		} else {
			verified = null;
			emit("current", "check", null, data);
		}
	}

	/**
	 * Signature first, then content: the payload is parsed only after the signature over DOMAIN
	 * plus payload checks out. Missing keys, bad Base64 and JSON errors all become
	 * MANIFEST_INVALID, while failed rules keep their own codes.
	 */
	JSONObject verifyManifest(String raw) throws Refused {
		try {
			var envelope = new JSONObject(raw);
			if (envelope.optInt("schema") != 1)
				throw new Refused("MANIFEST_SCHEMA");
			var payloadBytes = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
			var signatureBytes = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
			var keyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
			// A raw Ed25519 public key is 32 bytes and a signature is 64, so other lengths are
			// refused before verifying.
			if (keyBytes.length != 32 || signatureBytes.length != 64)
				throw new Refused("MANIFEST_SIGNATURE");
			var verifier = new Ed25519Signer();
			verifier.init(false, new Ed25519PublicKeyParameters(keyBytes, 0));
			verifier.update(DOMAIN, 0, DOMAIN.length);
			verifier.update(payloadBytes, 0, payloadBytes.length);
			if (!verifier.verifySignature(signatureBytes))
				throw new Refused("MANIFEST_SIGNATURE");
			var manifest = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
			var now = System.currentTimeMillis() / 1000;
			var expectedHash = manifest.getString("sha256");
			var downloadUrl = manifest.getString("url");
			if (manifest.getInt("schema") != 1 || !manifest.getString("product").equals("hero")
					|| !manifest.getString("package").equals(activity().getPackageName())
					|| !manifest.getString("environment").equals(environment)
					|| !manifest.getString("channel").equals("stable"))
				throw new Refused("MANIFEST_IDENTITY");
			// Allows the issue time to be up to 300 seconds ahead of the device clock; for example
			// issued_at 1000 is accepted from now 700 on, and refused once now reaches expires_at.
			if (now < manifest.getLong("issued_at") - 300
					|| now >= manifest.getLong("expires_at"))
				throw new Refused("MANIFEST_EXPIRED");
			// The download URL must sit under the configured origin in a folder named by the
			// lowercase hex hash, end in .apk, and carry no "..", query or fragment.
			if (!expectedHash.matches("[0-9a-f]{64}")
					|| !downloadUrl.startsWith(origin + "/" + expectedHash + "/")
					|| !downloadUrl.endsWith(".apk") || downloadUrl.contains("..")
					|| downloadUrl.indexOf('?') >= 0 || downloadUrl.indexOf('#') >= 0)
				throw new Refused("MANIFEST_URL");
			// size must fit in an int and be positive, and the minimum version may not exceed the
			// offered one.
			if (manifest.getLong("size") <= 0 || manifest.getLong("size") > Integer.MAX_VALUE
					|| manifest.getLong("minimum_version_code") > manifest
							.getLong("version_code"))
				throw new Refused("MANIFEST_VALUES");
			var prefs = activity().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
			var sequence = manifest.getLong("metadata_sequence");
			// Refuses a manifest older than the last accepted one by sequence or version; for
			// example stored sequence 5 refuses sequence 4.
			if (sequence < prefs.getLong("sequence", 0)
					|| manifest.getLong("version_code") < prefs.getLong("version_code", 0))
				throw new Refused("MANIFEST_ROLLBACK");
			// Stored only after every other rule passes, so a refused manifest never moves the
			// stored sequence or version.
			prefs.edit().putLong("sequence", sequence)
					.putLong("version_code", manifest.getLong("version_code")).apply();
			return manifest;
		} catch (Refused refused) {
			throw refused;
		} catch (Exception ignored) {
			throw new Refused("MANIFEST_INVALID");
		}
	}

	/**
	 * Reads at most limit bytes: the size is checked after each write, so exactly limit bytes pass
	 * and one more refuses. Redirects are off, so a redirect status counts as not OK.
	 */
	private byte[] fetch(URL url, int limit) throws Exception {
		if (!url.getProtocol().equals("https"))
			throw new Refused("INSECURE_URL");
		var connection = (HttpURLConnection) url.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(15_000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Refused("UPDATE_UNAVAILABLE");
			var output = new ByteArrayOutputStream();
			var buffer = new byte[8192];
			try (var input = connection.getInputStream()) {
				for (int read; (read = input.read(buffer)) > 0;) {
					output.write(buffer, 0, read);
					if (output.size() > limit)
						throw new Refused("RESPONSE_TOO_LARGE");
				}
			}
			return output.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private boolean metered() {
		try {
			var manager = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing service or any error is treated as metered.
			return manager == null || manager.isActiveNetworkMetered();
		} catch (Exception ignored) {
			return true;
		}
	}

	private File updateDirectory() {
		// The folder lives in the app's cache directory and is created on demand; mkdirs fails
		// quietly if it already exists.
		var directory = new File(activity().getCacheDir(), "direct_update");
		//noinspection ResultOfMethodCallIgnored
		directory.mkdirs();
		return directory;
	}

	private void askNotificationPermission() {
		// Notification permission exists as a runtime permission only from API 33.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			return;
		var thisActivity = activity();
		thisActivity.runOnUiThread(() -> {
			try {
				if (thisActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED)
					thisActivity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
							7351);
			} catch (RuntimeException ignored) {}
		});
	}

	private void download() throws Exception {
		if (verified == null)
			throw new Refused("NO_VERIFIED_UPDATE");
		askNotificationPermission();
		var manifest = verified;
		var size = manifest.getLong("size");
		var hash = manifest.getString("sha256");
		var directory = updateDirectory();
		var apk = new File(directory, hash + ".apk");
		var partial = new File(directory, hash + ".part");
		// Leaves only the files for the current hash, so files from older offers are removed
		// before downloading.
		for (var entry : directory.listFiles()) {
			if (!entry.equals(apk) && !entry.equals(partial))
				//noinspection ResultOfMethodCallIgnored
				entry.delete();
		}
		// A complete, matching APK from an earlier run is reused without downloading again, but
		// its package and signer are still checked.
		if (apk.isFile() && apk.length() == size && sha256(apk).equals(hash)) {
			checkPackage(apk, manifest);
			downloaded = apk;
			emit("ready", "download", null, new JSONObject().put("version_name",
					manifest.getString("version_name")));
			return;
		}
		// Resumes from a partial file shorter than size; for example 4000 bytes on disk of 10000
		// sends "Range: bytes=4000-". A full-size one is fetched again from the start.
		var offset = partial.isFile() && partial.length() < size ? partial.length() : 0;
		var connection =
				(HttpURLConnection) new URL(manifest.getString("url")).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(20_000);
		if (offset > 0)
			connection.setRequestProperty("Range", "bytes=" + offset + "-");
		try {
			var code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				throw new Refused("UPDATE_UNAVAILABLE");
			// A full 200 response means the server ignored the range, so the file is rewritten
			// from the start instead of appended to.
			if (code == HttpURLConnection.HTTP_OK)
				offset = 0;
			try (var input = connection.getInputStream();
					var output = new FileOutputStream(partial, offset > 0)) {
				var buffer = new byte[65536];
				long completed = offset, lastReport = 0;
				for (int read; (read = input.read(buffer)) > 0;) {
					// Checked once per read of up to 64 KiB, so a cancel stops the download after
					// at most one more chunk.
					if (cancelled || destroyed)
						throw new Refused("CANCELLED");
					completed += read;
					// More bytes than the manifest promised discards the partial file, so the next
					// attempt starts clean.
					if (completed > size) {
						//noinspection ResultOfMethodCallIgnored
						partial.delete();
						throw new Refused("DOWNLOAD_SIZE");
					}
					output.write(buffer, 0, read);
					var now = System.currentTimeMillis();
					// Progress events go out at most about every 250 ms to keep the event queue
					// small.
					if (now - lastReport > 250) {
						emit("progress", "download", null,
								new JSONObject().put("done", completed).put("size", size));
						lastReport = now;
					}
				}
			}
		} finally {
			connection.disconnect();
		}
		// A short file, for example after the stream closed early, or a hash mismatch discards the
		// partial file.
		if (partial.length() != size || !sha256(partial).equals(hash)) {
			//noinspection ResultOfMethodCallIgnored
			partial.delete();
			throw new Refused("DOWNLOAD_HASH");
		}
		// Renamed only after the hash matches, so a file named hash.apk always held verified bytes
		// when it was written.
		if (!partial.renameTo(apk))
			throw new Refused("DOWNLOAD_STORAGE");
		checkPackage(apk, manifest);
		downloaded = apk;
		emit("ready", "download", null, new JSONObject().put("version_name",
				manifest.getString("version_name")));
	}

	private static String sha256(File file) throws Exception {
		var digest = MessageDigest.getInstance("SHA-256");
		try (var input = new FileInputStream(file)) {
			var buffer = new byte[65536];
			for (int read; (read = input.read(buffer)) > 0;)
				digest.update(buffer, 0, read);
		}
		var hex = new StringBuilder();
		// Lowercase hex, two digits per byte, matching the manifest's 64-character pattern.
		for (var value : digest.digest())
			hex.append(String.format("%02x", value));
		return hex.toString();
	}

	/**
	 * The archive must name this package with the manifest's version code and be signed by exactly
	 * the same certificate set as the installed app, which must not be empty.
	 */
	private void checkPackage(File apk, JSONObject manifest) throws Exception {
		var packages = activity().getPackageManager();
		var archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNING_CERTIFICATES);
		var installed = packages.getPackageInfo(activity().getPackageName(),
				PackageManager.GET_SIGNING_CERTIFICATES);
		if (archive == null || !activity().getPackageName().equals(archive.packageName)
				|| versionCode(archive) != manifest.getLong("version_code"))
			throw new Refused("APK_IDENTITY");
		if (!signers(archive).equals(signers(installed)) || signers(installed).isEmpty())
			throw new Refused("APK_SIGNER");
	}

	private static Set<String> signers(PackageInfo info) throws Exception {
		var signingInfo = info.signingInfo;
		if (signingInfo == null)
			return new HashSet<>();
		// With several signers the current signer set is compared; with one, its signing history
		// is, so both sides must share the same rotation lineage.
		var certificates = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners()
				: signingInfo.getSigningCertificateHistory();
		var result = new HashSet<String>();
		if (certificates == null)
			return result;
		for (var certificate : certificates)
			result.add(Base64.encodeToString(
					MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()),
					Base64.NO_WRAP));
		return result;
	}

	private void openInstallSettings() {
		var intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + activity().getPackageName()));
		// Needed when starting an activity from a context that may not be in the current task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity().startActivity(intent);
	}

	/**
	 * Runs on the UI thread and reports every outcome, including its own errors, as an event
	 * rather than throwing.
	 */
	private void install() {
		try {
			if (downloaded == null || !downloaded.isFile())
				throw new Refused("NO_DOWNLOADED_UPDATE");
			// Without the install permission it asks Godot to send the user to settings, instead
			// of failing.
			if (!activity().getPackageManager().canRequestPackageInstalls()) {
				emit("needs_permission", "install", "INSTALL_PERMISSION_REQUIRED", null);
				return;
			}
			// Hashed again here since the file may have changed on disk after download.
			if (verified == null || !sha256(downloaded).equals(verified.getString("sha256")))
				throw new Refused("DOWNLOAD_HASH");
			var packageInstaller = activity().getPackageManager().getPackageInstaller();
			var parameters =
					new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			parameters.setAppPackageName(activity().getPackageName());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
			var sessionId = packageInstaller.createSession(parameters);
			try (var session = packageInstaller.openSession(sessionId)) {
				try (var input = new FileInputStream(downloaded);
						var output = session.openWrite("update.apk", 0, downloaded.length())) {
					var buffer = new byte[65536];
					for (int read; (read = input.read(buffer)) > 0;)
						output.write(buffer, 0, read);
					session.fsync(output);
				}
				// Registered before commit so the result broadcast cannot arrive with no receiver.
				register();
				var finished = new Intent(ACTION).setPackage(activity().getPackageName());
				var flags = PendingIntent.FLAG_UPDATE_CURRENT
						| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
				var intent = PendingIntent.getBroadcast(activity(), sessionId, finished, flags);
				session.commit(intent.getIntentSender());
			}
			// Means only that the session was committed; installed or error follows from the
			// receiver.
			emit("installing", "install", null, null);
		} catch (Refused refused) {
			emit("error", "install", refused.code, null);
		} catch (Exception error) {
			Log.w(TAG, "install failed", error);
			emit("error", "install", "INSTALL_FAILED", null);
		}
	}

	/**
	 * At most one receiver exists; it stays registered until a final status arrives or the plugin
	 * is destroyed.
	 */
	private synchronized void register() {
		if (receiver != null)
			return;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				var status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
						PackageInstaller.STATUS_FAILURE);
				var message = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
				Log.i(TAG, "installer status=" + status + " message=" + message);
				// The system needs the user to confirm; the intent it supplies opens that prompt,
				// and the final result arrives later as a new broadcast.
				if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					Intent intent = result.getParcelableExtra(Intent.EXTRA_INTENT);
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity().startActivity(intent);
					}
				} else if (status == PackageInstaller.STATUS_SUCCESS) {
					emit("installed", "install", null, null);
					unregister();
				} else {
					// An aborted session, such as a declined prompt, reports INSTALL_CANCELLED;
					// every other failure status reports INSTALL_FAILED.
					emit("error", "install", status == PackageInstaller.STATUS_FAILURE_ABORTED
							? "INSTALL_CANCELLED" : "INSTALL_FAILED", null);
					unregister();
				}
			}
		};
		var filter = new IntentFilter(ACTION);
		// From API 33 a dynamic receiver must declare whether other apps may send to it; not
		// exported keeps it to this app's broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			activity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			activity().registerReceiver(receiver, filter);
	}

	private synchronized void unregister() {
		if (receiver == null)
			return;
		try {
			activity().unregisterReceiver(receiver);
		} catch (IllegalArgumentException ignored) {}
		receiver = null;
	}

	/**
	 * Carries a short code string that command and install copy into the error event's code field.
	 */
	private static final class Refused extends Exception {
		final String code;

		Refused(String code) {
			super(code);
			this.code = code;
		}
	}

}
