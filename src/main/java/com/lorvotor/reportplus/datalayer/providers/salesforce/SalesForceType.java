package com.lorvotor.reportplus.datalayer.providers.salesforce;

/**
 * The filter builder matches these strings against field types with equals. reference and ID
 * select exact matching.
 */
public class SalesForceType
{
	public static String ID = "id";
	public static String reference = "reference";

	public static String string = "string";
	public static String email = "email";
	public static String phone = "phone";
	public static String url = "url";
	public static String picklist = "picklist";
	
}
