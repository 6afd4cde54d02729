/*
 * Persists the session, login flag, user profile, settings, last location and a token in the app's
 * default SharedPreferences under fixed keys. Each setter opens an editor and calls commit(),
 * which writes synchronously before returning, so a getter called right after sees the new value.
 * When a key is absent, the getters return a default: an empty string for text, false for the
 * login flag, true for the three switches and 0 for the order count.
 */
package com.valridex.odriver.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.valridex.odriver.connectivity.module.LoginResponse;

public class OmegaPreferences {

	private SharedPreferences prefs;

	public OmegaPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setXsession(String xsess) {
		prefs.edit().putString("cached_xsess", xsess).commit();
	}

	public String getXsession() {
		return prefs.getString("cached_xsess", "");
	}

	/**
	 * The Boolean is unboxed for putBoolean, so passing null throws a NullPointerException; the
	 * other Boolean setters behave the same way.
	 */
	public void setLoggedIn(Boolean isLoggedIn) {
		prefs.edit().putBoolean("cached_loggedin", isLoggedIn).commit();
	}

	public Boolean getLoggedIn() {
		return prefs.getBoolean("cached_loggedin", false);
	}
	
	/**
	 * Stores the LoginResponse as a Gson JSON string, and getAuthUserResponse parses it back using
	 * the same field mapping.
	 */
	public void setAuthUserResponse(LoginResponse authUser) {
		Gson gson = new Gson();
		String json = gson.toJson(authUser);
		prefs.edit().putString("cached_user_resp", json).commit();
	}
	
	/**
	 * With nothing stored, the key yields "", and Gson.fromJson returns null for empty input, so
	 * callers must handle a null result.
	 */
	public LoginResponse getAuthUserResponse(){
		Gson gson = new Gson();
		String json = prefs.getString("cached_user_resp", "");
		return gson.fromJson(json, LoginResponse.class);
	}
	
	public void setEnabledAlertAndVibration(Boolean enabledAlertAndVibration){
		prefs.edit().putBoolean("alertandvibration", enabledAlertAndVibration).commit();
	}

	public Boolean getEnabledAlertAndVibration() {
		return prefs.getBoolean("alertandvibration", true);
	}
	
	public void setEnableTracking(Boolean enableTracking){
		prefs.edit().putBoolean("enabletracking", enableTracking).commit();
	}
	
	public Boolean getEnabledTracking() {
		return prefs.getBoolean("enabletracking", true);
	}
	
	public void setDriverOnCall(Boolean driverOnCall){
		prefs.edit().putBoolean("driveroncall", driverOnCall).commit();
	}
	
	public Boolean getDriverOnCall() {
		return prefs.getBoolean("driveroncall", true);
	}
	
	public void setOrdersNumber(int ordersnumber) {
		prefs.edit().putInt("ordersnumber",ordersnumber).commit();	
	}

	public int getOrdersNumber() {
		return prefs.getInt("ordersnumber",0);
	}
	
	/**
	 * Coordinates are kept as strings, matching the string-typed coordinate parameters of the
	 * service calls.
	 */
	public void setLastLongitude(String longitude){
		prefs.edit().putString("lastlongitude", longitude).commit();
	}
	
	public String getLastLongitude() {
		return prefs.getString("lastlongitude", "");
	}
	public void setLastLatitude(String latitude){
		prefs.edit().putString("lastlatitude", latitude).commit();
	}
	
	public String getLastLatitude() {
		return prefs.getString("lastlatitude", "");
	}
	
	public void setToken(String token) {
		prefs.edit().putString("cached_token", token).commit();
	}

	public String getToken() {
		return prefs.getString("cached_token", "");
	}
	public void setLastUsername(String lastusername){
		prefs.edit().putString("lastusername", lastusername).commit();
	}
	
	public String getLastUsername() {
		return prefs.getString("lastusername", "");
	}
}
