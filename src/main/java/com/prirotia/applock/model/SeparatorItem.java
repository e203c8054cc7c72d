/*
 * Serializable type with no fields or methods; instances carry nothing but their type.
 */
package com.prirotia.applock.model;

import java.io.Serializable;

public class SeparatorItem implements Serializable
{
}
