package com.valridex.odriver.connectivity.module;

import java.io.Serializable;

	//Set Device
public class SetDeviceResult implements Serializable {
}
