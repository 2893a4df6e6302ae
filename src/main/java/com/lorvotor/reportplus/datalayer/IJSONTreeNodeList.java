/*
 * Converts its contents into an ArrayList for JSON output.
 */
package com.lorvotor.reportplus.datalayer;

import java.util.ArrayList;

public interface IJSONTreeNodeList {

	ArrayList toJsonList();
}
