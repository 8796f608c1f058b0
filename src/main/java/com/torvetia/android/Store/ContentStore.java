/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.torvetia.android.Store;

public class ContentStore {
}
