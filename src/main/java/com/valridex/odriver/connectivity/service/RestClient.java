package com.valridex.odriver.connectivity.service;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RestClient {

	private CMSService cmsService;
	
	private static final String BASE_URL = "https://delivery-api.example/api/v1";
	// The Java system property "odriver.api" points the app at another server, e.g. one on this machine.
	
	
	private static volatile RestClient instance;
	
	private RestClient(Context ctx) {		
		// Sign-in carries credentials in its body and requests the session in the query string, so they are not logged
		cmsService = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE)
				.setEndpoint(System.getProperty("odriver.api", BASE_URL)).setClient(new OkClient(getClient())).build()
				.create(CMSService.class);
	}
	
	/**
	 * Double-checked locking; it depends on instance being volatile so that no thread can see a
	 * partly built client. Only the first ctx passed is ever used to build the client.
	 */
	public static RestClient getInstance(Context ctx) {		
		if(instance == null) {
			synchronized (RestClient.class) {
				if(instance == null) {
					instance = new RestClient(ctx);
				}
			}
		}
		return instance;
	}

	public CMSService getCMSService() {
		return cmsService;
	}
	
	/**
	 * A one-minute connect timeout and a five-minute read timeout let slow responses finish
	 * instead of failing early.
	 */
	private OkHttpClient getClient() {
		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(1, TimeUnit.MINUTES);
		okHttpClient.setReadTimeout(5, TimeUnit.MINUTES);
		return okHttpClient;
	}
}
