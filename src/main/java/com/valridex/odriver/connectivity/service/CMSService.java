/*
 * Declares the server's HTTP calls so that Retrofit's RestAdapter can build an implementation.
 * Each method returns void and delivers its parsed reply asynchronously through the trailing
 * Callback. Paths are relative to the adapter's endpoint, and every @Query value goes into the URL
 * query string; only login also sends a form-encoded body. Every call except getConfig takes the
 * session value as the "x-session" query parameter, so callers need that value before making them.
 */
package com.valridex.odriver.connectivity.service;

import com.valridex.odriver.connectivity.module.AssignOrderByBarcodeResult;
import com.valridex.odriver.connectivity.module.AssignOrderResult;
import com.valridex.odriver.connectivity.module.CheckSessionResult;
import com.valridex.odriver.connectivity.module.ConfigResult;
import com.valridex.odriver.connectivity.module.GetReasonsResult;
import com.valridex.odriver.connectivity.module.InboxResult;
import com.valridex.odriver.connectivity.module.LoginResult;
import com.valridex.odriver.connectivity.module.LogoutResult;
import com.valridex.odriver.connectivity.module.Meta;
import com.valridex.odriver.connectivity.module.NotDeliveredResult;
import com.valridex.odriver.connectivity.module.OrdersDeliveredByDriverResult;
import com.valridex.odriver.connectivity.module.OrdersResult;
import com.valridex.odriver.connectivity.module.SetDeviceResult;
import com.valridex.odriver.connectivity.module.SetEmergencyResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface CMSService {
	@FormUrlEncoded
	@POST("/Auth/Login")
	void login( @Field("username") String name, @Field("password") String pass,
			@Query("platform") String platform, @Query("sandbox") String sandbox, @Query("device_id") String device_id, Callback<LoginResult> authUser);


	/**
	 * Only the session is sent, and the reply parses into LogoutResult.
	 */
	@GET("/Auth/Logout")
	void logout(@Query("x-session") String x_session, Callback<LogoutResult> user);

	/**
	 * All five values, including the token, go in the query string of a GET.
	 */
	@GET("/Auth/Device")
	void setDevice(@Query("x-session") String x_session, @Query("platform") String platform, @Query("sandbox") String sandbox,
			@Query("device_id") String device_id, @Query("token") String token,	    Callback<SetDeviceResult> sdResult);
	/**
	 * Sends coordinates as strings under x-lat and x-lng together with the session.
	 */
	@GET("/Auth/CheckSessionStatus")
	void checkSession(@Query("x-session") String x_session, @Query("x-lat") String x_lat,
			@Query("x-lng") String x_lng,
			Callback<CheckSessionResult> resultCheckSession);

	@GET("/Tools/Emergency")
	void setEmergencyCall(@Query("x-session") String x_session, @Query("reason_id") String reason_id,
			@Query("x-lat") String x_lat, @Query("x-lng") String x_lng, Callback<SetEmergencyResult>setEmergencyResult);

	/**
	 * Filters by type and lang; setEmergencyCall and setNotDeliveredOrders each take a reason_id.
	 */
	@GET("/Tools/getReasons")
	void getReasons(@Query("x-session") String x_session, @Query("type") String type, @Query("lang") String lang,
			Callback<GetReasonsResult> resultGetReasons);

	@GET("/Orders/Get")
	void getOrders(@Query("x-session") String x_session, Callback<OrdersResult> resultOrders);
	
	/**
	 * Several calls, this one included, parse their reply into a bare Meta rather than a dedicated
	 * result type.
	 */
	@GET("/Tools/StatusDriver")
	void setDriverStatus(@Query("x-session") String x_session, @Query("status") String status,
			@Query("x-lat") String x_lat, @Query("x-lng") String x_lng, Callback<Meta> resultDriverStatus);

	@GET("/Orders/Start")
	void startOrder(@Query("x-session") String x_session, @Query("order_id") String order_id,
			@Query("x-lat") String x_lat, @Query("x-lng") String x_lng,
			Callback<Meta> resultStartOrder);

	/**
	 * Unlike the other calls that carry a location, this one names its coordinates lat and lng
	 * instead of x-lat and x-lng.
	 */
	@GET("/Orders/Delivered")
	void deliveredOrder(@Query("x-session") String x_session, @Query("order_id") String order_id,
			@Query("lat") String lat, @Query("lng") String lng,
			Callback<Meta> resultDeliveredOrder);
	
	@GET("/Orders/AssignOrder")
	void assignOrder(@Query("x-session") String x_session, @Query("code") String code,
			Callback<AssignOrderResult> resultAssignOrder);
	
	@GET("/Orders/NotDelivered")
	void setNotDeliveredOrders(@Query("x-session") String x_session,
			@Query("order_id") String order_id, @Query("reason_id") String reason_id,
			@Query("x-lat") String x_lat, @Query("x-lng") String x_lng,
			Callback<NotDeliveredResult> resultSetNotDelivered);
	/**
	 * Sends invoicenumber where assignOrder sends code, and each call has its own result type.
	 */
	@GET("/Orders/AssignOrderByBarcode")
	void assignOrderByBarcode(@Query("x-session") String x_session,
			@Query("invoicenumber") String invoicenumber, Callback<AssignOrderByBarcodeResult> resultAssignOrderByBarcode);
	/**
	 * The report call sends the session and coordinates and parses into
	 * OrdersDeliveredByDriverResult.
	 */
	@GET("/Orders/OrdersDeliveredByDriver")
	void getOrdersDeliveredByDriver(@Query("x-session") String x_session,
			@Query("x-lat") String x_lat, @Query("x-lng") String x_lng, Callback<OrdersDeliveredByDriverResult> resultReports);
	@GET("/Inbox/Get")
	void getInboxes(@Query("x-session") String x_session, Callback<InboxResult> resultInbox);
	@GET("/Inbox/Read")
	void readInboxes(@Query("x-session") String x_session, Callback<Meta> resultReadInbox);
	/**
	 * This is the only call without a session parameter, so it can run before any session exists.
	 */
	@GET("/Tools/Config")
	void getConfig(Callback<ConfigResult> resultConfig);
	/**
	 * Parameters run lng before lat, the reverse of the other coordinate calls, so positional
	 * arguments must follow that order.
	 */
	@GET("/User/Location")
	void setUserLocation(@Query("x-session") String x_session,@Query("lng") String lng,@Query("lat") String lat, Callback<Meta> resultSetUserLocation);
	@GET("/Inbox/Delete")
	void deleteInbox(@Query("x-session") String x_session,@Query("id") String inboxId, Callback<Meta> resultDeleteInbox);
	/**
	 * Although the method is named editName, it sends an email query parameter to /Auth/Email.
	 */
	@GET("/Auth/Email")
	void editName(@Query("x-session") String x_session,@Query("email") String email, Callback<Meta> resultEditName);
	
}
