/*
 * Static helpers shared across the app: device and screen queries, login data read through
 * PrefsUtils, toasts, hashing, folders under external storage, cache clearing, stream and file
 * copying, country lists and a per-key help dialog. The screen helpers build on each other:
 * getScreenOrientation and getScreenResolutions feed the two download-size methods. Tablet
 * detection is cached in a static field after its first call.
 */
package com.evrivio.panda.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.evrivio.panda.R;
import com.evrivio.panda.activity.SignupActivity;
import com.evrivio.panda.broadcast.Broadcast;
import com.evrivio.panda.dialogs.HelpDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Utils {
    /**
     * Upper bound for the countEntries counter kept by incrementCountEntries.
     */
    public static int MARKET_COUNT = 100;
    public static int SUGG_COUNT = 200;

    /**
     * True when the calling thread's looper is not the main looper, including threads that have no
     * looper.
     */
    public static boolean isAsync() {
        return !(Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * The message is wrapped in a new Exception and passed to the exception overload.
     */
    public static void log(String msg) {
        log(new Exception(msg));
    }

    public static void log(Exception ex) {
    }

    /**
     * Null until the first isTablet call, then holds the resource value for the rest of the
     * process.
     */
    private static Boolean isTablet = null;

    /**
     * Later calls ignore their context and return the first value read.
     */
    public static boolean isTablet(Context context) {
        if(isTablet == null)
            isTablet = context.getResources().getBoolean(R.bool.isTablet);

        return isTablet;
    }

    public static boolean isLandscape(Context context) {
        int screenOrientation = context.getResources().getConfiguration().orientation;

        return (screenOrientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public static void initTracker(Context context){
    }

    public static synchronized void tracker(Activity act, CharSequence screen){
    }

    public static synchronized void meta(Activity act, String category, String action, String label, long value)
    {
    }

    /**
     * Returns the device model followed by an identifier in brackets, as in "MODEL [uuid]".
     */
    public static String getAndroidId(Context ctx) {
        String deviceId = null;

        try {
            final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null result into the text "null", so the hashCode
            // calls below always have a string.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // The ANDROID_ID hash forms the high 64 bits; the device id hash shifted left 32 and
            // OR'd with the SIM serial hash forms the low 64 bits.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
            deviceId = deviceUuid.toString();
        } catch(Exception ex) {
            // Any failure, such as a missing phone permission, falls back to the raw ANDROID_ID.
            deviceId = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        return Build.MODEL + " [" + deviceId + "]";
    }

	/**
	 * The user code, nick and token are null when not stored; logoff removes them.
	 */
	public static String getUserCode(Context ctx) {
		return PrefsUtils.getString(ctx, "user_code", null);
	}

    public static String getUserNick(Context ctx) {
        return PrefsUtils.getString(ctx, "user_nick", null);
    }

    public static String getToken(Context ctx) {
		return PrefsUtils.getString(ctx, "login_token", null);
	}

	public static boolean isLogin(Context ctx) {
		return PrefsUtils.getBoolean(ctx, "login", false);
	}

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The resource-id toast defaults to long duration, while the string toast is always short.
     */
    public static void toast(Context context, int text) {
        toast(context, text, true);
    }

	public static void toast(Context context, int text, boolean longDuration) {
		if(longDuration)
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static String getLocale() {
		Locale l = Locale.getDefault();
		return l.toString();
	}

	/**
	 * Matches any locale string beginning with "pt", so pt_PT passes as well as pt_BR.
	 */
	public static boolean isBrazil() {
		Locale l = Locale.getDefault();
		return l.toString().toLowerCase().startsWith("pt");
	}

	/**
	 * Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; with CLEAR_TASK the
	 * existing task is emptied so SignupActivity becomes its only activity.
	 */
	public static void toSignupActivity(Context ctx) {
		Intent intent = new Intent(ctx, SignupActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.getApplicationContext().startActivity(intent);
	}

	/**
	 * Returns the SHA-512 digest of the password's bytes as 128 lowercase hex characters, two per
	 * digest byte.
	 */
	public static String generateHash(String password) {
		String s = "";
		MessageDigest md;
		byte[] mb;
		try {
			md = MessageDigest.getInstance("SHA-512");
			md.update(password.getBytes());
			mb = md.digest();
			for (int i = 0; i < mb.length; i++) {
				byte temp = mb[i];
				// toHexString sign-extends negative bytes, so byte 0x80 gives "ffffff80"; padding
				// and then keeping the last two characters yields "80", and 0x0a yields "0a".
				String s1 = Integer.toHexString(temp);
				while (s1.length() < 2) {
					s1 = "0" + s1;
				}
				s1 = s1.substring(s1.length() - 2);
				s += s1;
			}
		} catch (NoSuchAlgorithmException e) {
			System.out.println("ERROR: " + e.getMessage());
		}
		return s;
	}

	/**
	 * BigInteger drops leading zeros, so the hex text is shorter than 32 characters when the
	 * digest begins with zero nibbles; a first byte 0x0f starts the result with "f".
	 */
	public static String md5(String value) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return new BigInteger(1, md.digest(value.getBytes())).toString(16);
	}


	public static String getAndroidVersionName(Context ctx) {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the package's versionCode as text, or "0" when the package info cannot be found.
	 */
	public static String getVersionLevel(Context ctx) {
		String s;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			s = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("TALK", "Erro ao obter o nome da versão: " + e.getMessage());
			s = "0";
		}
		return s;
	}

	public static int DipToPixel(Context context, int dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Example: 16 dp at 480 dpi gives 16 × 3 = 48 px; Math.round settles fractional results
		// from other densities.
		float px = dp * (metrics.densityDpi / 160f);
		return Math.round(px);
	}

	/**
	 * Compares the default display's current width and height, so the result follows the present
	 * rotation; equal sides count as square.
	 */
	public static int getScreenOrientation(Activity activity) {
		int orientation;
		Display getOrient = activity.getWindowManager().getDefaultDisplay();
		// Retorna 1 para retrato, 2 para paisagem e 3 quadrado
		if (getOrient.getWidth() == getOrient.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (getOrient.getWidth() < getOrient.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * Sends a local broadcast on Broadcast.ID with cmd "menu" for receivers registered on that
	 * action.
	 */
	public static void updateMenu(Context context) {
		Intent push = new Intent(Broadcast.ID);
		push.putExtra("cmd", "menu");
		LocalBroadcastManager.getInstance(context).sendBroadcast(push);
	}

	/**
	 * Reports true when mobile is connected or Wi-Fi is connected or connecting; any exception,
	 * such as a null NetworkInfo for a network type the device lacks, also gives true.
	 */
	public static boolean hasNetworkConnection(Context ctx) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                    || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
                    || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING)
                return true;
        } catch(Exception ex) {
            return true;
        }
		return false;
	}

    /**
     * Follows the same rule as getFolder: the folder is created on demand, and the result is null
     * when external storage is not mounted.
     */
    public static File getImageFolder() {
        File result = null;
        if (isExternalStorage()) {
            result = new File(Environment.getExternalStorageDirectory() + "/TalkMoreMob/TalkMoreMob Images");
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        return result;
    }

    public static File getAudioFolder() {
        return getFolder("TalkMoreMob Audios");
    }

	/**
	 * Reads UTF-8 text in 1024-char chunks until end of stream; any error returns null. The stream
	 * is left open.
	 */
	public static String streamToString(InputStream inputStream) {
		try {
			char[] buffer = new char[1024];
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(inputStream, "UTF-8");
			while (true) {
				int rsz = in.read(buffer, 0, buffer.length);
				if (rsz < 0)
					break;
				out.append(buffer, 0, rsz);
			}
			return out.toString();
		} catch (Exception e) {
            e.printStackTrace();
		}
		return null;
	}

	public static File getSharedImageFolder() {
		return null;
	}

	/**
	 * Returns the Cache folder from getFolder, independent of the context.
	 */
	public static File getCacheFolder(Context ctx) {
		return getFolder("Cache");
	}

	public static boolean isExternalStorage() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * A folder under getInitialFolder(), made when missing; null without external storage.
     */
    private static File getFolder(String name) {
        File result = null;
        if (isExternalStorage()) {
            result = new File(getInitialFolder(), name);
            if (!result.exists()) {
                result.mkdirs();
            }
        }
        return result;
    }

    private static File getInitialFolder() {
        return new File(Environment.getExternalStorageDirectory() + "/TalkMoreMob");
    }

    /**
     * Empties the internal cache directory and then the external Cache folder; errors are
     * swallowed, so callers get no failure signal.
     */
    public static void clearCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null) {
				deleteDir(dir);
			}

            deleteDir(getCacheFolder(context));

		} catch (Exception e) {
		}
	}

	/**
	 * Deletes files depth first and stops at the first failed child. A directory reaches the final
	 * line with isDirectory true and returns true, so directories themselves stay; for
	 * cache/a/b.txt, b.txt goes while cache and a remain.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return !dir.isDirectory() ? dir.delete() : true;
	}

	/**
	 * Counts up by one per call and stops at MARKET_COUNT, so after 100 calls the stored value
	 * stays at 100.
	 */
	public static void incrementCountEntries(Context ctx) {
		int countEntries = PrefsUtils.getInt(ctx, "countEntries", 0);
        if(countEntries < Utils.MARKET_COUNT) {
            countEntries++;
            PrefsUtils.setInt(ctx, "countEntries", countEntries);
        }
	}

	/**
	 * Element 0 is the width and element 1 the height in pixels of the default display; both are 0
	 * if the metrics cannot be read.
	 */
	public static int[] getScreenResolutions(Context context) {
        int[] resolutions = new int[2];
        try {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
            resolutions[0] = displayMetrics.widthPixels;
            resolutions[1] = displayMetrics.heightPixels;
        } catch(Exception ex) {
            resolutions[0] = 0;
            resolutions[1] = 0;
        }
        return resolutions;
	}

    public static int getScreenWidth(Context context) {
        return getScreenResolutions(context)[0];
    }

    public static int getScreenHeight(Context context) {
        return getScreenResolutions(context)[1];
    }

    /**
     * Cycles through 1 to 10000: a stored 0 returns 1, while a stored 9999 returns 10000 and
     * resets the stored value to 0.
     */
    public static int getNewNotificationId(Context context) {
        int notificationId = PrefsUtils.getInt(context, "notification_id", 0);
        if(++notificationId < 10000) {
            PrefsUtils.setInt(context, "notification_id", notificationId);
        } else {
            PrefsUtils.setInt(context, "notification_id", 0);
        }
        return notificationId;
    }

	public static boolean checkName(String name) {
		return true;
	}

	/**
	 * Nothing happens when no view holds focus, since the window token comes from that view.
	 */
	public static void closeKeyboard(Activity act) {
		View view = act.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The runnable runs at once on the calling thread, so the animation starts synchronously in
	 * this call.
	 */
	public static void buttonScaleAnimation(View v, Context context) {
		final View view = v;
		final Context ctx = context;
		Runnable handlerTask = new Runnable() {
			@Override
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.scale_in);
				view.startAnimation(anim);
			}
		};
		handlerTask.run();
	}

    /**
     * Returns the shorter screen side in pixels as text: the width in portrait, the height in
     * landscape; a square display keeps "L". Example: 1080×1920 in portrait gives "1080".
     */
    public static String getSizeToDownloadForScreen(Activity act)
    {
        String sizeToDownload = "L";
        int screenOrientation = Utils.getScreenOrientation(act);
        if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            sizeToDownload = ""+Utils.getScreenWidth(act);
        } else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            sizeToDownload = ""+Utils.getScreenHeight(act);
        }
        return sizeToDownload;
    }

    /**
     * Half the shorter screen side, such as 540 for 1080×1920; a square display gives 0.
     */
    public static int getSizeToDownloadForHalfScreen(Activity act)
    {
        int sizeToDownload = 0;
        int screenOrientation = Utils.getScreenOrientation(act);
        if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            sizeToDownload = Utils.getScreenWidth(act)/2;
        } else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            sizeToDownload = Utils.getScreenHeight(act)/2;
        }
        return sizeToDownload;
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            // The source channel is opened read-only. A single transferTo call can copy fewer bytes
            // than count.
            source = new RandomAccessFile(sourceFile, "r").getChannel();
            destination = new RandomAccessFile(destFile, "rw").getChannel();

            long position = 0;
            long count = source.size();

            source.transferTo(position, count, destination);
            // Cuts what a longer, older destination held past the copied bytes.
            destination.truncate(count);
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Maps country display names in the default locale to codes from Locale.getCountry. Only
     * two-letter codes pass, so numeric region codes such as "419" are skipped, and a repeated
     * display name overwrites its earlier entry.
     */
    public static Map<String, String> getCountries() {
        Map<String, String> map = new HashMap<String, String>();

        Locale[] locales = Locale.getAvailableLocales();
        List<String> countriesList = new ArrayList<String>();
        for (Locale locale : locales) {
            String code = locale.getCountry().trim().toLowerCase();
            String country = locale.getDisplayCountry().trim();
            if(country.length() > 0 && code.length() == 2 && !countriesList.contains(country))
                map.put(country, locale.getCountry());
        }

        return map;
    }

    /**
     * Uses the same filter as getCountries, keeping each display name once, then sorts with the
     * default locale's Collator so names order by language rules rather than by char codes.
     */
    public static List<String> getCountriesList() {
        Locale[] locales = Locale.getAvailableLocales();
        List<String> countriesList = new ArrayList<String>();
        for (Locale locale : locales) {
            String code = locale.getCountry().trim().toLowerCase();
            String country = locale.getDisplayCountry().trim();
            if(country.length() > 0 && code.length() == 2 && !countriesList.contains(country))
                countriesList.add(country);
        }

        Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(countriesList, collator);
        return countriesList;
    }

    /**
     * A read or write error ends the copy with an unchecked exception; neither stream is closed.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try {
            final int buffer_size=1024;
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }


    /**
     * Shows the dialog only in Portuguese locales and only while the preference under key is
     * false; errors from resources or the dialog are swallowed.
     */
    public static void helpDialog(Context context, String key, int rtitle, int rmessage) {
        if(!isBrazil() || PrefsUtils.getBoolean(context, key, false))
            return;

        try {
            String title = context.getString(rtitle);
            String message = context.getString(rmessage);

            HelpDialog.createDialog(context, title, message, key);
        } catch(Exception ex) {
        }
    }

    /**
     * Country of the default locale, possibly empty; the context plays no part.
     */
    public static String getUserCountry(Context ctx) {
        return Locale.getDefault().getCountry();
    }
}
