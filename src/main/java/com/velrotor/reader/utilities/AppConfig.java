/*
 * Keeps one Config in a singleton built when the class loads, taken from a downloaded file in
 * internal storage or, failing that, from a bundled asset with the same name.
 * updateConfigFromServer asks the settings endpoint and, when the server reports a change, swaps
 * in a new Config, resets volatile resources and writes it to the file so the next load reads it.
 * reload rebuilds the singleton from storage, and deleteDownloadedConfig removes the file so that
 * a later reload falls back to the asset.
 */
package com.velrotor.reader.utilities;

import android.content.res.Resources;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.config.Config;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.android.VolatileResources;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.storage.InternalStorage;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig
{
  private static final String TAG = AppConfig.class.getSimpleName();
  /**
   * Created in the static initialiser, so the first use of AppConfig reads storage, and the app
   * context must already be available.
   */
  private static AppConfig instance = new AppConfig();
  private Config config;

  private AppConfig()
  {
    File config_file = new InternalStorage().getFile(Application.getAppContext().getString(R.string.app_config_file));
    // The bundled asset is used when the downloaded file is missing or empty, or when build-config
    // mode is on, so in that mode downloaded settings are never read.
    if (!config_file.exists() || config_file.length() <= 0 || DebugPrefsUtilKt.isBuildConfigMode()) {
      this.config = new Config(loadDefaultConfig());
    } else {
      try {
        String content = IOUtils.toString(new FileInputStream(config_file), Charsets.UTF_8.name());
        JSONObject json = new JSONObject(content);
        config = new Config(json);
      } catch (Exception ex) {
        L.error(TAG, ex.getMessage(), ex);
        this.config = new Config(loadDefaultConfig());
      }
    }
  }

  public static Config getConfig()
  {
    return instance.config;
  }

  /**
   * Never returns null: an asset that can't be opened becomes an empty string, which then fails
   * parsing, and any parse failure yields an empty JSONObject.
   */
  private JSONObject loadDefaultConfig()
  {
    String defaultConfig;
    try
    {
      InputStream instream = Application.getAppContext().getAssets().open(Application.getAppContext().getString(R.string.app_config_file));
      if (instream != null) {
        defaultConfig = IOUtils.toString(instream, Charsets.UTF_8.name());
      } else defaultConfig = "";
    } catch (IOException ex) {
      defaultConfig = "";

      L.error(TAG, ex.getMessage(), ex);
    }
    JSONObject returnData;
    try
    {
      returnData = new JSONObject(defaultConfig);
    } catch (JSONException ex) {
      L.error(TAG, ex.getMessage(), ex);
      returnData = new JSONObject();
    }
    return returnData;
  }

  public static boolean updateConfigFromServer()
  {
    boolean resetDone = false;

    // Offline returns false without a request, the same result as an unchanged config.
    if (!NetworksUtilityKt.isNetworkConnected()) {
      return false;
    }

    Response response = null;
    try {
      Resources resources = Application.getAppResources();
      String configuration = Application.getAppContext().getString(R.string.url_app_settings);
      // Test mode sends a test version tag: "-debug" is removed and "-test" appended, e.g.
      // "3.4.1-debug" becomes "3.4.1-test", and CONFIGURATION is left empty.
      if (DebugPrefsUtilKt.isTestMode()) {
        String version = Application.getVersionName();
        version = version.replaceAll("-debug", "");
        version += "-test";
        configuration = URLHelper.applyReplacements(Replace.from(configuration))
          .put("VERSION", version)
          .put("CONFIGURATION", "")
          .format()
          .toString();
      } else {
        // Otherwise the configuration id stored after the last applied change is sent, or the
        // resource default if none has been stored yet.
        configuration = URLHelper.applyReplacements(Replace.from(configuration))
          .put("CONFIGURATION", ReaderPreferenceUtilities.getStringOrDefault("configuration", Application.getAppContext().getString(R.string.configuration)))
          .format()
          .toString();
      }

      Request.Builder requestBuilder = new Request.Builder().url(configuration);
      // no-cache makes the HTTP layer revalidate with the server instead of answering from a
      // cached response.
      requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());
      response = URLHelper.execute(requestBuilder.build());
      String json = response.body().string();
      JSONObject requestData = new JSONObject(json);
      configuration = requestData.optString("configuration");
      boolean success = requestData.optBoolean("success");
      if (success) {
        boolean changed = requestData.optBoolean("changed");
        // Changed settings are ignored in build-config mode, matching the constructor, which then
        // always uses the asset.
        if (changed && DebugPrefsUtilKt.isBuildConfigMode() == false) {
          L.debug(TAG, "Got new config version: " + configuration);
          JSONObject configurationDiff = requestData.getJSONObject("diff");
          // The new Config is built from diff.changed_settings; a missing "diff" or
          // "changed_settings" key throws JSONException before this assignment, which is caught
          // below and leaves the old config and stored id in place.
          instance.config = new Config(configurationDiff.getJSONObject("changed_settings"));
          if (resources instanceof VolatileResources) {
            VolatileResources volatileRes = (VolatileResources) resources;
            // The reset happens only after the new config is in place; reload runs the same reset.
            volatileRes.reset();
          }
          saveConfigToFile();
          // Stored after the file is written; this id is what the next non-test request sends.
          ReaderPreferenceUtilities.putString("configuration", configuration);
          resetDone = true;
        }
        String status = requestData.optString("status");
        if (status.equals("beta")) {
          // The beta flag is set after saveConfigToFile, so it lives only in memory and is not in
          // the file written by this call.
          instance.config.putBoolean("beta_app", true);
        }
      }
    }
    catch (IOException ex) {
      L.error(TAG, ex.getMessage(), ex);
    }
    catch (JSONException ex) {
      L.error(TAG, ex.getMessage(), ex);
    }
    finally
    {
      Utils.closeQuietly(response);
    }
    // True only when a changed config was applied and saved; offline, caught errors, and
    // unsuccessful or unchanged responses give false.
    return resetDone;
  }

  public static void saveConfigToFile()
  {
    File config_file = new InternalStorage().getFile(Application.getAppContext().getString(R.string.app_config_file));
    try {
      // Overwrites the downloaded file with the current config; the constructor reads this file on
      // the next load.
      FileUtils.writeStringToFile(config_file, instance.config.toString(), Charsets.UTF_8.name());
    } catch (IOException ex) {
      L.error(TAG, ex.getMessage(), ex);
    }
  }

  /**
   * Returns true only if the file existed and was deleted; a missing file or a failed delete gives
   * false, and the in-memory config stays until reload.
   */
  public static boolean deleteDownloadedConfig()
  {
    try {
      File config_file = new InternalStorage().getFile(Application.getAppContext().getString(R.string.app_config_file));
      if (config_file.exists()) {
        if (config_file.delete()) {
          L.info(TAG, "Downloaded runtime configuration was removed");
          return true;
        }
        L.warn(TAG, "Downloaded runtime configuration couldn't be removed");
      }
    } catch (Exception ex) {
      L.error(TAG, ex.getMessage(), ex);
    }return false;
  }

  public static void reload()
  {
    // Rebuilds the singleton from storage, so after deleteDownloadedConfig it comes from the
    // bundled asset.
    instance = new AppConfig();
    Resources resources = Application.getAppResources();
    if (resources instanceof VolatileResources) {
      VolatileResources volatileRes = (VolatileResources) resources;
      volatileRes.reset();
    }
  }
}
