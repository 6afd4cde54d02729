package com.valridex.odriver.connectivity.module;

public class AssignedOrder {
}
