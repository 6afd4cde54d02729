package com.valridex.odriver.connectivity.module;

	//SetNotDelivered Order
public class NotDeliveredResult {
}
