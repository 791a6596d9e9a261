package com.velrotor.reader.utilities;

import android.text.Html;
import android.util.Patterns;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.strings.Replace;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public final class StringHelper {

  private static final String TAG = StringHelper.class.getSimpleName();

  private StringHelper() {}
	/**
	 * Hex digits are lower case, and each byte is padded to two digits, so 0x0a gives "0a".
	 * string.getBytes() uses the platform default charset.
	 */
	public static String md5(String string) {
		try {
			MessageDigest instance = MessageDigest.getInstance("MD5");
			instance.update(string.getBytes());
			byte [] digest = instance.digest();
			StringBuilder sb_hex = new StringBuilder();
			for (byte b : digest) {
				String hex_value = Integer.toHexString(0xff & b);
				while (hex_value.length() < 2) {
					hex_value = "0" + hex_value;
				}
				sb_hex.append(hex_value);
			}
			return sb_hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			L.debug(TAG, "MD5 not available");
			// Without MD5 this returns the decimal hashCode instead, which is not 32 hex digits.
			return string.hashCode() + "";
		}
	}
	
	/**
    * Capitalize first letter in a string 
    * 
    * @param str The input string
    * @return A capitalized string
    */
   public static String capitalize(String str) {
     // Null and empty input come back unchanged.
     if (str == null || str.length() == 0) {
       return str;
     }
     Character ch = Character.toUpperCase(str.charAt(0));
     if (str.length() == 1) {
       str = ch.toString();
     } else {
       str = ch.toString() + str.subSequence(1, str.length());
     }
     return str;
   }
  
  /**
   * Join elements in an array to a string
   *
   * @param list The list to join
   * @param delimiter The delimiter to use when joining
   * @return The resulting joined string
   */
  public static String joinArray(Object[] list, String delimiter) {
  	// A null array gives "". Null elements are added as the text "null".
  	return list == null ? "" : joinList(Arrays.asList(list), delimiter);
  }
  
  /**
   * Join elements in a List to a string
   *
   * @param list The list to join
   * @param delimiter The delimiter to use when joining
   * @return The resulting joined string
   */
  public static String joinList(List<Object> list, String delimiter) {
  	StringBuilder sb = new StringBuilder();
  	boolean isFirst = true;
  	
  	if (list != null && list.size() > 0) {
  		for (Object current : list) {
  			if (!isFirst) {
  				sb.append(delimiter);
  			} else {
  				isFirst = false;
  			}
  			sb.append(current);
  		}
  	}
  	
  	return sb.toString();
  }
  
  /**
   * Strip HTML tags
   *
   * @param html The HTML to strip
   * @return The resulting string
   */
  public static String stripHtml(String html) {
  	return html == null ? "" : Html.fromHtml(html).toString();
  }
  
  /**
   * Collapses the line breaks and runs of white space that content XML and JSON text carry into
   * single spaces and trims the result; null gives an empty string.
   */
  public static String cleanText(String text) {
  	return text == null ? "" : text.replaceAll("\\s+", " ").trim();
  }

  /**
   * Get the additional customers with ads from the resources
   *
   * @return The additional customers with ads
   */
  public static String getAdditionalCustomersWithAds() {
  	return Application.getAppResources().getString(R.string.additional_customers_with_ads);
  }
  
  /**
   * Get the configured search language, checked against the searchable languages.
   *
   * @return the search language, or an empty string if none is set up.
   */
  public static String getSearchLanguage() {
  	String searchLanguage = Application.getAppResources().getString(R.string.search_language);
  	if (searchLanguage.length() > 0) {
			// We have a value. Check that it is valid, then return it.
			final String[] languages = Application.getAppResources().getStringArray(R.array.searchable_languages);
			if (!Arrays.asList(languages).contains(searchLanguage)) {
				throw new InvalidConfigurationException(Application.getAppResources().getString(R.string.log_error_invalid_search_language) + searchLanguage);
			}
		} else {
			L.warn(TAG, Application.getAppResources().getString(R.string.log_warning_missing_search_language_set_up));
		}
  	
  	return searchLanguage;
  }
  
  /**
   * Build the forgotten password URL
   * @param email the email
   * @return the forgotten password URL
   */
  public static String buildForgottenPasswordUrl(String email) {
  	final String configUuid = Application.getAppResources().getString(R.string.forgotten_password_login_url);
  	// The email is passed into the EMAIL placeholder.
  	final String url = URLHelper.applyReplacements(Replace.from(configUuid)).put("EMAIL", email).format().toString();
		return url;
  }
  
  /**
   * Check if email is valid.
   * @param target the email
   */
  public static boolean isValidEmail(CharSequence target) {
  	if (target == null) {
			return false;
		} else {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
  }
}
