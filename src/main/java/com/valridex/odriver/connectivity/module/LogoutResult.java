package com.valridex.odriver.connectivity.module;

	//Logout
public class LogoutResult {
}
