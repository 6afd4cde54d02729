package com.valridex.odriver.connectivity.module;

	//Set Emergency Call
public class SetEmergencyResult {
}
