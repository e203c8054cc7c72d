/*
 * Empty serializable type with no fields or methods.
 */
package com.prirotia.applock.model;

import java.io.Serializable;

public class SingleLineSeparatorItem implements Serializable {

}
