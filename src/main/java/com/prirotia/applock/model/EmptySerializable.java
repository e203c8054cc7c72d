package com.prirotia.applock.model;

import java.io.Serializable;

public class EmptySerializable implements Serializable {

}
